/*
 * A feedback form with a star rating, two toggle questions and optional comments that is posted
 * with the user's token and id. A tap on send hides the keyboard and runs validate first; only a
 * complete form starts the request, with a progress bar shown until the callback answers. On
 * success the form is cleared and kept on screen for another entry, and every other outcome shows
 * the same retry message.
 */
package cl.melnevex.acelera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FeedbackFragment extends Fragment {

    RatingBar ratingBar;
    MultiStateToggleButton fulfilled;
    MultiStateToggleButton userType;
    EditText comments;
    Button sendFeedback;

    private APIService mAPIService;


    public FeedbackFragment() {
    }

    /**
     * A toggle value of -1 means nothing was chosen, and a zero rating means no stars; comments
     * may stay empty.
     */
    private boolean validate() {
        if(fulfilled.getValue() == -1) return false;
        if(userType.getValue() == -1) return false;
        if(ratingBar.getRating() == 0.0f) return false;
        return true;
    }

    /**
     * Leaves the form in the state validate rejects, so sending again requires filling it in anew.
     */
    private void clear() {
        this.ratingBar.setRating(0.0f);
        this.fulfilled.setValue(-1);
        this.userType.setValue(-1);
        this.comments.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        ratingBar = view.findViewById(R.id.ratingbar);
        fulfilled = view.findViewById(R.id.mstb_multi_fulfilled);
        userType = view.findViewById(R.id.mstb_multi_user);
        comments = view.findViewById(R.id.editTextComments);
        sendFeedback = view.findViewById(R.id.buttonSendFeedback);

        sendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mAPIService = ApiUtils.getAPIService();
                UserInfo userInfo = UserInfo.getInstance();

                Utils.hideKeyboard(getActivity());

                if(validate()) {
                    // Looked up only after validation, so the bar appears just when a request is
                    // actually sent.
                    final ProgressBar progressBar = view.findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    // The rating is rounded to whole stars and both toggles are sent as their
                    // chosen indices, all as strings.
                    mAPIService.postFeedback(UserInfo.getInstance().getToken(), String.valueOf(userInfo.getID()), comments.getText().toString(), String.valueOf(Math.round(ratingBar.getRating())), String.valueOf(fulfilled.getValue()), String.valueOf(userType.getValue())).enqueue(new Callback<feedBack>() {
                        @Override
                        public void onResponse(Call<feedBack> call, Response<feedBack> response) {
                            // The user may have left the form while this was in flight.
                            if (getActivity() == null) return;
                            feedBack feedBack = response.body();
                            String result = "";
                            // An unsuccessful response has no body
                            if (feedBack != null && feedBack.getExito()) {
                                clear();
                                result = "Datos enviados. Gracias...";
                            } else {
                                result = "Ocurrió un error. Inténtalo más tarde.";
                            }
                            // Hidden in both branches so the bar never stays visible after an
                            // answer.
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(Call<feedBack> call, Throwable t) {
                            if (getActivity() == null) return;
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), "Ocurrió un error. Inténtalo más tarde.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // An incomplete form sends nothing and only shows a reminder.
                    Toast.makeText(getActivity(), "Por favor llena las opciones", Toast.LENGTH_SHORT).show();
                }

            }
        });


        ScrollView scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        return view;
    }

}
