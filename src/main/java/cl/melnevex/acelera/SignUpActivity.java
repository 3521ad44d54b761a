/*
 * Runs the sign-up form: it checks the fields locally, sends them to the server through Retrofit,
 * and on success saves the returned identity in default SharedPreferences. It then loads UserInfo,
 * starts the chat database and opens the slideshow or the main screen. The birthday field opens a
 * date picker whose choice is kept in myCalendar and written back as text. The register request
 * and the push-token request that follows are both asynchronous, and their callbacks update the
 * UI.
 */
package cl.melnevex.acelera;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import cl.melnevex.acelera.chat.ChatDBManager;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.helpers.Utils;
import cl.melnevex.acelera.models.RegionList;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.feedBackSignUp;
import cl.melnevex.acelera.slideshow.SlideshowActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends AppCompatActivity {

    private static final String TAG = "SignUpActivity";
    EditText editTextName;
    EditText editTextLastName;
    EditText editTextRUT;
    EditText editTextBirthday;
    EditText editTextComuna;
    EditText editTextCiudad;
    Spinner spinnerRegion;
    EditText editTextEmail;
    EditText editTextPhone;
    EditText editTextPassword;
    EditText editTextRepeatPassword;
    spinnerAdapter adapterRegion;
    /**
     * Holds the birthday picked in the dialog. It starts at the current date, and both the
     * dialog's starting date and the field's text are read from it.
     */
    final Calendar myCalendar = Calendar.getInstance();

    Button buttonCancel;
    Button buttonSend;
    Context context;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        context = this;
        init();
    }

    private void init() {
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextLastName = (EditText) findViewById(R.id.editTextLastName);
        editTextRUT = (EditText) findViewById(R.id.editTextRut);
        editTextBirthday = (EditText) findViewById(R.id.editTextBirthday);
        editTextComuna = (EditText) findViewById(R.id.editTextComuna);
        editTextCiudad = (EditText) findViewById(R.id.editTextCity);
        spinnerRegion  = (Spinner)  findViewById(R.id.editTextRegion);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPhone = (EditText) findViewById(R.id.editTextPhone);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextRepeatPassword = (EditText) findViewById(R.id.editTextRepeatPassword);
        List<String> region = RegionList.getRegion();

        // Position 0 receives the hint entry before the region names are appended, so real regions
        // start at position 1.
        adapterRegion = new spinnerAdapter(this, android.R.layout.simple_list_item_1);
        adapterRegion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterRegion.add("Elige una región");
        adapterRegion.addAll(region);

        spinnerRegion.setAdapter(adapterRegion);

        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonSend = (Button) findViewById(R.id.buttonSend);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // validate runs before any network call, so a form with an error never reaches the
                // server and only gets a toast.
                boolean valid = validate();

                if(valid) {
                    // The request carries name, last name, city, email, password and RUT, in that
                    // order; the other form fields are checked but not sent.
                    Call<feedBackSignUp> client = ApiUtils.getAPIService().registerNew(editTextName.getText().toString(), editTextLastName.getText().toString(),
                                                                                        editTextCiudad.getText().toString(), editTextEmail.getText().toString(),
                                                                                            editTextPassword.getText().toString(),
                                                                                                editTextRUT.getText().toString());

                    client.enqueue(new Callback<feedBackSignUp>() {
                        @Override
                        public void onResponse(Call<feedBackSignUp> call, Response<feedBackSignUp> response) {
                            // Retrofit delivers this callback on the main thread, so it can touch
                            // views and start activities directly. An HTTP error has no body.
                            if (response.body() == null) {
                                Toast.makeText(context, "Error registrando nuevo usuario. Inténtelo más tarde", Toast.LENGTH_SHORT).show();
                            } else if (response.body().getExito()) {
                                // Saving user data first means UserInfo and stored preferences are
                                // filled before the chat database is initialised and the next
                                // screen opens.
                                saveUserData(response.body());
                                ChatDBManager.getInstance().init(getApplicationContext());

                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // USER_ID is the key the splash screens read to decide whether a
                                // manual login exists; commit writes it before the activity
                                // switch.
                                editor.putInt("USER_ID", response.body().getIdusuario());
                                editor.commit();

                                Intent intent;
                                // firstTime also clears the stored flag, so the slideshow is
                                // chosen only on the first successful entry on this install.
                                boolean firstTime = firstTime();
                                if (firstTime) {
                                    intent = new Intent(SignUpActivity.this, SlideshowActivity.class);
                                } else {
                                    intent = new Intent(SignUpActivity.this, MainActivity.class);
                                }

                                startActivity(intent);
                                // Finishing removes the sign-up screen, so Back from the next
                                // screen does not return to the form.
                                finish();

                            } else {

                                // The server's own error text is shown as it arrives when the body
                                // reports no success.
                                String error = response.body().getError();

                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<feedBackSignUp> call, Throwable t) {
                            Toast.makeText(context, "Error registrando nuevo usuario. Inténtelo más tarde", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    Toast.makeText(context, "Faltan campos requeridos", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Date
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker months are zero-based like Calendar's, so they pass straight through:
                // year 1981, monthOfYear 0, day 1 becomes 1981-01-01 in updateLabel.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        editTextBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date held in myCalendar, which is today at first and the
                // last chosen date afterwards.
                new DatePickerDialog(context, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    /**
     * Stores the new user's id, names and session token. It refreshes the UserInfo singleton, then
     * registers the device's push notification token with the server; that call's outcome is only
     * logged.
     */
    private void saveUserData(feedBackSignUp feedBack) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("USER_ID", feedBack.getIdusuario());
        editor.putString("USER_NAME", feedBack.getNombre());
        editor.putString("USER_LASTNAME", feedBack.getApellido());
        editor.putString("TOKEN", feedBack.getToken());

        // commit writes synchronously, so these keys are stored before UserInfo.loadData and the
        // later preference reads run.
        editor.commit();

        UserInfo.getInstance().loadData(this);

        // The token is set on UserInfo directly as well, so the sendToken call below uses the
        // value from this response.
        UserInfo.getInstance().setToken(feedBack.getToken());

        /* Send NotificationToken */
        UserInfo userInfo = UserInfo.getInstance();

        // Sends the session token, user id, push token and the platform label "android". The call
        // is queued, so the activity switch in the caller does not wait for it.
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
     * Puts fixed sample values into every text field and selects spinner index 3, which is past
     * the hint at index 0.
     */
    private void fillTemp() {
        editTextName.setText("test");
        editTextLastName.setText("test");
        editTextRUT.setText("111111111");
        editTextBirthday.setText("1981-01-01");
        editTextComuna.setText("test");
        editTextCiudad.setText("test");
        editTextEmail.setText("test@test.com");
        editTextPassword.setText("test");
        editTextRepeatPassword.setText("test");
        spinnerRegion.setSelection(3);
    }

    /**
     * Returns the stored FIRST_TIME flag, which is true when the key is absent, and always writes
     * false. Only the first call on an install returns true, and SplashActivity shares the same
     * key.
     */
    private boolean firstTime() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean firstTime = sharedPref.getBoolean("FIRST_TIME", true);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("FIRST_TIME", false);
        editor.commit();

        return firstTime;
    }

    // Definir formato de Label
    private void updateLabel() {
        // Example: a calendar at 1 January 1981 formats as 1981-01-01.
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        editTextBirthday.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Runs every check even after one fails, so every bad field gets the red border in one pass.
     * Fields that pass are reset to the normal border, and the method returns true only when all
     * checks pass.
     */
    private boolean validate() {
        boolean status = true;

        Drawable redBorder = getResources().getDrawable(R.drawable.border_search_field_red);
        Drawable blackBorder = getResources().getDrawable(R.drawable.border_search_field);

        // Nombre
        if(editTextName.getText().toString().equals("")) {
            editTextName.setBackground(redBorder);
            // Once status is false it stays false, because AND-ing with false cannot bring it back
            // to true.
            status &= false;
        } else {
            editTextName.setBackground(blackBorder);
        }

        // Apellido
        if(editTextLastName.getText().toString().equals("")) {
            editTextLastName.setBackground(redBorder);
            status &= false;
        } else {
            editTextLastName.setBackground(blackBorder);
        }


        // RUT
        if(!editTextRUT.getText().toString().equals("") && Utils.validRut(editTextRUT.getText().toString())) {
            editTextRUT.setBackground(blackBorder);
        } else {
            editTextRUT.setBackground(redBorder);
            status &= false;
        }

        // BirthDay
        if(editTextBirthday.getText().toString().equals("")) {
            editTextBirthday.setBackground(redBorder);
            status &= false;
        } else {
            editTextBirthday.setBackground(blackBorder);
        }

        // Comuna
        if(editTextComuna.getText().toString().equals("")) {
            editTextComuna.setBackground(redBorder);
            status &= false;
        } else {
            editTextComuna.setBackground(blackBorder);
        }

        // Ciudad
        if(editTextCiudad.getText().toString().equals("")) {
            editTextCiudad.setBackground(redBorder);
            status &= false;
        } else {
            editTextCiudad.setBackground(blackBorder);
        }

        // Region
        if(isHint(adapterRegion, spinnerRegion.getSelectedItemId())) {
            spinnerRegion.setBackground(redBorder);
            status &= false;
        } else {
            spinnerRegion.setBackground(blackBorder);
        }


        // Email
        if(!editTextEmail.getText().toString().equals("") && Utils.validEmail(editTextEmail.getText().toString())) {
            editTextEmail.setBackground(blackBorder);
        } else {
            editTextEmail.setBackground(redBorder);
            status &= false;
        }

        // Email
        if(!editTextEmail.getText().toString().equals("") && Utils.validEmail(editTextEmail.getText().toString())) {
            editTextEmail.setBackground(blackBorder);
        } else {
            editTextEmail.setBackground(redBorder);
            status &= false;
        }

        // Contraseña
        if(editTextPassword.getText().toString().equals("")) {
            editTextPassword.setBackground(redBorder);
            status &= false;
        } else {
            editTextPassword.setBackground(blackBorder);
        }

        // Repetir Contraseña
        if(editTextRepeatPassword.getText().toString().equals("")) {
            editTextRepeatPassword.setBackground(redBorder);
            status &= false;
        } else {
            editTextRepeatPassword.setBackground(blackBorder);
        }

        // PASS = REPEAT PASS?
        if(!editTextPassword.getText().toString().equals(editTextRepeatPassword.getText().toString())) {
            editTextPassword.setBackground(redBorder);
            editTextRepeatPassword.setBackground(redBorder);
            status &= false;
        } else if (status) { // Si todos los campos están OK
            editTextPassword.setBackground(blackBorder);
            editTextRepeatPassword.setBackground(blackBorder);
        }


        return status;
    }

    /**
     * The selected id is compared with 0, the position where the hint was added in init.
     */
    private boolean isHint(spinnerAdapter adapter, long id) {

        return id == 0;
    }

}
