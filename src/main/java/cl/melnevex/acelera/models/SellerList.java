/*
 * Gson wrapper for the resultados array as Seller items. With no constructor of its own, the list
 * stays null when the response has no such key.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SellerList {

    @SerializedName("resultados")
    @Expose
    private List<Seller> resultados = null;

    public List<Seller> getResultados() {
        return resultados;
    }

    public void setResultados(List<Seller> resultados) {
        this.resultados = resultados;
    }


}
