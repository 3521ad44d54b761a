/*
 * Holds a count read from JSON. Because it is a primitive int, a missing key leaves it 0.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class chatCount {

    @SerializedName("count")
    @Expose
    private int count;

    public int getCount() {
        return count;
    }

}
