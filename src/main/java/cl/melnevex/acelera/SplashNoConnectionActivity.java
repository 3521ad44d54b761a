/*
 * Shown when the splash finds no network. Retry reads the ChatConnection online flag instead of
 * checking the network again. When the flag is set, it opens the main screen if a Facebook token
 * or saved USER_ID exists, or restarts the splash otherwise; when it is clear, it shows a toast.
 * This screen stays in the back stack after a retry opens another screen.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cl.melnevex.acelera.chat.ChatConnection;

import com.facebook.AccessToken;

public class SplashNoConnectionActivity extends AppCompatActivity {

    TextView bgNoConnection;
    TextView buttonRetry;
    ProgressBar progressBarRetry;
    TextView textViewNoConnection;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_no_connection);

        context = this;

        init();
    }

    private void init() {
        textViewNoConnection = (TextView) findViewById(R.id.textViewNoConnection);
        bgNoConnection = (TextView) findViewById(R.id.bgNoConnection);
        buttonRetry = (TextView) findViewById(R.id.buttonRetry);
        progressBarRetry = (ProgressBar) findViewById(R.id.progressBarRetry);

        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarRetry.setVisibility(View.VISIBLE);

                // The flag is written by SplashActivity, so it stays false until something else in
                // the app sets it back.
                if(ChatConnection.getInstance().onLine) {

                    if (isLoggedInFacebook() || isLoggedInManual()) {
                        Intent intent = new Intent(context, MainActivity.class);
                        context.startActivity(intent);
                    } else {
                        // With no login found, the splash runs its routing again, which can lead
                        // to the login screen.
                        Intent intent = new Intent(context, SplashActivity.class);
                        context.startActivity(intent);
                    }
                } else {
                    Toast.makeText(context, "No hay conexión a la red", Toast.LENGTH_LONG).show();
                }

                progressBarRetry.setVisibility(View.INVISIBLE);
            }
        });

    }

    private boolean isLoggedInFacebook() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * A saved USER_ID other than 0 counts as a manual login, the same check SplashActivity uses.
     */
    private boolean isLoggedInManual() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int id = sharedPref.getInt("USER_ID", 0);

        return id != 0;
    }
}
