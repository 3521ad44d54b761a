/*
 * Carries only the boxed exito flag of a response. It is null when the key is absent, so check it
 * before unboxing.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class feedBack {

    @SerializedName("exito")
    @Expose
    private Boolean exito;

    /**
     * @return The exito
     */
    public Boolean getExito() {
        return exito;
    }

    /**
     * @param exito The exito
     */
    public void setExito(Boolean exito) {
        this.exito = exito;
    }

}
