/*
 * Wraps the resultados array as Sale items with index access. size reports 0 while the list is
 * null, but get and remove index the list directly and need it set first.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SaleList {

    @SerializedName("resultados")
    @Expose
    private List<Sale> resultados = null;

    public List<Sale> getResultados() {
        return resultados;
    }

    public void setResultados(List<Sale> resultados) {
        this.resultados = resultados;
    }

    public Sale get(int position) {
        return this.resultados.get(position);
    }

    public int size() {
        if (this.resultados == null) {
            return 0;
        }
        return this.resultados.size();
    }

    /**
     * Removes by position, not by value, and shifts every later item down one index.
     */
    public void remove(int position) {
        this.resultados.remove(position);
    }


}
