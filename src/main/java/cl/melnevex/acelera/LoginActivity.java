/*
 * Signs the user in with the email and password typed in the form, sending "android" as the third
 * value with them. A successful answer is saved to the default SharedPreferences and to UserInfo.
 * The chat database is then set up, and firstTime chooses the next screen before this one closes.
 * The forgot-password link sends whatever is in the email field to the recovery call, and the
 * sign-up button opens the registration form on top of this screen. Every network call is enqueued
 * with Retrofit, so its callback runs after the click handler has returned.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cl.melnevex.acelera.chat.ChatDBManager;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.feedBackLogin;
import cl.melnevex.acelera.models.feedBackRecoverPassword;
import cl.melnevex.acelera.slideshow.SlideshowActivity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Email and password sign-in. On success it stores the user like SignUpActivity does and opens the
 * slideshow on the first launch, or the main screen otherwise. It also sends the password
 * recovery mail and leads to the registration form.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    EditText editTextEmail;
    EditText editTextPassword;
    Button buttonLogin;
    Button buttonSignUp;
    TextView textViewForgotPassword;
    /**
     * Set to this activity in onCreate so the anonymous listeners and callbacks can pass it to
     * Toast.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;
        // Must run after setContentView, because init looks up the views of activity_login and
        // binds their listeners.
        init();
    }

    private void init() {
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonSignUp = (Button) findViewById(R.id.buttonSignUp);
        textViewForgotPassword = (TextView) findViewById(R.id.textViewForgotPassword);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fields are read at click time, so editing them and tapping again sends the
                // new values.
                Call<feedBackLogin> client = ApiUtils.getAPIService().signIn(editTextEmail.getText().toString(),
                                                                                editTextPassword.getText().toString(), "android");

                client.enqueue(new Callback<feedBackLogin>() {
                    @Override
                    public void onResponse(Call<feedBackLogin> call, Response<feedBackLogin> response) {
                        // getExito decides the branch; on a refusal the text shown comes from
                        // getError of the same body.
                        if (response.body().getExito()) {
                            // Runs first so the preferences and UserInfo hold the new user before
                            // the chat database is set up and the next screen starts.
                            saveUserData(response.body());
                            ChatDBManager.getInstance().init(getApplicationContext());

                            Intent intent;
                            // firstTime also clears the flag, so only the first call on an install
                            // returns true; calling it a second time here would always answer
                            // false.
                            if (firstTime()) {
                                intent = new Intent(LoginActivity.this, SlideshowActivity.class);
                            } else {
                                intent = new Intent(LoginActivity.this, MainActivity.class);
                            }

                            startActivity(intent);
                            // finish removes this screen from the back stack, so back from the
                            // next screen does not return to the login form.
                            finish();

                        } else {
                            Toast.makeText(context, response.body().getError(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<feedBackLogin> call, Throwable t) {
                        // Reached when the request itself fails; a refusal from the server arrives
                        // in onResponse instead.
                        Toast.makeText(context, "Error al ingresar. Inténtelo más tarde", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        textViewForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The email field is sent as it stands, even when empty, and the server's answer
                // decides what message appears.
                ApiUtils.getAPIService().forgotPassword(editTextEmail.getText().toString()).enqueue(new Callback<feedBackRecoverPassword>() {
                    @Override
                    public void onResponse(Call<feedBackRecoverPassword> call, Response<feedBackRecoverPassword> response) {
                        // A rejection may come without a msg.
                        String msg = response.body().getMsg();
                        if (msg == null) {
                            msg = "No se pudo enviar el correo";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<feedBackRecoverPassword> call, Throwable t) {
                        Toast.makeText(context, "No se pudo enviar el correo. Inténtelo más tarde", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so back from registration returns to the login
                // form.
                startActivity(new Intent(context, SignUpActivity.class));
            }
        });
    }

    /**
     * Same keys as SignUpActivity.saveUserData (the login answer has no last name). It reloads
     * UserInfo and then sends the stored push token in the background.
     */
    private void saveUserData(feedBackLogin feedBack) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        // idusuario arrives as text and is stored as an int, e.g. "42" becomes 42; text that is
        // not a number makes parseInt throw.
        editor.putInt("USER_ID", Integer.parseInt(feedBack.getIdusuario()));
        editor.putString("USER_NAME", feedBack.getNombre());
        editor.putString("TOKEN", feedBack.getToken());
        // commit writes synchronously, so loadData on the next line reads the values just stored.
        editor.commit();

        UserInfo.getInstance().loadData(this);

        UserInfo.getInstance().setToken(feedBack.getToken());

        /* Send NotificationToken */
        UserInfo userInfo = UserInfo.getInstance();

        // Sends the session token, the user id and the stored push token; the answer is only
        // logged, and the login flow goes on without waiting for it.
        Call<ResponseBody> clientToken = ApiUtils.getAPIService().sendToken(userInfo.getToken(), userInfo.getID(), userInfo.getTokenNotificationPush(), "android");
        clientToken.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.w(TAG, "Registrado exitosamente el token de Notification push");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.w(TAG, "Error enviando el token de Notification push: " + t.getMessage());
            }
        });
    }

    /**
     * Same FIRST_TIME rule as SignUpActivity and SplashActivity: true once per install, and the
     * flag is cleared.
     */
    private boolean firstTime() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key reads as true, so a fresh install gets the slideshow.
        boolean firstTime = sharedPref.getBoolean("FIRST_TIME", true);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("FIRST_TIME", false);
        // Cleared before returning, so every later call on this install returns false.
        editor.commit();

        return firstTime;
    }
}
