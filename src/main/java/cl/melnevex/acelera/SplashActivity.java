/*
 * Entry screen: onCreate reads optional notification data from the launching intent, and onStart
 * sends the user to the right screen every time the activity starts. With a network, it sets the
 * shared ChatConnection online flag and loads the stored user when a Facebook token or a saved
 * USER_ID exists. It then opens the slideshow, the main screen with the notification data passed
 * on, or the login screen. Without a network it clears the flag and switches to the no-connection
 * screen.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import cl.melnevex.acelera.chat.ChatConnection;
import cl.melnevex.acelera.chat.ChatDBManager;
import cl.melnevex.acelera.helpers.AndroidLoggingHandler;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.slideshow.SlideshowActivity;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import io.socket.client.Manager;
import io.socket.client.Socket;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SplashActivity extends AppCompatActivity {

    private static String TAG = "SplashActivity";

    Context contextApp;

    /**
     * A value of -1 means no notification data. tipo 1 uses idbusqueda, and tipo 2 uses idusuario,
     * idauto and the name.
     */
    int typeNotification = -1;
    int idbusquedaNotification = -1;
    int idusuarioNotification = -1;
    int idautoNotification = -1;
    String nickNotification = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        contextApp = getApplicationContext();

        // Configure socket loggers
        AndroidLoggingHandler.reset(new AndroidLoggingHandler());
        // Socket.IO client, engine and manager loggers are set to FINEST, routed through the
        // handler installed just above.
        Logger.getLogger(Socket.class.getName()).setLevel(Level.FINEST);
        Logger.getLogger(io.socket.engineio.client.Socket.class.getName()).setLevel(Level.FINEST);
        Logger.getLogger(Manager.class.getName()).setLevel(Level.FINEST);

        //  Datos notificación
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // The extras arrive as strings. A missing key makes parseInt throw, so parsing
                // stops there and later fields keep their -1 or empty defaults; for example, tipo
                // "2" with no idusuario leaves typeNotification at 2 and the ids at -1.
                this.typeNotification = Integer.parseInt(extras.getString("tipo"));
                if(this.typeNotification==1) {
                    this.idbusquedaNotification = Integer.parseInt(extras.getString("idbusqueda"));
                } else if(this.typeNotification==2) {
                    this.idusuarioNotification = Integer.parseInt(extras.getString("idusuario"));
                    this.idautoNotification = Integer.parseInt(extras.getString("idauto"));
                    this.nickNotification = extras.getString("nombre");
                }
            } catch (Exception e) {
                System.out.print(e.toString());
            }
        }

        init();
    }

    private boolean firstTime() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean firstTime = sharedPref.getBoolean("FIRST_TIME", true);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("FIRST_TIME", false);
        editor.commit();

        return firstTime;
    }

    private void init() {
    }

    @Override
    protected void onStart() {
        // This runs on every start, including a return to this screen, so routing and the
        // first-time flag are checked again each time.
        super.onStart();

        // Verificar conexión a Internet
        if(isNetworkConnected()) {

            // Other screens read this shared flag; SplashNoConnectionActivity uses it to decide
            // whether to retry.
            ChatConnection.getInstance().onLine = true;

            // Check if user is logged in
            if(isLoggedInFacebook() || isLoggedInManual()) {
                loadUserData();
                ChatDBManager.getInstance().init(getApplicationContext());
            }

            Intent intent;

            // Routing depends on the id held by UserInfo, not on the login checks above; an id of
            // 0 or less goes to login.
            if (UserInfo.getInstance().getID() > 0) {

                // The slideshow does not receive the notification extras; only the main screen
                // does.
                if(firstTime()) {
                    intent = new Intent(this, SlideshowActivity.class);
                } else {
                    intent = new Intent(this, MainActivity.class);

                    //  Notification
                    intent.putExtra("tipo", this.typeNotification);

                    if(this.typeNotification==1) {
                        intent.putExtra("idbusqueda", this.idbusquedaNotification);
                    } else if(this.typeNotification==2) {
                        intent.putExtra("idusuario", this.idusuarioNotification);
                        intent.putExtra("idauto", this.idautoNotification);
                        intent.putExtra("nick", this.nickNotification);
                    }
                }
            } else {
                intent = new Intent(this, LoginActivity.class);
                // Logging out of Facebook here clears any leftover Facebook session before the
                // login screen opens.
                LoginManager.getInstance().logOut();
            }

            startActivity(intent);

        } else {
            Toast.makeText(this, "Sin conexión", Toast.LENGTH_SHORT).show();
            ChatConnection.getInstance().onLine = false;
            // The splash is finished before the no-connection screen starts, so Back from that
            // screen does not return here.
            finish();
            startActivity(new Intent(this, SplashNoConnectionActivity.class));
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, as does a network that exists but
        // is not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private boolean isLoggedInFacebook() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    private boolean isLoggedInManual() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int id = sharedPref.getInt("USER_ID", 0);

        return id != 0;
    }

    private void loadUserData() {

        UserInfo.getInstance().loadData(this);
    }
}
