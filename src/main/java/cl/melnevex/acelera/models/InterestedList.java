/*
 * Wraps the resultados array as a list of Interested. The constructor starts it as an empty
 * ArrayList, so a response missing the key still gives a usable list.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InterestedList {

    @SerializedName("resultados")
    @Expose
    private List<Interested> resultados = null;


    public InterestedList(){
        this.resultados = new ArrayList<>();
    }

    public List<Interested> getResultados() {
        return resultados;
    }

    public void setResultados(List<Interested> resultados) {
        this.resultados = resultados;
    }


}
