/*
 * Read-only Gson holder for the marcas string list. The list is null when the response lacks that
 * key.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class carBrands {

    @SerializedName("marcas")
    @Expose
    private List<String> marcas = null;

    /**
     * @return The marcas
     */
    public List<String> getMarcas() {
        return marcas;
    }

}
