/*
 * Holds the tipos string list from JSON. The getter's name differs from the key, but
 * SerializedName keeps the mapping.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class carType {

    @SerializedName("tipos")
    @Expose
    private List<String> tipos = null;

    public carType() {
    }

    public List<String> getTypes() {
        return tipos;
    }


}
