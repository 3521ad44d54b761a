/*
 * Loads the signed-in user's profile from the server into the form, then lets the user change the
 * fields, pick a birthday in a date dialog and choose a new photo from the gallery. myCalendar
 * holds the birthday and is shared by the server load, the date dialog and updateLabel, which
 * writes it into the birthday field; saveProfile sends that field's text. imagePath is set only by
 * onActivityResult, and whether it is set chooses between the plain update call and the multipart
 * call that carries the photo. The token and user id always come from the UserInfo singleton.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.Profile;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.feedBack;
import cl.melnevex.acelera.videoTrimmer.utils.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the signed-in user's email, city, phone, birthday and photo. The form is filled from the
 * server's profile and the screen closes once the server confirms the save.
 */
public class ProfileEditActivity extends AppCompatActivity {

    private static final String TAG = "ProfileEditActivity";
    /**
     * Request code for the gallery pick, checked again in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;
    ImageView profileImage;
    EditText editTextEmail;
    EditText editTextCity;
    EditText editTextPhone;
    EditText editTextBirthday;
    Button buttonSave;
    Context context;
    /**
     * File path of the photo picked from the gallery; null while no new photo was chosen.
     */
    String imagePath;
    /**
     * Starts at the current date, so the dialog opens on today until a birthday is loaded or
     * chosen; final because the anonymous listeners capture it.
     */
    final Calendar myCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        context = this;

        profileImage = (ImageView) findViewById(R.id.profileImage);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextCity = (EditText) findViewById(R.id.editTextCity);
        editTextPhone = (EditText) findViewById(R.id.editTextPhone);
        editTextBirthday = (EditText) findViewById(R.id.editTextBirthday);
        buttonSave = (Button) findViewById(R.id.buttonSave);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external images content URI asks for one gallery image; the
                // chooser lets the user pick which app answers.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(Intent.createChooser(intent, "Seleccionar imagen: "), PICK_IMAGE);
            }
        });

        // monthOfYear is 0-based like Calendar.MONTH, so it is stored as given.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };

        editTextBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on whatever myCalendar holds, so after the server birthday is
                // loaded it starts on that date.
                new DatePickerDialog(context, date, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        // Called last, so the views exist before the asynchronous answer fills them.
        loadProfile();
    }

    private void loadProfile() {
        UserInfo userInfo = UserInfo.getInstance();
        ApiUtils.getAPIService().getProfile(userInfo.getToken(), userInfo.getID()).enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {
                // A non-2xx answer leaves the form as it is and logs nothing.
                if (response.isSuccessful()) {
                    Profile data = response.body();

                    // circleCrop draws the photo round, and the placeholder shows until the image
                    // arrives.
                    GlideApp.with(context).load(data.getImagen()).circleCrop()
                            .placeholder(R.drawable.placeholder2)
                            .into(profileImage);

                    editTextEmail.setText(data.getCorreo());
                    editTextCity.setText(data.getCiudad());
                    editTextPhone.setText(data.getTelefono());

                    // The server sends "yyyy-MM-dd HH:mm:ss"; the all-zero value means no birthday.
                    String fecha = data.getFechaNacimiento();
                    if (fecha != null && !fecha.equals("0000-00-00 00:00:00")) {
                        try {
                            // Parsed in the default time zone, and only the date part reaches the
                            // field through updateLabel.
                            myCalendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha));
                            updateLabel();
                        } catch (ParseException e) {
                            Log.w(TAG, "Fecha de nacimiento ilegible: " + fecha);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                Log.w(TAG, "onFailure loadProfile");
            }
        });
    }

    /**
     * Sends the form with updateProfile, or with the multipart updateProfileImage when a new photo
     * was picked.
     */
    private void saveProfile() {
        UserInfo userInfo = UserInfo.getInstance();
        String correo = editTextEmail.getText().toString();
        String ciudad = editTextCity.getText().toString();
        String telefono = editTextPhone.getText().toString();
        // The birthday goes out as the field's text, which updateLabel keeps in yyyy-MM-dd; it is
        // empty when no birthday was loaded or chosen.
        String birthday = editTextBirthday.getText().toString();

        Call<feedBack> call;
        if (imagePath == null) {
            call = ApiUtils.getAPIService().updateProfile(userInfo.getToken(), userInfo.getID(),
                    correo, ciudad, telefono, birthday);
        } else {
            // In the multipart call each field is its own text/plain part, so the numeric id is
            // turned into text first.
            MediaType text = MediaType.parse("text/plain");
            File file = new File(imagePath);
            // The photo goes under the form field name foto with the file's own name, and the file
            // at imagePath is read when the request body is written.
            MultipartBody.Part foto = MultipartBody.Part.createFormData("foto", file.getName(),
                    RequestBody.create(MediaType.parse("image/*"), file));
            call = ApiUtils.getAPIService().updateProfileImage(userInfo.getToken(),
                    RequestBody.create(text, String.valueOf(userInfo.getID())),
                    RequestBody.create(text, correo),
                    RequestBody.create(text, ciudad),
                    RequestBody.create(text, telefono),
                    RequestBody.create(text, birthday),
                    foto);
        }

        call.enqueue(new Callback<feedBack>() {
            @Override
            public void onResponse(Call<feedBack> call, Response<feedBack> response) {
                // Boolean.TRUE.equals treats a null getExito as a failure; the screen closes only
                // on a confirmed save, so after a failure the edits stay in the form.
                if (response.isSuccessful() && Boolean.TRUE.equals(response.body().getExito())) {
                    Toast.makeText(context, "Perfil guardado", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(context, "No se pudo guardar el perfil", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<feedBack> call, Throwable t) {
                Toast.makeText(context, "Error guardando el perfil. Inténtelo más tarde", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed pick for this screen's request updates the photo; a cancelled pick
        // leaves imagePath as it was.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            // FileUtils.getPath turns the content URI into a file path for the upload, while Glide
            // previews the URI directly.
            imagePath = FileUtils.getPath(this, uri);
            GlideApp.with(this).load(uri).circleCrop().into(profileImage);
        }
    }

    // Same format SignUpActivity uses, e.g. 5 March 1981 becomes "1981-03-05".
    private void updateLabel() {
        // Uses the default time zone, the same one the parse in loadProfile uses, so a loaded date
        // keeps its day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        editTextBirthday.setText(sdf.format(myCalendar.getTime()));
    }
}
