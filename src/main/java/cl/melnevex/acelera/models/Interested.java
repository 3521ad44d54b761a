/*
 * Read-only record with no constructor or setter, so only Gson fills it.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one entry of the chat server's interesesSinChat event: a user who liked one of
 * the signed-in user's cars and has no chat yet.
 */
public class Interested {

    /**
     * Both ids are Integer and both strings may be absent, so any getter here can return null;
     * check before unboxing or displaying.
     */
    @SerializedName("idotrousuario")
    @Expose
    private Integer idotrousuario;
    @SerializedName("usuario")
    @Expose
    private String usuario;
    @SerializedName("imagen")
    @Expose
    private String imagen;
    @SerializedName("idauto")
    @Expose
    private Integer idauto;

    public Integer getIdotrousuario() {
        return idotrousuario;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getImagen() {
        return imagen;
    }

    public Integer getIdauto() {
        return idauto;
    }
}
