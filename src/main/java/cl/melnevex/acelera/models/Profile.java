/*
 * Read-only user profile filled only by Gson, since there is no constructor or setter. Every value
 * except idusuario is a String, including the birth date and the RUT, so any parsing or validation
 * is left to callers.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a user's profile as returned by obtener-perfil.php. The strings are null when
 * their key is missing.
 */
public class Profile {

    /**
     * A primitive int, so callers' putExtra stores an int extra that getIntExtra can read.
     */
    @SerializedName("idusuario")
    @Expose
    private int idusuario;
    @SerializedName("nombre")
    @Expose
    private String nombre;
    @SerializedName("apellido")
    @Expose
    private String apellido;
    @SerializedName("imagen")
    @Expose
    private String imagen;
    @SerializedName("ciudad")
    @Expose
    private String ciudad;
    @SerializedName("comuna")
    @Expose
    private String comuna;
    @SerializedName("region")
    @Expose
    private String region;
    /**
     * Kept as the server's text, with no format applied.
     */
    @SerializedName("telefono")
    @Expose
    private String telefono;
    @SerializedName("correo")
    @Expose
    private String correo;
    /**
     * Raw server text in the form "yyyy-MM-dd HH:mm:ss".
     */
    @SerializedName("fecha_nacimiento")
    @Expose
    private String fechaNacimiento;
    @SerializedName("rut")
    @Expose
    private String rut;

    /**
     * A primitive keeps its default, so a response without idusuario reads as 0, never null.
     */
    public int getIdusuario() {
        return idusuario;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public String getImagen() {
        return imagen;
    }

    public String getCiudad() {
        return ciudad;
    }

    public String getComuna() {
        return comuna;
    }

    public String getRegion() {
        return region;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getCorreo() {
        return correo;
    }

    /**
     * Callers must parse this themselves and handle null when the key is missing.
     */
    public String getFechaNacimiento() {
        return fechaNacimiento;
    }

    /**
     * Raw server text; Utils.validRut accepts it with or without dots, but nothing here calls it.
     */
    public String getRut() {
        return rut;
    }
}
