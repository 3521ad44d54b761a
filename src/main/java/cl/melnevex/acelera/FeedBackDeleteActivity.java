/*
 * Collects a star rating, a reason choice and free-text comments, and posts them with the user's
 * token and id to the delete-feedback endpoint. A tap on send hides the keyboard, shows a progress
 * bar and enqueues the request; every outcome hides the bar again and shows a toast. A successful
 * HTTP response closes the activity whether its body reports success or not, while HTTP errors and
 * transport failures leave the form open to try again. Nothing is checked before sending, so an
 * unchosen reason goes out as its raw value.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Toast;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.helpers.Utils;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.feedBack;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedBackDeleteActivity extends AppCompatActivity {
    RatingBar ratingBar;
    MultiStateToggleButton reason;
    EditText comments;
    Button sendFeedback;
    /**
     * Holds this activity so the click listener and callbacks can pass it to Toast and
     * hideKeyboard.
     */
    Activity context;

    private APIService mAPIService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back_delete);
        context = this;
        ratingBar = findViewById(R.id.ratingbar);
        reason = findViewById(R.id.mstb_multi_question);
        comments = findViewById(R.id.editTextComments);
        sendFeedback = findViewById(R.id.buttonSendFeedback);

        sendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                mAPIService = ApiUtils.getAPIService();
                UserInfo userInfo = UserInfo.getInstance();

                Utils.hideKeyboard(context);

                final ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                // Every value is sent as a string; the rating is rounded, e.g. 3.5 stars become
                // "4".
                mAPIService.postFeedbackDelete(UserInfo.getInstance().getToken(), String.valueOf(userInfo.getID()), comments.getText().toString(), String.valueOf(Math.round(ratingBar.getRating())), String.valueOf(reason.getValue())).enqueue(new Callback<feedBack>() {
                    @Override
                    public void onResponse(Call<feedBack> call, Response<feedBack> response) {
                        if (response.isSuccessful()) {
                            feedBack feedBack = response.body();
                            String result = "";
                            // The exito flag in the body decides between clearing the form with a
                            // thank-you and an error message.
                            if (feedBack.getExito()) {
                                clear();
                                result = "Datos enviados. Gracias...";
                            } else {
                                result = "Ocurrió un error en el envío";
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                            // Closes the screen after any successful HTTP response, even when the
                            // body reports failure.
                            finish();

                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            // The message carries the status code and reason phrase, e.g. "500:
                            // Internal Server Error".
                            Toast.makeText(context, "Ocurrió un error en el envío. " + response.code() + ": " + response.raw().message(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<feedBack> call, Throwable t) {
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(context, "Ocurrió un error en el envío", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        ScrollView scrollView = findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        // Hiding the keyboard and moving focus to the rating bar keeps the comments field from
        // taking focus when the screen opens.
        Utils.hideKeyboard(this);
        ratingBar.requestFocus();
    }

    /**
     * Resets every input, with -1 meaning no reason chosen.
     */
    private void clear() {
        this.ratingBar.setRating(0.0f);
        this.reason.setValue(-1);
        this.comments.setText("");
    }

}
