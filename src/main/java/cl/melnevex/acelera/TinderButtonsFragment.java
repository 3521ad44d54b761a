/*
 * Inflates a fixed layout of buttons and returns it; the fragment holds no state and adds no
 * listeners of its own.
 */
package cl.melnevex.acelera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TinderButtonsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tinder_buttons, container, false);
    }
}
