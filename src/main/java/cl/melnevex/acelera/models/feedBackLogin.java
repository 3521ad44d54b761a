/*
 * Read-only Gson result with a boxed success flag and four strings. No setters exist, so only
 * deserialization fills it, and every key the response omits stays null.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class feedBackLogin {

    @SerializedName("exito")
    @Expose
    private Boolean exito;
    @SerializedName("nombre")
    @Expose
    private String nombre;
    /**
     * This class maps idusuario to a String, while loginData and Buyer map the same key to
     * Integer, so moving a value between them needs a conversion.
     */
    @SerializedName("idusuario")
    @Expose
    private String idusuario;
    @SerializedName("token")
    @Expose
    private String token;
    /**
     * Like every field here, it is null when the response carries no error key.
     */
    @SerializedName("error")
    @Expose
    private String error;


    /**
     * @return The exito
     */
    public Boolean getExito() {
        return exito;
    }


    /**
     * @return The nombre
     */
    public String getNombre() {
        return nombre;
    }

    /**
     * @return The idusuario
     */
    public String getIdusuario() {
        return idusuario;
    }

    /**
     * @return The token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return The error
     */
    public String getError() {
        return error;
    }


}
