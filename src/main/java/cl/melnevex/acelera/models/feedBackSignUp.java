/*
 * Gson target for the sign-up reply; it has no constructor or setters, so only parsing fills it.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Sign-up response. On success it carries the new user's identity and session token; otherwise
 * exito is false and error holds the server's message. Absent keys leave their field null.
 */
public class feedBackSignUp {

    /**
     * A Boolean, not a boolean, so a reply without exito gives null; test it with
     * Boolean.TRUE.equals or a null check before unboxing.
     */
    @SerializedName("exito")
    @Expose
    private Boolean exito;
    @SerializedName("idusuario")
    @Expose
    private Integer idusuario;
    @SerializedName("nombre")
    @Expose
    private String nombre;
    @SerializedName("apellido")
    @Expose
    private String apellido;
    @SerializedName("token")
    @Expose
    private String token;
    /**
     * Null when the reply has no error key.
     */
    @SerializedName("error")
    @Expose
    private String error;

    public Boolean getExito() {
        return exito;
    }

    public Integer getIdusuario() {
        return idusuario;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public String getToken() {
        return token;
    }

    public String getError() {
        return error;
    }
}
