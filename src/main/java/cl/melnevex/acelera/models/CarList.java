/*
 * Process-wide singleton holding the car list plus the ads to mix into it. Setting the ads
 * respaces their positions using the minimum gap given alongside them. Both setters clear the
 * previous list in place before replacing it, so any reference a caller kept to the old list
 * becomes empty.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CarList {

    /**
     * getInstance creates it lazily on the first call and returns it to every caller afterwards.
     */
    private static CarList instance = null;

    @SerializedName("modelos")
    @Expose
    private List<Car> modelos = null;
    @SerializedName("publicidades")
    @Expose
    private List<Publicidad> publicidades = null;
    /**
     * Minimum gap between ads. It stays 0 until setPublicidades or setCantidadEntrePublicaciones
     * changes it.
     */
    @SerializedName("cantidadEntrePublicaciones")
    @Expose
    private Integer cantidadEntrePublicaciones = 0;

    protected CarList() {
    }

    public static CarList getInstance() {
        if (instance == null) {
            instance = new CarList();
        }
        return instance;
    }


    public List<Car> getModelos() {
        return modelos;
    }

    public List<Publicidad> getPublicidades() {
        return publicidades;
    }

    public void setModelos(List<Car> modelos) {
        if (this.modelos != null) {
            this.modelos.clear();
        }
        this.modelos = modelos;
    }

    public void setPublicidades(List<Publicidad> publicidades, int cantidadEntrePublicaciones) {
        if (this.publicidades != null) {
            this.publicidades.clear();
        }
        this.publicidades = publicidades;
        this.cantidadEntrePublicaciones = cantidadEntrePublicaciones;
        // Must come after both assignments, because the reordering reads the new list and the new
        // gap.
        this.reordenarPublicidades();
    }

    // Ensures each ad appears at least cantidadEntrePublicaciones positions after the previous one
    private void reordenarPublicidades() {
        if (this.publicidades != null) {
            // Works in list order and reads the already updated value of the previous ad. With a
            // gap of 5 and cadaCuanto values 3, 4, 20, the result is max(3,5)=5, max(5+5,4)=10 and
            // max(10+5,20)=20.
            for (int i = 0; i < publicidades.size(); ++i) {
                int cadaCuanto = this.publicidades.get(i).getCadaCuanto();
                if (i == 0) {
                    this.publicidades.get(i).setCadaCuanto(Math.max(cadaCuanto, cantidadEntrePublicaciones));
                } else {
                    int cadaCuantoAnterior = this.publicidades.get(i - 1).getCadaCuanto();
                    this.publicidades.get(i).setCadaCuanto(Math.max(cadaCuantoAnterior + cantidadEntrePublicaciones, cadaCuanto));
                }
            }
        }

    }

    /**
     * Has no bounds check, unlike getPublicidad, so an out-of-range position throws.
     */
    public Car get(int position) {
        return this.modelos.get(position);
    }

    /**
     * Returns null instead of throwing for a position outside the list.
     */
    public Publicidad getPublicidad(int position) {
        if (position >= 0 && position < this.publicidades.size()) {
            return this.publicidades.get(position);
        } else {
            return null;
        }
    }

    public int getCantidadPublicidades() {
        return this.publicidades.size();
    }

    public Integer getCantidadEntrePublicaciones() {
        return cantidadEntrePublicaciones;
    }

    /**
     * Does not rerun the reordering. Only setPublicidades applies a gap to the ads' cadaCuanto
     * values.
     */
    public void setCantidadEntrePublicaciones(Integer cantidadEntrePublicaciones) {
        this.cantidadEntrePublicaciones = cantidadEntrePublicaciones;
    }
}
