/*
 * Returns the fixed region names as a new ArrayList on each call, so a caller can change its copy
 * without affecting others.
 */
package cl.melnevex.acelera.models;

import java.util.ArrayList;
import java.util.List;

public class RegionList {

    public static List<String> getRegion() {
        // Insertion order is the list order, so an index always maps to the same region. Adding a
        // name in the middle shifts every later index.
        List<String> regiones = new ArrayList<>();
        regiones.add("Arica y Parinacota");
        regiones.add("Tarapacá");
        regiones.add("Antofagasta");
        regiones.add("Atacama");
        regiones.add("Coquimbo");
        regiones.add("Valparaíso");
        regiones.add("O'Higgins");
        regiones.add("Maule");
        regiones.add("Ñuble");
        regiones.add("Bío Bío");
        regiones.add("Araucanía");
        regiones.add("Los Lagos");
        regiones.add("Aysén");
        regiones.add("Magallanes");
        regiones.add("Metropolitana");
        regiones.add("Los Ríos");
        return regiones;
    }

}
