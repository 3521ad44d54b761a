/*
 * Reduces the active network to one of three fixed strings.
 */
package cl.melnevex.acelera.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Describes the current connectivity for NetworkChangeReceiver, which compares the offline text
 * exactly.
 */
public class NetworkUtil {

    /**
     * "Not connected to Internet" when there is no active network, otherwise "Wifi enabled" or
     * "Mobile data enabled" (any non-wifi network counts as mobile data).
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // isConnected is not checked, so a network that is present but not connected is still
        // reported by its type; only a null active network counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return "Not connected to Internet";
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return "Wifi enabled";
        }
        return "Mobile data enabled";
    }
}
