/*
 * Pairs a media URL with its kind; Gson builds it from a car's fotos array, or code uses the
 * constructor.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one photo or video of a Car. tipo is "imagen" or "video".
 */
public class Foto {

    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("tipo")
    @Expose
    private String tipo;

    /**
     * Takes both values as given; tipo is not checked against the two kinds.
     */
    public Foto(String url, String tipo) {
        this.url = url;
        this.tipo = tipo;
    }

    public String getUrl() {
        return url;
    }

    public String getTipo() {
        return tipo;
    }
}
