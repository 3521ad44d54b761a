/*
 * Holds settings read from JSON. Its getters replace null with a default: false for both flags and
 * 0 for cadacuanto. The setters store values as given, null included, so the default applies again
 * on the next get.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class preferences {


    @SerializedName("mensajes")
    @Expose
    private Boolean mensajes;
    @SerializedName("busquedas")
    @Expose
    private Boolean busquedas;
    @SerializedName("cadacuanto")
    @Expose
    private Integer cadacuanto;

    /**
     * @return The mensajes
     */
    public Boolean getMensajes() {
        // Returning false on null lets callers unbox the result directly. A missing key and a
        // stored false look the same to them.
        if(mensajes != null) {

            return mensajes;
        } else {
            return false;
        }

    }

    /**
     * @param mensajes The mensajes
     */
    public void setMensajes(Boolean mensajes) {
        this.mensajes = mensajes;
    }

    /**
     * @return The busquedas
     */
    public Boolean getBusquedas() {
        // Same null rule as getMensajes: an absent busquedas reads as false.
        if(busquedas != null) {

            return busquedas;
        } else {
            return false;
        }
    }

    /**
     * @param busquedas The busquedas
     */
    public void setBusquedas(Boolean busquedas) {
        this.busquedas = busquedas;
    }

    /**
     * @return The cadacuanto
     */
    public Integer getCadacuanto() {
        // A missing cadacuanto reads as 0, which cannot be told apart from a stored 0.
        if(cadacuanto != null) {
            return cadacuanto;
        } else {
            return 0;
        }
    }

    /**
     * @param cadacuanto The cadacuanto
     */
    public void setCadacuanto(Integer cadacuanto) {
        this.cadacuanto = cadacuanto;
    }

}
