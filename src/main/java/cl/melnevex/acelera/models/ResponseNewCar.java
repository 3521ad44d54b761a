/*
 * Read-only Gson result holding a boxed success flag and an idauto. With no setters, only
 * deserialization fills them, and an absent key leaves null.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseNewCar {
    @SerializedName("exito")
    @Expose
    private Boolean exito;
    @SerializedName("idauto")
    @Expose
    private Integer idauto;

    public Boolean getExito() {
        return exito;
    }

    public Integer getIdauto() {
        return idauto;
    }
}
