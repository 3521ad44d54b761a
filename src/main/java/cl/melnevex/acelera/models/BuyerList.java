/*
 * Wraps the resultados array of a response as a list of Buyer. Gson uses the no-argument
 * constructor, so a response without the key leaves an empty list rather than null.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BuyerList {

    @SerializedName("resultados")
    @Expose
    private List<Buyer> resultados = null;


    public BuyerList(){
        this.resultados = new ArrayList<>();
    }

    public List<Buyer> getResultados() {
        return resultados;
    }

    public void setResultados(List<Buyer> resultados) {
        this.resultados = resultados;
    }


}
