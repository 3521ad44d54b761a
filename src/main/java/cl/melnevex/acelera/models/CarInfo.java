/*
 * Read-only detail of a single car. Gson alone fills it, since there is no constructor or setter,
 * and callers read each value through its getter. Unlike Car, it has descripcion, plan and a
 * galeria of Media in place of fotos.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for one car as returned by obtener-auto.php. Every field is a wrapper type, so a key
 * missing from the JSON leaves its field null.
 */
public class CarInfo {

    @SerializedName("idauto")
    @Expose
    private Integer idauto;
    @SerializedName("idusuario")
    @Expose
    private Integer idusuario;
    @SerializedName("perfil")
    @Expose
    private String perfil;
    @SerializedName("modelo")
    @Expose
    private String modelo;
    @SerializedName("kilometraje")
    @Expose
    private Integer kilometraje;
    @SerializedName("precio")
    @Expose
    private Integer precio;
    @SerializedName("descripcion")
    @Expose
    private String descripcion;
    /**
     * An Integer, so a response without plan leaves it null and unboxing it throws.
     */
    @SerializedName("plan")
    @Expose
    private Integer plan;
    /**
     * Null when galeria is missing, not empty, so callers iterating it must check first; the
     * getter returns this same list.
     */
    @SerializedName("galeria")
    @Expose
    private List<Media> galeria;

    public Integer getIdauto() {
        return idauto;
    }

    public Integer getIdusuario() {
        return idusuario;
    }

    /**
     * URL of the owner's profile picture.
     */
    public String getPerfil() {
        return perfil;
    }

    public String getModelo() {
        return modelo;
    }

    public Integer getKilometraje() {
        return kilometraje;
    }

    public Integer getPrecio() {
        return precio;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public Integer getPlan() {
        return plan;
    }

    public List<Media> getGaleria() {
        return galeria;
    }
}
