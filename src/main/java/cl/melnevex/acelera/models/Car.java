/*
 * Carries one car listing from JSON to the card deck. Gson fills the annotated fields from the
 * server response, or the constructor builds a Car directly, and screens only read it through
 * getters. @SerializedName binds each field to its JSON key, and @Expose keeps the field when Gson
 * is set to require that annotation.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for one car of a CarList, shown as a card in the swipe deck. Every field is a wrapper
 * type, so a key missing from the JSON leaves its field null.
 */
public class Car {

    @SerializedName("idauto")
    @Expose
    private Integer idauto;
    @SerializedName("idusuario")
    @Expose
    private Integer idusuario;
    @SerializedName("usuario")
    @Expose
    private String usuario;
    @SerializedName("perfil")
    @Expose
    private String perfil;
    /**
     * Null when the JSON has no fotos key; getFotos hands out this same list, so changes a caller
     * makes are seen by the Car.
     */
    @SerializedName("fotos")
    @Expose
    private List<Foto> fotos;
    @SerializedName("kilometraje")
    @Expose
    private Integer kilometraje;
    /**
     * An Integer, so unboxing a missing price into an int throws NullPointerException.
     */
    @SerializedName("precio")
    @Expose
    private Integer precio;
    @SerializedName("ano")
    @Expose
    private Integer ano;
    @SerializedName("comentarios")
    @Expose
    private String comentarios;
    @SerializedName("modelo")
    @Expose
    private String modelo;
    @SerializedName("marca")
    @Expose
    private String marca;
    @SerializedName("likecount")
    @Expose
    private Integer likecount;

    /**
     * idusuario is not a parameter, so a Car made here returns null from getIdusuario; only JSON
     * parsing sets it.
     */
    public Car(Integer idauto, String usuario, String perfil, List<Foto> fotos, Integer kilometraje,
               Integer precio, Integer ano, String comentarios, String modelo, String marca,
               Integer likecount) {
        this.idauto = idauto;
        this.usuario = usuario;
        this.perfil = perfil;
        this.fotos = fotos;
        this.kilometraje = kilometraje;
        this.precio = precio;
        this.ano = ano;
        this.comentarios = comentarios;
        this.modelo = modelo;
        this.marca = marca;
        this.likecount = likecount;
    }

    public Integer getIdauto() {
        return idauto;
    }

    public Integer getIdusuario() {
        return idusuario;
    }

    public String getUsuario() {
        return usuario;
    }

    /**
     * URL of the seller's profile picture.
     */
    public String getPerfil() {
        return perfil;
    }

    public List<Foto> getFotos() {
        return fotos;
    }

    public Integer getKilometraje() {
        return kilometraje;
    }

    public Integer getPrecio() {
        return precio;
    }

    public Integer getAno() {
        return ano;
    }

    public String getComentarios() {
        return comentarios;
    }

    public String getModelo() {
        return modelo;
    }

    public String getMarca() {
        return marca;
    }
}
