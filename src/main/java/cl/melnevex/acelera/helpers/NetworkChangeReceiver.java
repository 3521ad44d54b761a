/*
 * Watches connectivity broadcasts and keeps ChatConnection's shared onLine flag in step with them.
 * When connectivity is lost, it opens the no-connection screen.
 */
package cl.melnevex.acelera.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cl.melnevex.acelera.SplashNoConnectionActivity;
import cl.melnevex.acelera.chat.ChatConnection;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkChangeReceiver";
    Context mContext;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        mContext = context;
        String status = NetworkUtil.getConnectivityStatusString(context);
        Log.e("Receiver ", "" + status);
        // Detection is an exact text match against NetworkUtil's status string, so changing that
        // text elsewhere stops disconnects from being detected.
        if(status.equals("Not connected to Internet")){
            // The flag check means repeated disconnect broadcasts open the screen only once, until
            // a connected status sets the flag back to true.
            if(ChatConnection.getInstance().onLine){
                ChatConnection.getInstance().onLine = false;
                Intent noConnectionIntent = new Intent(context, SplashNoConnectionActivity.class);
                // NEW_TASK is required to start an activity from a receiver's context, and
                // CLEAR_TASK clears the existing task so that only this screen remains.
                noConnectionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(noConnectionIntent);
            }
        }else{
            ChatConnection.getInstance().onLine = true;
        }
    }
}
