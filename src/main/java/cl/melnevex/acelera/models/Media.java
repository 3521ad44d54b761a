/*
 * Read-only gallery item filled by Gson from a CarInfo's galeria array; it adds idgaleria to the
 * url and kind that Foto carries.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one gallery entry of a CarInfo. tipo is "imagen" or "video".
 */
public class Media {

    /**
     * Null when the JSON omits it.
     */
    @SerializedName("idgaleria")
    @Expose
    private Integer idgaleria;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("tipo")
    @Expose
    private String tipo;

    public Integer getIdgaleria() {
        return idgaleria;
    }

    public String getUrl() {
        return url;
    }

    public String getTipo() {
        return tipo;
    }
}
