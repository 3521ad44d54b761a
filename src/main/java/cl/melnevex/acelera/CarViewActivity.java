/*
 * Shows one car listing with its owner's name and photo and lets the current user open a chat
 * about it. onCreate sizes the header image and finds the views, reads the car id, owner id and
 * avatar from the launching Intent, then starts a chain of two network calls: the car record comes
 * first, and only when it names an owner is that owner's profile fetched, after which fillView
 * binds both results. fillView therefore relies on carInfo and userInfo both having been set by
 * those callbacks. The chat button asks the chat socket to register the conversation and opens the
 * chat screen only when the server acknowledges with true.
 */
package cl.melnevex.acelera;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cl.melnevex.acelera.chat.ChatConnection;
import cl.melnevex.acelera.chat.ChattingActivity;
import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.CarInfo;
import cl.melnevex.acelera.models.Profile;
import cl.melnevex.acelera.models.UserInfo;

import io.socket.client.Ack;

import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarViewActivity extends AppCompatActivity {

    private static final String TAG = "CarViewActivity";

    /**
     * Set by the getCarInfo callback; null until that request succeeds.
     */
    CarInfo carInfo;
    /**
     * Owner's profile, set by the getUserInfo callback just before fillView runs.
     */
    Profile userInfo;

    /**
     * idUser is the logged-in user from the UserInfo singleton; idOtherUser and idCar come from
     * the Intent and are -1 when the extra is absent.
     */
    int idUser, idOtherUser, idCar;
    /**
     * avatar is not used on this screen; it is only forwarded to the chat screen.
     */
    String room, avatar;

    //View components
    ImageView imageView, imageProfile;
    TextView textViewModel, textViewKmsPrice, textViewDescription, textViewProfileName;
    ScrollView scrollView;
    Button buttonStartChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_view);

        // Runs before the extras are read because it fills idUser and the view fields that the
        // later callbacks write into.
        init();

        // A missing extra gives -1; the request still runs, but fillView then binds nothing.
        idCar = getIntent().getIntExtra("ID_CAR", -1);
        idOtherUser = getIntent().getIntExtra("ID_USER", -1);
        avatar = getIntent().getStringExtra("AVATAR");

        getCarInfo(idCar);
    }

    void init() {
        idUser = UserInfo.getInstance().getID();

        imageView = findViewById(R.id.imageViewBg);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int height = size.y;

        // The header takes half the screen height, e.g. a 1920 px tall display gives a 960 px
        // image.
        imageView.getLayoutParams().height = Math.round(height * 0.50f);
        // Needed so the changed layout height is applied to the already inflated view.
        imageView.requestLayout();

        scrollView = findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);
        imageProfile = findViewById(R.id.imageProfile);
        textViewProfileName = findViewById(R.id.textViewProfileName);
        // The three description views hold, in order, the model, the kilometres and price line,
        // and the free-text description.
        textViewModel = findViewById(R.id.textViewDescription);
        textViewKmsPrice = findViewById(R.id.textViewDescription2);
        textViewDescription = findViewById(R.id.textViewDescription3);
        buttonStartChat = findViewById(R.id.button_start_chat);
    }

    private void getCarInfo(int id) {
        APIService mAPIService = ApiUtils.getAPIService();
        mAPIService.getCarInfo(id).enqueue(new Callback<CarInfo>() {
            @Override
            public void onResponse(Call<CarInfo> call, Response<CarInfo> response) {
                // Unsuccessful HTTP responses are dropped silently; only transport failures reach
                // onFailure and get logged.
                if(response.isSuccessful()) {
                    carInfo = response.body();
                    // Without an owner id no profile is fetched, so fillView never runs and the
                    // screen keeps its empty layout.
                    if(carInfo.getIdusuario() != null) {
                        getUserInfo(carInfo.getIdusuario());
                    }
                }
            }
            @Override
            public void onFailure(Call<CarInfo> call, Throwable t) {
                Log.w(TAG, "onFailure getCarInfo");
            }
        });
    }

    private void getUserInfo(int id) {
        APIService mAPIService = ApiUtils.getAPIService();
        // The session token from UserInfo is sent with the profile request.
        mAPIService.getProfile(UserInfo.getInstance().getToken(), id).enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {
                if(response.isSuccessful()){
                    userInfo = response.body();

                    // Any exception while filling is only logged, so the screen can stay partly
                    // filled.
                    try {
                        fillView();
                    } catch(Exception e) {
                        Log.e(TAG, "fillView", e);
                    }
                }
            }
            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                Log.w(TAG, "onFailure getUserInfo");
            }

        });
    }

    /**
     * Binds the car and owner data to the views and attaches the click listeners, so neither the
     * profile image nor the chat button responds before both requests have succeeded.
     */
    void fillView() {
        final CarViewActivity context = this;
        if(idCar != -1) {
            // The round avatar comes from the car record, while the name beside it comes from the
            // owner's profile.
            GlideApp.with(this)
                    .load(carInfo.getPerfil())
                    .circleCrop()
                    .into(imageProfile);
            textViewProfileName.setText(String.format("%s %s", userInfo.getNombre(), userInfo.getApellido()));

            // An empty gallery makes get(0) throw; the exception is only logged and the header
            // keeps whatever it already shows.
            try {
                GlideApp.with(this)
                        .load(carInfo.getGaleria().get(0).getUrl())
                        .into(imageView);
            } catch (Exception e) {
                Log.e(TAG, "No hay imagen por defecto");
            }

            textViewModel.setText(carInfo.getModelo());

            imageProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the owner's profile, passing the id from the profile response rather
                    // than idOtherUser from the Intent.
                    Intent i = new Intent(context, ProfileActivity.class);
                    i.putExtra("ID", userInfo.getIdusuario());
                    context.startActivity(i);

                }
            });

            // "%,d" inserts the locale's grouping separator and any commas are then turned into
            // dots, e.g. 1234567 in a comma-grouping locale becomes "1,234,567" and then
            // "1.234.567".
            String kmsText = String.format(Locale.getDefault(), "%,d", carInfo.getKilometraje()).replace(",", ".");
            String priceText = String.format(Locale.getDefault(), "%,d", carInfo.getPrecio()).replace(",", ".");

            // Html.fromHtml renders the dollar sign smaller, giving text like "45.000 kms •
            // $12.500.000".
            textViewKmsPrice.setText(Html.fromHtml(String.format("%s kms \u2022 <small>$</small>%s", kmsText, priceText)));

            textViewDescription.setText(carInfo.getDescripcion());

            buttonStartChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ChatConnection chatConnection = ChatConnection.getInstance();
                    // Sends the "nuevaPieza" event with car, current user and owner ids; the Ack
                    // runs when the server answers.
                    chatConnection.emit("nuevaPieza", idCar, idUser, idOtherUser, new Ack() {
                        @Override
                        public void call(Object... args) {
                            // The first acknowledgement argument is cast straight to Boolean, so
                            // the server has to reply with a boolean there.
                            boolean resp = (Boolean)args[0];

                            if(resp && chatConnection.isConnected()) {
                                Intent intent = new Intent(context, ChattingActivity.class);
                                intent.putExtra("ID_CAR", idCar);
                                intent.putExtra("ID_USER", idUser);

                                // The room name joins car and current user, e.g. car 12 and user 7
                                // give "12-7".
                                intent.putExtra("ROOM", idCar + "-" + idUser);
                                intent.putExtra("AVATAR", avatar);

                                // The nickname passed on is the owner's full name, taken from the
                                // fetched profile.
                                String nick = String.format("%s %s", userInfo.getNombre(), userInfo.getApellido());
                                intent.putExtra("NICK", nick);
                                intent.putExtra("ES_NUEVO", true);
                                context.startActivity(intent);

                            }
                        }
                    });
                }
            });
        }
    }
}
