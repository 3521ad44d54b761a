/*
 * Read-only Gson holder for the modelos string list. The empty constructor leaves it null until
 * Gson fills it.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class carModels {

    @SerializedName("modelos")
    @Expose
    private List<String> modelos = null;

    public carModels() {
    }


    public List<String> getModelos() {
        return modelos;
    }

}
