/*
 * Read-only saved-search row filled only by Gson: an id, a display text and a match count.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one saved search in a SearchList. resultados is the number of cars it matches,
 * not a list.
 */
public class Search {

    @SerializedName("idbusqueda")
    @Expose
    private Integer idbusqueda;
    @SerializedName("texto")
    @Expose
    private String texto;
    /**
     * Gson expects a JSON number here, so a list under this key fails to parse.
     */
    @SerializedName("resultados")
    @Expose
    private Integer resultados;

    public Integer getIdbusqueda() {
        return idbusqueda;
    }

    /**
     * Human-readable summary of the search filters.
     */
    public String getTexto() {
        return texto;
    }

    /**
     * Null when the key is missing, so check before unboxing.
     */
    public Integer getResultados() {
        return resultados;
    }
}
