/*
 * Gson wrapper for the resultados array as Search items. size treats a null list as empty, while
 * get and remove use the list as is, so the list must be set before either is called.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchList {

    @SerializedName("resultados")
    @Expose
    private List<Search> resultados = null;

    public List<Search> getResultados() {
        return resultados;
    }

    public void setResultados(List<Search> resultados) {
        this.resultados = resultados;
    }

    public Search get(int position) {
        return this.resultados.get(position);
    }

    public int size() {
        if (this.resultados == null) {
            return 0;
        }
        return this.resultados.size();
    }

    /**
     * Calls List.remove(int), so the argument is a position and later items move up.
     */
    public void remove(int position) {
        this.resultados.remove(position);
    }

}
