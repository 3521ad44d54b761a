/*
 * Declares four private fields that Gson can fill by reflection; with no accessors, other classes
 * cannot read their values.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one entry of a SellerList: the seller of a car the user chats about. No screen
 * reads SellerList yet, so only the JSON shape is declared.
 */
public class Seller {

    @SerializedName("idusuario")
    @Expose
    private Integer idusuario;
    @SerializedName("usuario")
    @Expose
    private String usuario;
    @SerializedName("imagen")
    @Expose
    private String imagen;
    @SerializedName("idauto")
    @Expose
    private Integer idauto;
}
