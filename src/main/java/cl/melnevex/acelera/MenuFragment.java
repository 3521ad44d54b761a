/*
 * Draws the bottom menu with four entries and highlights the one whose index arrives in the
 * PRESSED argument. A tap on an entry is passed to the host activity as menu(index) through
 * MenuBridge. The fragment never updates its highlight: the activity replaces it with a new
 * instance to change it.
 */
package cl.melnevex.acelera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuFragment extends Fragment {
    View menu;
    /**
     * The four arrays are parallel and indexed 0 to 3 in the same order. The loop runs over
     * NORMALBUTTONS.length, so each array must have at least that many items.
     */
    private final int[] NORMALBUTTONS = {R.id.menu_home, R.id.menu_sales, R.id.menu_search, R.id.menu_settings};
    private final int[] NORMALICONS = {R.id.menu_home_icon, R.id.menu_sales_icon, R.id.menu_search_icon, R.id.menu_settings_icon};
    private final int[] HIGHLIGHTEDICONS = {R.drawable.home_3x_hl, R.drawable.ventas_3x_hl, R.drawable.busquedas_3x_hl, R.drawable.ajustes_3x_hl};
    private final int[] TITLES = {R.id.menu_home_title, R.id.menu_sales_title, R.id.menu_search_title, R.id.menu_settings_title};
    /**
     * -1 when no arguments are given, so no entry is highlighted.
     */
    int button = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        menu = inflater.inflate(R.layout.fragment_menu, container, false);

        if (getArguments() != null) {
            // getInt gives 0 when arguments exist but PRESSED is missing, which highlights entry
            // 0.
            button = getArguments().getInt("PRESSED");
        }

        for (int i=0;i<NORMALBUTTONS.length;i++){
            LinearLayout l = (LinearLayout) menu.findViewById(NORMALBUTTONS[i]);
            ImageButton img = (ImageButton) menu.findViewById(NORMALICONS[i]);
            TextView tv = (TextView) menu.findViewById(TITLES[i]);
            // Only the matching entry changes; the others keep the icon and colour from the
            // layout.
            if (button==i){
                img.setImageResource(HIGHLIGHTEDICONS[i]);
                tv.setTextColor(getResources().getColor(R.color.blue_menu));
            }
            // Define un final
            final int pressedButton = i;
            l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast needs the host activity to implement MenuBridge, or the tap throws
                    // a ClassCastException.
                    MenuBridge mb = (MenuBridge) getActivity();
                    mb.menu(pressedButton);
                }
            });
        }

        return menu;
    }
}
