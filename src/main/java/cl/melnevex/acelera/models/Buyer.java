/*
 * Gson data holder in which each annotated field is filled from the JSON key named in its
 * SerializedName, and plain getters and setters read and replace it without checks. The numeric
 * fields are boxed Integer, so a key missing from the response leaves them null rather than 0.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Buyer {

    /**
     * Expose only matters to a Gson built with excludeFieldsWithoutExposeAnnotation. The Gson that
     * RetrofitClient builds is not, so there SerializedName alone decides the mapping.
     */
    @SerializedName("idusuario")
    @Expose
    private Integer idusuario;
    @SerializedName("idotrousuario")
    @Expose
    private Integer idotrousuario;
    @SerializedName("imagen")
    @Expose
    private String imagen;
    @SerializedName("modelo")
    @Expose
    private String modelo;
    @SerializedName("usuario")
    @Expose
    private String usuario;
    @SerializedName("idauto")
    @Expose
    private Integer idauto;
    @SerializedName("tipo")
    @Expose
    private String tipo;

    /**
     * Returns null, not 0, when the response lacked the key, so check before unboxing.
     */
    public Integer getIdusuario() {
        return idusuario;
    }

    public void setIdusuario(Integer idusuario) {
        this.idusuario = idusuario;
    }

    public Integer getIdotrousuario() {
        return idotrousuario;
    }

    public void setIdotrousuario(Integer idotrousuario) {
        this.idotrousuario = idotrousuario;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public Integer getIdauto() {
        return idauto;
    }

    public void setIdauto(Integer idauto) {
        this.idauto = idauto;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
