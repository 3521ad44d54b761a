/*
 * Read-only summary row for one of the user's listings, filled only by Gson. It holds just what a
 * list item needs: the id, the first photo, the model and the price.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one of the user's own cars in a SaleList. Every field is a wrapper type, so a
 * key missing from the JSON leaves its field null.
 */
public class Sale {

    @SerializedName("idauto")
    @Expose
    private Integer idauto;
    @SerializedName("imagen")
    @Expose
    private String imagen;
    @SerializedName("modelo")
    @Expose
    private String modelo;
    /**
     * An Integer, so a missing precio is null and unboxing it throws; check it before formatting.
     */
    @SerializedName("precio")
    @Expose
    private Integer precio;

    public Integer getIdauto() {
        return idauto;
    }

    /**
     * URL of the car's first photo.
     */
    public String getImagen() {
        return imagen;
    }

    public String getModelo() {
        return modelo;
    }

    public Integer getPrecio() {
        return precio;
    }
}
