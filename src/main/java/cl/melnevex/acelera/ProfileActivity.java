/*
 * Shows a user's profile, fetched from REST for the id passed as the "ID" intent extra, and lets
 * the signed-in user open the editor for their own profile. onCreate builds the views in init,
 * then fillView requests the profile only when an id was given. onStart requests it again when the
 * profile belongs to the signed-in user, which refreshes it after returning from
 * ProfileEditActivity; onStart also runs right after onCreate, so that profile is requested twice
 * on first launch. The callback fills the text fields, loads the image with Glide, saves the
 * user's own picture URL to preferences and shows the edit button only for their own profile.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.Profile;
import cl.melnevex.acelera.models.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = "ProfileActivity";
    ProgressBar progressBar;
    ScrollView scrollView;
    TextView textViewName;
    TextView textViewAddress;
    TextView textViewPhone;
    TextView textViewEmail;
    TextView textViewBirthday;
    TextView textViewRut;
    ImageView profileImage;
    Button buttonEdit;
    /**
     * Kept so the button listener and the network callbacks can build the Intent, Glide request
     * and Toasts from this activity.
     */
    Context context;
    int idUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        init();

        // Get ID from user selected
        Intent i = getIntent();
        // -1 marks a missing "ID" extra; fillView then makes no request.
        idUser = i.getIntExtra("ID", -1);
        fillView(idUser);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (UserInfo.getInstance().getID() == idUser){
            progressBar.setVisibility(View.VISIBLE);
            fillView(idUser);
        }
    }

    void init(){
        // init must run before fillView, because the response callback writes into the views it
        // looks up here.
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        scrollView = (ScrollView)findViewById(R.id.scrollViewProfile);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);
        profileImage = (ImageView)findViewById(R.id.profileImage);
        textViewName = (TextView) findViewById(R.id.profileName);
        textViewAddress = (TextView) findViewById(R.id.textViewAddress);
        textViewPhone = (TextView) findViewById(R.id.textViewPhone);
        textViewEmail = (TextView) findViewById(R.id.textViewEmail);
        textViewBirthday = (TextView) findViewById(R.id.textViewBirthday);
        textViewRut = (TextView) findViewById(R.id.textViewRut);
        progressBar = (ProgressBar)findViewById(R.id.progressBarProfile);
        // The spinner starts visible; each response path in getUserInfo hides it.
        progressBar.setVisibility(View.VISIBLE);
        buttonEdit = (Button) findViewById(R.id.buttonEdit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(context, ProfileEditActivity.class);
                startActivity(myIntent);
            }
        });

        setSupportActionBar(toolbar);
    }

    void fillView(int ID){
        //Check if ID was sent
        if (ID != -1){
            getUserInfo(ID);
        }
    }

    /**
     * Get information from REST.
     */
    private void getUserInfo(final int id){
        APIService mAPIService = ApiUtils.getAPIService();
        Call<Profile> call = mAPIService
                .getProfile(UserInfo.getInstance().getToken(), id);
        call.enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {
                if (response.isSuccessful()) {
                    Profile data = response.body();
                    // Caches the signed-in user's own image URL in preferences when it differs
                    // from the known one.
                    if (id == UserInfo.getInstance().getID()) {
                        updateUserProfile(data.getImagen());
                    }

                    //Loading image
                    GlideApp.with(context).load(data.getImagen()).circleCrop()
                    .placeholder(R.drawable.placeholder2)
                    .into(profileImage);

                    // Null location parts become empty strings so the formatted address never
                    // contains "null"; for example, a null city with comuna "X" and region "Y"
                    // gives " X Y".
                    String ciudad = "";
                    String comuna = "";
                    String region = "";

                    if (data.getCiudad() != null){
                        ciudad = data.getCiudad();
                    }

                    if (data.getComuna() != null){
                        comuna = data.getComuna();
                    }

                    if (data.getRegion() != null){
                        region = data.getRegion();
                    }

                    // Name, surname, phone, email and rut are not defaulted here; String.format
                    // prints a null name part as "null".
                    textViewName.setText(String.format("%s %s", data.getNombre(), data.getApellido()));
                    textViewAddress.setText(String.format("%s %s %s", ciudad, comuna, region));
                    textViewPhone.setText(data.getTelefono());
                    textViewEmail.setText(data.getCorreo());

                    // Birth dates arrive as "yyyy-MM-dd HH:mm:ss"; formatDateStandard prints them
                    // as day, full month name and year in the default locale, such as
                    // "17-May-1990" for "1990-05-17 00:00:00" in an English locale.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateInString = data.getFechaNacimiento();
                    // date starts as the current time; a failed parse is ignored and leaves that
                    // value in place.
                    Date date = new Date();
                    try
                    {
                        date = df.parse(dateInString);
                    }
                    catch (Exception ex)
                    {
                    }
                    try {
                        // The all-zero timestamp is shown as an empty birthday; a null date string
                        // makes equals throw, and the catch then shows "ID: " followed by the id.
                        if (dateInString.equals("0000-00-00 00:00:00")){
                            textViewBirthday.setText("");
                        }else{
                            textViewBirthday.setText(formatDateStandard(date));
                        }

                    }catch (Exception e){
                        textViewBirthday.setText("ID: "+id);
                    }
                    textViewRut.setText(data.getRut());
                    progressBar.setVisibility(View.INVISIBLE);

                    UserInfo currentUser = UserInfo.getInstance();

                    // The edit button is made visible only when the profile belongs to the
                    // signed-in user.
                    if (id == currentUser.getID()){
                        buttonEdit.setVisibility(View.VISIBLE);
                    }

                } else {
                    // A non-successful status hides the spinner and shows a short error toast; the
                    // fields keep their layout values.
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(context, "No se pudo cargar el perfil", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                Log.w(TAG, "onFailure getUserInfo");
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(context, "No se pudo cargar el perfil", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String formatDateStandard(Date inputDate){
        SimpleDateFormat df = new SimpleDateFormat("dd-MMMM-yyyy");
        return df.format(inputDate);
    }

    private void updateUserProfile(String url){

        // TextUtils.equals treats two nulls as equal, so a null URL compared with a null stored
        // value writes nothing.
        String pictureUrl = UserInfo.getInstance().getProfilePictureURL();
        // USER_PICTURE is written only when the URL changed; a profile with no image clears it.
        // commit() writes synchronously before returning.
        if (!TextUtils.equals(url, pictureUrl)){
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("USER_PICTURE", url);
            editor.commit();
        }
    }
}
