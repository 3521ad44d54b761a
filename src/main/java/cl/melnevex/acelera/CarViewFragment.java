/*
 * Shows a single car listing inside a fragment, with an edit button that leads to CarEditFragment.
 * onCreateView reads the fallback image URL and car id from the arguments, starts the car request
 * and then finds the views; the answer arrives through a callback after onCreateView has returned,
 * so the views are bound by the time fillData fills them. The edit action replaces this fragment
 * in container_main and keeps it on the back stack.
 */
package cl.melnevex.acelera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.CarInfo;

import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarViewFragment extends Fragment {
    private static final String TAG = "CarViewFragmente";

    ImageView imageViewBg;
    TextView textViewModel, textViewKmsPrice, textViewDescription;
    Button editButton;

    /**
     * Stays null until the request succeeds; fillData and LoadEditFragment both read it.
     */
    CarInfo carInfo = null;

    /**
     * Used as the header image when the car's gallery gives no first picture.
     */
    String imageURL;
    ScrollView scrollView;

    public CarViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_car_view, container, false);

        // Arguments are required: IMAGE_URL for the fallback image and ID for the car, where
        // getInt yields 0 if ID was never put.
        imageURL = getArguments().getString("IMAGE_URL");

        getCarInfo(getArguments().getInt("ID"));

        init(view);
        return view;
    }

    private void init(View view) {
        imageViewBg = view.findViewById(R.id.imageViewBg);

        // Loading an empty string leaves only the placeholder visible until the car data arrives.
        GlideApp.with(getActivity())
                .load("")
                .placeholder(R.drawable.placeholder3)
                .into(imageViewBg);

        textViewModel = view.findViewById(R.id.textViewDescription);
        textViewKmsPrice = view.findViewById(R.id.textViewDescription2);
        textViewDescription = view.findViewById(R.id.textViewDescription3);
        editButton = view.findViewById(R.id.buttonEdit);
        scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);
    }

    private void getCarInfo(int id) {
        APIService mAPIService = ApiUtils.getAPIService();

        mAPIService.getCarInfo(id).enqueue(new Callback<CarInfo>() {
            @Override
            public void onResponse(Call<CarInfo> call, Response<CarInfo> response) {
                // The user may have left this screen before the answer arrived.
                if (getActivity() == null) return;
                if(response.isSuccessful()) {
                    carInfo = response.body();
                    fillData();
                }
            }
            @Override
            public void onFailure(Call<CarInfo> call, Throwable t) {
                Log.w(TAG, "onFailure");
            }

        });
    }

    private void fillData() {
        textViewModel.setText(carInfo.getModelo());

        // Same grouping as the price: digits grouped by the locale, then commas replaced by dots,
        // e.g. 85000 gives "85.000".
        String kmsText = String.format(Locale.getDefault(), "%,d", carInfo.getKilometraje()).replace(",", ".");
        String priceText = String.format(Locale.getDefault(), "%,d", carInfo.getPrecio()).replace(",", ".");

        textViewKmsPrice.setText(Html.fromHtml(String.format("%s kms \u2022 <small>$</small>%s", kmsText, priceText)));
        textViewDescription.setText(carInfo.getDescripcion());

        //Default image
        try {
            // An empty gallery throws from get(0), which falls through to the catch and loads
            // imageURL instead.
            GlideApp.with(getActivity())
                    .load(carInfo.getGaleria().get(0).getUrl())
                    .placeholder(R.drawable.placeholder3)
                    .into(imageViewBg);
        } catch (Exception e) {
            GlideApp.with(getActivity())
                    .load(imageURL)
                    .placeholder(R.drawable.placeholder3)
                    .into(imageViewBg);
        }

        // The listener is attached only once carInfo is set, so the edit screen cannot be opened
        // with no car loaded.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadEditFragment();
            }
        });
    }

    private void LoadEditFragment() {

        Bundle b = new Bundle();

        // The edit fragment receives the car's id and plan under CAR_ID and CAR_PLAN.
        b.putInt("CAR_ID", carInfo.getIdauto());
        b.putInt("CAR_PLAN", carInfo.getPlan());

        CarEditFragment carEditFragment = new CarEditFragment();
        carEditFragment.setArguments(b);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added to the back stack so pressing back returns to this listing.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.container_main, carEditFragment);
        fragmentTransaction.commit();

    }
}
