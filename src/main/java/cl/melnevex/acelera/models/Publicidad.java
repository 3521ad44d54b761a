/*
 * Gson holder for one ad's texts, image URL, target URL and cada_cuanto spacing value.
 * CarList.setPublicidades reads that spacing value and overwrites it.
 */
package cl.melnevex.acelera.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Publicidad {

    @SerializedName("texto_cerrar")
    @Expose
    private String textoCerrar;
    @SerializedName("texto_abrir")
    @Expose
    private String textoAbrir;
    @SerializedName("texto_publicidad")
    @Expose
    private String textoPublicidad;
    @SerializedName("imagen_url")
    @Expose
    private String imagenUrl;
    @SerializedName("url_publicidad")
    @Expose
    private String urlPublicidad;
    /**
     * After CarList.setPublicidades this holds the respaced position, not the value read from the
     * JSON.
     */
    @SerializedName("cada_cuanto")
    @Expose
    private Integer cada_cuanto;

    public String getTextoCerrar() {
        return textoCerrar;
    }

    public void setTextoCerrar(String textoCerrar) {
        this.textoCerrar = textoCerrar;
    }

    public String getTextoAbrir() {
        return textoAbrir;
    }

    public void setTextoAbrir(String textoAbrir) {
        this.textoAbrir = textoAbrir;
    }

    public String getTextoPublicidad() {
        return textoPublicidad;
    }

    public void setTextoPublicidad(String textoPublicidad) {
        this.textoPublicidad = textoPublicidad;
    }

    public String getImagenUrl() {
        return imagenUrl;
    }

    public void setImagenUrl(String imagenUrl) {
        this.imagenUrl = imagenUrl;
    }

    public String getUrlPublicidad() {
        return urlPublicidad;
    }

    public void setUrlPublicidad(String urlPublicidad) {
        this.urlPublicidad = urlPublicidad;
    }

    /**
     * The accessor names differ from the field, but Gson maps by SerializedName, so the JSON key
     * stays cada_cuanto.
     */
    public Integer getCadaCuanto() {
        return cada_cuanto;
    }

    public void setCadaCuanto(Integer cada_cuanto) {
        this.cada_cuanto = cada_cuanto;
    }
}
