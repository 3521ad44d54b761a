/*
 * Builds year labels as strings over an inclusive range, in either order.
 */
package cl.melnevex.acelera.models;

import java.util.ArrayList;
import java.util.List;

public class carYear {


    public static List<String> getYears(boolean ascendente, int startYear, int endYear) {
        List<String> years = new ArrayList<>();
        // Both bounds are included, so (true, 2020, 2022) gives 2020, 2021, 2022 and false gives
        // the reverse. A start after the end yields an empty list.
        if(ascendente){
            for(int i=startYear; i<= endYear; i  ++) years.add(String.valueOf(i));
        } else {
            for(int i=endYear; i >= startYear; i --) years.add(String.valueOf(i));
        }
        return years;
    }

}
