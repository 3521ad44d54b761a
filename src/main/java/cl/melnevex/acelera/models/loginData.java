/*
 * Read-only Gson holder of user data: a boxed id, a boxed registro flag and several strings. Only
 * deserialization sets the fields, so any key the response leaves out stays null.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class loginData {

    /**
     * Mapped to Integer here, while feedBackLogin maps the same key to String. Passing the id
     * between the two needs a conversion.
     */
    @SerializedName("idusuario")
    @Expose
    private Integer idusuario;
    @SerializedName("nombre")
    @Expose
    private String nombre;
    @SerializedName("apellido")
    @Expose
    private String apellido;
    @SerializedName("correo")
    @Expose
    private String correo;
    @SerializedName("ciudad")
    @Expose
    private String ciudad;
    /**
     * Kept as a raw String with no date parsing here, so its format is whatever the JSON supplies.
     */
    @SerializedName("fecha_nacimiento")
    @Expose
    private String fechaNacimiento;
    /**
     * Boxed, so a missing key gives null rather than false, and unboxing it would throw.
     */
    @SerializedName("registro")
    @Expose
    private Boolean registro;
    @SerializedName("token")
    @Expose
    private String token;

    /**
     * @return The idusuario
     */
    public Integer getIdusuario() {
        return idusuario;
    }

    /**
     * @return The nombre
     */
    public String getNombre() {
        return nombre;
    }

    /**
     * @return The apellido
     */
    public String getApellido() {
        return apellido;
    }

    public String getCorreo() {
        return correo;
    }

    public String getCiudad() {
        return ciudad;
    }

    public String getFechaNacimiento() {
        return fechaNacimiento;
    }

    public Boolean getRegistro() {
        return registro;
    }

    public String getToken() {
        return token;
    }

}
