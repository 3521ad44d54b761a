/*
 * Gson result with a boxed success flag and a message string.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class feedBackRecoverPassword {

    @SerializedName("exito")
    @Expose
    private Boolean exito;
    @SerializedName("msg")
    @Expose
    private String msg;

    /**
     *
     * @return
     * The exito
     */
    public Boolean getExito() {
        return exito;
    }

    /**
     *
     * @return
     * The msg
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Takes a primitive boolean that is autoboxed into the field, so this setter cannot store
     * null. Only Gson can leave exito null.
     */
    public void setExito(boolean exito){
        this.exito = exito;
    }

}
