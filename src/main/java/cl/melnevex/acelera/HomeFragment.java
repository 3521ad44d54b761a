/*
 * Shows a swipeable deck of car listings fetched through Retrofit and lets the user vote on each
 * one, with an overlay panel for a quick brand, model and price search. onCreateView wires the
 * views, starts the brand list request, registers the push token and then calls getModels, which
 * picks the home feed, an argument-driven search or a stored search. Loads in getModels and search
 * write cars and ads into the shared CarList singleton, reset currentCar and currentPublicidad and
 * install a fresh SwipeDeckAdapter, while getMoreModels refills the current adapter. Each swipe
 * goes through sendSwipe, which counts toward the next ad, posts the vote and, when the deck has
 * run empty, asks getMoreModels for more cars.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.Car;
import cl.melnevex.acelera.models.CarList;
import cl.melnevex.acelera.models.Foto;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.carBrands;
import cl.melnevex.acelera.models.carModels;
import cl.melnevex.acelera.models.feedBack;
import cl.melnevex.swipedeck.SwipeDeck;

import com.appyvet.materialrangebar.RangeBar;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";
    ProgressBar progressBar;
    /**
     * Replaced by a new instance on each successful load in getModels and search; getMoreModels
     * and the reload button only notify whichever instance is current. It stays null until the
     * first load succeeds.
     */
    SwipeDeckAdapter swipeDeckAdapter;
    SwipeDeck cardStack;
    View buttonSearch;
    View searchOptions;
    ImageButton searchOptionsClose;
    TextView textViewAdvanced;
    TextView textViewSearch;
    View gradient;
    Context context;

    /**
     * Price range slider whose pin indices are turned into prices by getPriceValue. The code
     * treats index 40 as the right end: its value, 65.000.000, matches maxPrice and gets a
     * trailing plus sign in the label.
     */
    RangeBar rangePrice;
    TextView textViewRangePrice;
    TextView overlay;

    /**
     * Only used to build the initial price label in onCreateView; searches read the slider's pin
     * indices instead.
     */
    int minPrice;
    int maxPrice;

    ImageButton buttonLeft;
    ImageButton buttonReload;
    ImageButton buttonRight;
    Button buttonPlay;
    Spinner spinnerBrand;
    Spinner spinnerModel;
    spinnerAdapter adapterBrand;
    spinnerAdapter adapterModel;
    int textColor;
    /**
     * Swipes counted since the last list load or the ads' last wrap, compared against the current
     * ad's interval.
     */
    int currentCar;
    /**
     * 1-based index of the next ad to show; it starts at 1 in onCreateView and on each list load.
     */
    int currentPublicidad;
    int totalCars;

    /**
     * True while the search panel is shown or fading in. toggleSearchOptions flips it at the start
     * of each animation, not at its end.
     */
    private boolean showingSearch;

    TextView textViewNoCars;

    private APIService mAPIService;
    private int mShortAnimationDuration;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false );

        // Kept in a field because the Retrofit callbacks below build toasts and dialogs from it
        // after onCreateView has returned.
        context = getActivity();

        mAPIService = ApiUtils.getAPIService();

        showingSearch = false;
        currentPublicidad = 1;

        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // -1 selects the home feed when no arguments were passed. Bundle.getInt returns 0 for a
        // missing key, so arguments without idbusqueda lead to the PARAM-based search in
        // getModels.
        int searchMode = -1;
        Bundle arguments = getArguments();
        if(arguments != null){
            searchMode = arguments.getInt("idbusqueda");
            Log.w("notandroid", "Recibo: "+searchMode);
        }

        cardStack = (SwipeDeck)v.findViewById(R.id.swipe_deck);
        textViewNoCars = (TextView)v.findViewById(R.id.textViewNoCars);
        progressBar = (ProgressBar)v.findViewById(R.id.progressBarHome);

        buttonSearch = v.findViewById(R.id.button_search_floating);
        searchOptions = v.findViewById(R.id.buttons_options_floating);
        searchOptionsClose = (ImageButton)v.findViewById(R.id.imageButtonClose);

        // Starts hidden, matching showingSearch = false, so the first toggle fades it in.
        searchOptions.setVisibility(View.INVISIBLE);

        textViewAdvanced = (TextView)v.findViewById(R.id.textViewAdvanced);
        textViewSearch = (TextView)v.findViewById(R.id.textApplyChanges);

        gradient = v.findViewById(R.id.viewGradient);

        buttonLeft = (ImageButton)v.findViewById(R.id.button_one);
        buttonRight = (ImageButton)v.findViewById(R.id.button_three);
        buttonReload = (ImageButton)v.findViewById(R.id.button_two);
        spinnerBrand = (Spinner)v.findViewById(R.id.spinnerBrand);
        // This local adapter, not the field of the same name, is the one the brand callback below
        // fills and attaches to the spinner.
        spinnerAdapter adapterBrand = new spinnerAdapter(getActivity(),R.layout.spinner_blue_item);
        adapterBrand.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        overlay = (TextView)v.findViewById(R.id.overlay_home);

        overlay.setVisibility(View.INVISIBLE);
        // Tapping the overlay, the floating search button or the close button all run the same
        // toggle, so any of them closes the panel when it is open.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearchOptions();
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearchOptions();
            }
        });

        searchOptionsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearchOptions();
            }
        });

        // Runs the quick search with the panel's current brand, model and price; the panel is
        // closed only once a non-empty list comes back.
        textViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        textViewAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The advanced search receives the spinner positions and the raw pin indices, not
                // the brand text or the prices, so it reads them as positions and indices. The
                // transaction goes on the back stack, so Back returns to this deck.
                Fragment simplesearch = new SearchFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("BRAND", spinnerBrand.getSelectedItemPosition());
                arguments.putInt("MODEL", spinnerModel.getSelectedItemPosition());
                arguments.putInt("MIN_PRICE", rangePrice.getLeftIndex());
                arguments.putInt("MAX_PRICE", rangePrice.getRightIndex());
                simplesearch.setArguments(arguments);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.container_main, simplesearch);
                transaction.commit();
            }
        });

        // The deck is given the child view ids for the left and right swipe images, the profile
        // image and the pager; the callback below has handlers for profile and pager clicks.
        cardStack.setLeftImage(R.id.imageViewFrena);
        cardStack.setRightImage(R.id.imageViewAcelera);
        cardStack.setProfileImage(R.id.imageProfile);
        cardStack.setPager(R.id.pager);
        cardStack.getAdapterIndex();

        // The deck reports swipes by position in the shared CarList, so that list must still hold
        // the swiped car when a callback runs.
        cardStack.setCallback(new SwipeDeck.SwipeDeckCallback() {

            @Override
            public void mbClickedPager(float x, float y) {
                // The adapter receives the top card, the touch point and the display size, so it
                // has both the point and the screen bounds for that card.
                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                swipeDeckAdapter.clickedPager(cardStack.getTopCard(), x,y, size );
            }

            @Override
            public void mbClickedProfile() {
                swipeDeckAdapter.clickedProfile(cardStack.getTopCard());
            }

            @Override
            public void cardSwipedLeft(long position) {

                // The arrow buttons are rechecked first, since the swipe may have removed the last
                // card.
                checkShowLeftRightButtons();

                // position indexes the shared CarList; a left swipe is sent as -1 and a right
                // swipe as 1.
                Car swipedCar = CarList.getInstance().get((int)position);
                sendSwipe(swipedCar.getIdauto(), -1);

                buttonPressed = false;
            }

            @Override
            public void cardSwipedRight(long position) {

                checkShowLeftRightButtons();

                Car swipedCar = CarList.getInstance().get((int)position);
                sendSwipe(swipedCar.getIdauto(), 1);

                buttonPressed = false;
            }

            @Override
            public boolean isDragEnabled(long position) {
                return true;
            }

        });

        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPressed = true;
                cardStack.swipeTopCardLeft(500);
                checkShowLeftRightButtons();
            }
        });

        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPressed = true;
                cardStack.swipeTopCardRight(500);
                checkShowLeftRightButtons();
            }
        });

        buttonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from unSwipeCard or the adapter, including a null adapter before
                // the first load, is caught and ignored, and the arrow visibility is then not
                // rechecked.
                try {
                    cardStack.unSwipeCard();
                    swipeDeckAdapter.notifyDataSetChanged();
                    checkShowLeftRightButtons();
                }catch(Exception e){

                }
            }
        });

        //range bar
        rangePrice = (RangeBar)v.findViewById(R.id.rangePrice);
        textViewRangePrice = (TextView)v.findViewById(R.id.textPrice);

        //"$500.000 - $1.500.000"
        minPrice =  0;
        maxPrice =  65000000;

        // %,d groups thousands with the locale's separator and any comma is then turned into a
        // dot. With comma grouping, 65000000 becomes 65,000,000 and then 65.000.000, so the first
        // label reads $0 - $65.000.000+.
        String minPriceString = String.format(Locale.getDefault(), "%,d", minPrice).replace(",",".");
        String maxPriceString = String.format(Locale.getDefault(), "%,d", maxPrice).replace(",",".");
        String strPlus = "";
        if(maxPrice == 65000000) strPlus = "+";

        String text = String.format("$%s - $%s%s", minPriceString, maxPriceString, strPlus);
        textViewRangePrice.setText(text);
        rangePrice.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

                // Worked example: pins 12 and 33 give 6.000.000 and 30.000.000, shown as
                // $6.000.000 - $30.000.000. The plus appears only when the right pin sits on index
                // 40.
                String minPriceString = String.format(Locale.getDefault(), "%,d", getPriceValue(leftPinIndex)).replace(",",".");
                String maxPriceString = String.format(Locale.getDefault(), "%,d", getPriceValue(rightPinIndex)).replace(",",".");
                String strPlus = "";
                if(rightPinIndex==40) strPlus = "+";

                String text = String.format("$%s - $%s%s", minPriceString, maxPriceString, strPlus);
                textViewRangePrice.setText(text);
            }
        });

        // Brands are requested for the type Auto, the same type string the searches in this class
        // send.
        Call<carBrands> callBrands = mAPIService.queryCarBrands("Auto");
        callBrands.enqueue(new Callback<carBrands>() {
            @Override
            public void onResponse(Call<carBrands> call, Response<carBrands> response) {
                // An error status has no body; the spinner then stays without rows, as on a failure.
                if(!response.isSuccessful()) {
                    Toast.makeText(context, "Error " + response.message(), Toast.LENGTH_LONG).show();
                    return;
                }
                // The two fixed rows go in first, so they stay at positions 0 and 1 and the sorted
                // brand names follow from position 2.
                adapterBrand.clear();
                adapterBrand.add("Elige una marca");
                adapterBrand.add("Todas las marcas");

                carBrands brands = response.body();
                List<String> tempMarcas = brands.getMarcas();
                // Sorts the response list in place in natural String order, which is
                // case-sensitive, so names starting with an uppercase letter come before lowercase
                // ones.
                Collections.sort(tempMarcas);
                adapterBrand.addAll(tempMarcas);
                spinnerBrand.setAdapter(adapterBrand);
            }

            @Override
            public void onFailure(Call<carBrands> call, Throwable t) {

                Toast.makeText(context, "Error: "+t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        textColor = ContextCompat.getColor(getActivity(), R.color.blue);

        spinnerBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The choice is matched by its text. Only the exact catch-all row skips the
                // request, so any other row, the first placeholder included, queries models with
                // its text as the brand.
                String brandSelected = spinnerBrand.getSelectedItem().toString();

                if(!brandSelected.equals("Todas las marcas")) {
                    // The model list is reset to its two fixed rows before the request, so on a
                    // failure or an error status the spinner keeps only those rows, and on success
                    // the sorted models are appended after them.
                    adapterModel.clear();
                    adapterModel.add("Elige un modelo");
                    adapterModel.add("Todos los modelos");

                    Call<carModels> callModels = mAPIService.queryCarModels("Auto", brandSelected);
                    callModels.enqueue(new Callback<carModels>() {
                        @Override
                        public void onResponse(Call<carModels> call, Response<carModels> response) {

                            if (response.isSuccessful()) {
                                carModels models = response.body();
                                List<String> tempModelos = models.getModelos();
                                Collections.sort(tempModelos);
                                adapterModel.addAll(tempModelos);
                                spinnerModel.setAdapter(adapterModel);
                            }
                        }

                        @Override
                        public void onFailure(Call<carModels> call, Throwable t) {

                        }
                    });
                }else{

                    adapterModel.clear();
                    adapterModel.add("Elige un modelo");
                    adapterModel.add("Todos los modelos");
                    spinnerModel.setAdapter(adapterModel);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Assigned after the brand listener is registered. That listener only runs once the brand
        // adapter is set from the asynchronous callback, which Retrofit delivers after
        // onCreateView has returned, so spinnerModel is set by then.
        spinnerModel = (Spinner)v.findViewById(R.id.spinnerModel);
        adapterModel = new spinnerAdapter(getActivity(),R.layout.spinner_blue_item);
        adapterModel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerModel.setAdapter(adapterModel);


        // The token is sent and the first list load starts on every onCreateView, so recreating
        // the view repeats both requests.
        sendTokenN();

        getModels(searchMode);

        return v;
    }

    /**
     * Registers the device's Firebase push token with the backend under the logged-in user's token
     * and ID. The outcome is only logged and never shown to the user.
     */
    private void sendTokenN() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        UserInfo userinfo = UserInfo.getInstance();
        mAPIService.sendToken(userinfo.getToken(), userinfo.getID(), refreshedToken, "android").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful())
                    Log.w(TAG, "Registrado exitosamente el token de Notification push");

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.w(TAG, "Error enviando el token de Notification push: "+t.getMessage());

            }
        });

    }

    /**
     * Both branches test the same count, so the result is whether the deck holds zero cards at the
     * moment of the call, whatever buttonPressed holds.
     */
    private boolean isEmptyNow(){

        boolean result = false;
        if(buttonPressed) {
            if(cardStack.numberOfCards()== 0)
                result = true;

        }else{
            if(cardStack.numberOfCards()== 0)
                result = true;
        }

        return result;
    }

    private void showAd() {
        // The intent carries the 1-based index of the ad being shown, before that index advances
        // below.
        Intent mIntent = new Intent(context, PublicidadActivity.class);
        mIntent.putExtra("ID_PUBLICIDAD", currentPublicidad);
        startActivity(mIntent);

        int tamanoArr = CarList.getInstance().getCantidadPublicidades();

        // Worked example with 3 ads: 1 % 3 + 1 = 2, 2 % 3 + 1 = 3, 3 % 3 + 1 = 1. This runs inside
        // the try in evaluarAd, so an exception here ends up as a toast there.
        currentPublicidad = currentPublicidad%tamanoArr+1;
        // After the last ad the cycle starts over, so its swipes are counted again from zero.
        if(currentPublicidad == 1)
            currentCar = 0;
    }

    /**
     * Counts one more swipe since the last list load or the ads' last wrap. It shows an ad when
     * that count exactly equals the current ad's interval. With no ads, cadaCuanto stays -1 and
     * never matches, because currentCar is at least 1 after the increment.
     */
    private void evaluarAd(){

        int cadaCuanto = -1;
        try {

            if(CarList.getInstance().getPublicidades().size()>0) {
                // currentPublicidad is 1-based, so the ad list is read one position lower.
                cadaCuanto= CarList.getInstance().getPublicidad(currentPublicidad-1).getCadaCuanto();
            }
            // Worked example: if ad 1 has an interval of 5 and ad 2 has 8, swipe 5 shows ad 1 and
            // swipe 8 shows ad 2, because the count is not reset between ads. An interval not
            // above the count already reached is not matched again until the next reset.
            currentCar++;

            if(cadaCuanto == currentCar){
                showAd();
            }
        }catch(Exception ex){
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    boolean buttonPressed = false;
    private void sendSwipe(int idauto, int direccion)
    {

        // Both swipe callbacks route here, so every left or right swipe is counted toward the next
        // ad before its vote is posted.
        evaluarAd();

        // If this swipe emptied the deck, the refill is requested once its vote has been sent.
        final boolean emptied = isEmptyNow();

        UserInfo userInfo = UserInfo.getInstance();
        // The vote carries the user's token and ID, the car id and the direction: -1 for a left
        // swipe, 1 for a right one.
        Call<feedBack> call = mAPIService.sendLike(userInfo.getToken(), idauto, userInfo.getID(), direccion);
        call.enqueue(new Callback<feedBack>() {
            @Override
            public void onResponse(Call<feedBack> call, Response<feedBack> response) {
                if(response.isSuccessful())
                    response.body().getExito().booleanValue();
                else
                    Toast.makeText(context, "Error " + response.message(), Toast.LENGTH_LONG).show();
                // The refill request follows any answer, success or error status, so an emptied
                // deck is refilled even when the vote itself was rejected.
                if(emptied)
                    getMoreModels();
            }

            @Override
            public void onFailure(Call<feedBack> call, Throwable t) {

                Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_LONG).show();
                // A network failure also triggers the refill when this swipe emptied the deck,
                // after the error text is shown.
                if(emptied)
                    getMoreModels();
            }
        });
    }

    private void toggleSearchOptions(){

        if(!showingSearch) {

            // The overlay is made visible at alpha 0, so it stays see-through yet still receives
            // the taps that close the panel.
            overlay.setAlpha(0f);
            overlay.setVisibility(View.VISIBLE);

            Animation fadeInAnim = new AlphaAnimation(0, 1);
            fadeInAnim.setDuration(500);
            // The panel becomes visible only when the fade-in ends. showingSearch is set at once,
            // so a second tap within the 500 ms starts the fade-out straight away.
            fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    searchOptions.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            searchOptions.startAnimation(fadeInAnim);

            showingSearch = true;
        }
        else {
            Animation fadeOutAnim = new AlphaAnimation(1, 0);
            fadeOutAnim.setDuration(500);
            fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    searchOptions.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            searchOptions.startAnimation(fadeOutAnim);

            showingSearch = false;

            // The overlay is hidden immediately, while the panel stays visible until its fade-out
            // ends.
            overlay.setVisibility(View.INVISIBLE);
        }
    }

    private void checkShowLeftRightButtons() {

        // -1 is taken to mean the deck has no top card, which hides the arrows and the gradient.
        if(cardStack.getTopCardItemId()!=-1)
            showLeftRightButtons();
        else
            hideLeftRightButtons();
    }

    private void showLeftRightButtons() {

        buttonLeft.setVisibility(View.VISIBLE);
        buttonRight.setVisibility(View.VISIBLE);
        gradient.setVisibility(View.VISIBLE);
    }

    private void hideLeftRightButtons() {
        buttonLeft.setVisibility(View.INVISIBLE);
        buttonRight.setVisibility(View.INVISIBLE);
        gradient.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps a pin index to a price in two linear parts: 500.000 per step up to index 30, which
     * gives 15.000.000, then 5.000.000 per step above it. For example, index 10 gives 5.000.000,
     * index 31 gives 20.000.000 and index 40 gives 65.000.000. The products are computed in int
     * before widening to long, which stays in range for these indices.
     */
    long getPriceValue(int pinIndex){

        if(pinIndex<=30)
            return 500000*pinIndex;
        else
            return 15000000 + 5000000*(pinIndex-30);

    }

    /**
     * Starts the quick search from the panel and returns the shared CarList at once, before the
     * response has arrived; the loaded cars reach the deck only through the callback.
     */
    private CarList search(){

        CarList result = CarList.getInstance();
        textViewNoCars.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        checkShowLeftRightButtons();

        // user information
        UserInfo userInfo = UserInfo.getInstance();

        // Position 0 of each spinner is a placeholder row. A selected id of 0, or no selected item
        // when the list is empty, sends the catch-all value instead of the placeholder text.
        String marca = "Todas las marcas";
        if(spinnerBrand.getSelectedItemId()!=0 && spinnerBrand.getSelectedItem()!=null)
            marca = spinnerBrand.getSelectedItem().toString();

        String modelo = "Todos los modelos";
        if(spinnerModel.getSelectedItemId()!=0 && spinnerModel.getSelectedItem()!=null)
            modelo = spinnerModel.getSelectedItem().toString();

        // The long prices go through their decimal text and back to int for the API call; values
        // up to 65.000.000 fit in an int.
        String priceMin = String.valueOf(getPriceValue(rangePrice.getLeftIndex()));
        String priceMax = String.valueOf(getPriceValue(rangePrice.getRightIndex()));

        Call<CarList> callCarList = mAPIService.
                search(userInfo.getToken()
                        , userInfo.getID()
                        , "Auto"
                        , marca
                        , modelo
                        , Integer.parseInt(priceMin)
                        , Integer.parseInt(priceMax)
                        , null
                        , null
                        , null
                        , null
                        ,null);

        callCarList.enqueue(new Callback<CarList>() {
            @Override
            public void onResponse(Call<CarList> call, Response<CarList> response) {

                // Only a successful status is handled here. A non-empty list replaces the deck,
                // while a null or empty list shows the no-match dialog and keeps the current cars
                // and ads.
                if(response.isSuccessful()){

                    List<Car> autos = response.body().getModelos();

                    if(autos!=null){
                        if(autos.size()!=0){

                            // The shared list is nulled and the current adapter notified before
                            // the new list is stored, so the old adapter is told of a change while
                            // the list is empty.
                            CarList.getInstance().setModelos(null);
                            swipeDeckAdapter.notifyDataSetChanged();

                            CarList.getInstance().setModelos(response.body().getModelos());
                            // The ads are stored together with the gap count sent in the response,
                            // and both counters restart so ads are counted from this load.
                            CarList.getInstance().setPublicidades(response.body().getPublicidades(), response.body().getCantidadEntrePublicaciones());
                            currentCar =0;
                            currentPublicidad = 1;
                            // Toggles the search panel, closing it after a search started from it.
                            toggleSearchOptions();

                            textViewNoCars.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);

                            int tamanoCarList = CarList.getInstance().getModelos().size();

                            if(tamanoCarList>0)
                                showLeftRightButtons();
                            else
                                hideLeftRightButtons();


                            // A new adapter is created for every load and set on the deck, so the
                            // deck is rebuilt around the new list rather than reusing the previous
                            // adapter.
                            swipeDeckAdapter = new SwipeDeckAdapter(getActivity());
                            if (cardStack != null) {
                                cardStack.setAdapter(swipeDeckAdapter);
                                swipeDeckAdapter.notifyDataSetChanged();
                            }

                        }else{

                            showDialog();
                        }
                    }else {

                        showDialog();
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(Call<CarList> call, Throwable t) {

                // A failure hides the progress bar and shows the error; the panel stays open and
                // the current deck is kept.
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(context, "Error: "+t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        return result;
    }

    private void showDialog(){
        // The title and message views exist only once the dialog is shown, so their centering is
        // applied in the show listener; each lookup may return null and is checked first.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("¡Ups! No hay coincidencias")
                .setMessage("Pero... ¡trabajaremos para encontrar el mejor resultado para ti y te avisaremos!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                TextView tvTitle = (TextView) dialog.findViewById(R.id.alertTitle);
                if(tvTitle!=null)
                    tvTitle.setGravity(Gravity.CENTER);

                TextView tvMessage = (TextView) dialog.findViewById(android.R.id.message);
                if(tvMessage!=null)
                    tvMessage.setGravity(Gravity.CENTER);
            }
        });

        dialog.show();
    }

    /**
     * Refills the deck after it ran empty by asking the backend for more cars for this user.
     * Unlike the other loads, it keeps the current adapter instead of installing a new one.
     */
    private void getMoreModels(){

        textViewNoCars.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        checkShowLeftRightButtons();

        UserInfo userInfo = UserInfo.getInstance();
        // The floating search button is shown again for this feed.
        buttonSearch.setVisibility(View.VISIBLE);

        Call<CarList> callCarList = mAPIService.moreCars(userInfo.getToken(), userInfo.getID());
        callCarList.enqueue(new Callback<CarList>() {
            @Override
            public void onResponse(Call<CarList> call, Response<CarList> response) {

                if(response.isSuccessful()){

                    // Cars and ads are replaced and both counters reset, as in getModels; a null
                    // list counts as zero cars.
                    CarList.getInstance().setModelos(response.body().getModelos());
                    CarList.getInstance().setPublicidades(response.body().getPublicidades(), response.body().getCantidadEntrePublicaciones());

                    int tamanoCarList = 0;

                    if(CarList.getInstance().getModelos()!=null)
                        tamanoCarList = CarList.getInstance().getModelos().size();

                    currentCar =0;
                    currentPublicidad = 1;

                    if(tamanoCarList>0) {
                        showLeftRightButtons();
                    }else {
                        hideLeftRightButtons();
                        textViewNoCars.setVisibility(View.VISIBLE);
                    }

                    if (cardStack != null) {

                        // unSwipeCard is called once per car in the new list. The first exception
                        // stops the loop, hides the arrows and the reload button and shows the
                        // no-cars text.
                        for(int j=0;j < tamanoCarList;j++) {

                            try {
                                cardStack.unSwipeCard();

                            }catch(Exception ex){
                                hideLeftRightButtons();
                                buttonReload.setVisibility(View.INVISIBLE);
                                textViewNoCars.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        // The current adapter is notified once, after the shared list and the deck
                        // have been updated.
                        swipeDeckAdapter.notifyDataSetChanged();
                    }

                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(Call<CarList> call, Throwable t) {

                progressBar.setVisibility(View.INVISIBLE);
                showMessage("Error obteniendo más autos");
            }
        });
    }

    private void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Chooses the first card list from searchMode. -1 loads the home feed, 0 runs a search from
     * the PARAM1..PARAM11 arguments, and any other value loads the stored search with that id.
     * Each successful response replaces the shared CarList, resets the swipe counter and the ad
     * index and installs a new deck adapter.
     */
    private void getModels(int searchMode)
    {
        Log.w("notandroid getModels", String.valueOf(searchMode) );

        // UI
        textViewNoCars.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        checkShowLeftRightButtons();

        // user information
        UserInfo userInfo = UserInfo.getInstance();

        if(searchMode==-1) {

            buttonSearch.setVisibility(View.VISIBLE);

            // The home feed asks for type Auto with no brand or model and a price span of 0 to
            // 100.000.000, wider than the slider's top value of 65.000.000; the last argument is
            // the string true.
            Call<CarList> callCarList = mAPIService.searchHome(userInfo.getToken(), userInfo.getID(), "Auto", null, null, 0, 100000000, null, null, null, null, null, "true");

            callCarList.enqueue(new Callback<CarList>() {
                @Override
                public void onResponse(Call<CarList> call, Response<CarList> response) {

                    // Success replaces the shared cars and ads, resets both counters and installs
                    // a new adapter; an error status hides the progress bar and shows the response
                    // message.
                    if(response.isSuccessful()){

                        CarList.getInstance().setModelos(response.body().getModelos());

                        currentCar =0;
                        currentPublicidad = 1;


                        CarList.getInstance().setPublicidades(response.body().getPublicidades(), response.body().getCantidadEntrePublicaciones());

                        textViewNoCars.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);

                        int tamanoCarList = 0;

                        if(CarList.getInstance().getModelos()!=null)
                            tamanoCarList = CarList.getInstance().getModelos().size();

                        if(tamanoCarList>0)
                            showLeftRightButtons();
                        else
                            hideLeftRightButtons();


                        swipeDeckAdapter = new SwipeDeckAdapter(getActivity());
                        if (cardStack != null) {
                            cardStack.setAdapter(swipeDeckAdapter);
                            swipeDeckAdapter.notifyDataSetChanged();
                        }

                    }else {

                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(context, "Error " + response.message(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<CarList> call, Throwable t) {

                    progressBar.setVisibility(View.INVISIBLE);

                    Toast.makeText(context, "Error: "+t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        }else if(searchMode==0){

            // The floating button is hidden here and shown again below, so it ends up visible in
            // this mode.
            buttonSearch.setVisibility(View.INVISIBLE);

            Bundle arguments = getArguments();
            // Each PARAM key is read as a string with null as its fallback. PARAM1, PARAM5 and
            // PARAM6 go through Integer.parseInt, which throws NumberFormatException on null or
            // non-numeric text, and nothing here catches it, so those three keys must hold integer
            // text.
            String param1 = arguments.getString("PARAM1",null);
            String param2 = arguments.getString("PARAM2",null);
            String param3 = arguments.getString("PARAM3",null);
            String param4 = arguments.getString("PARAM4",null);
            String param5 = arguments.getString("PARAM5",null);
            String param6 = arguments.getString("PARAM6",null);
            String param7 = arguments.getString("PARAM7",null);
            String param8 = arguments.getString("PARAM8",null);
            String param9 = arguments.getString("PARAM9",null);
            String param10 = arguments.getString("PARAM10",null);
            String param11 = arguments.getString("PARAM11",null);


            buttonSearch.setVisibility(View.VISIBLE);

            // The eleven parameters fill the same slots that search() fills: user ID, type, brand,
            // model, minimum and maximum price, then five more.
            Call<CarList> callCarList = mAPIService.
                    search(userInfo.getToken()
                            , Integer.parseInt(param1)
                            , param2
                            , param3
                            , param4
                            , Integer.parseInt(param5)
                            , Integer.parseInt(param6)
                            , param7
                            , param8
                            , param9
                            , param10
                            , param11);

            callCarList.enqueue(new Callback<CarList>() {
                @Override
                public void onResponse(Call<CarList> call, Response<CarList> response) {

                    if(response.isSuccessful()){

                        CarList.getInstance().setModelos(response.body().getModelos());
                        CarList.getInstance().setPublicidades(response.body().getPublicidades(), response.body().getCantidadEntrePublicaciones());

                        currentCar =0;
                        currentPublicidad = 1;

                        textViewNoCars.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);

                        int tamanoCarList = 0;

                        if(CarList.getInstance().getModelos()!=null)
                            tamanoCarList = CarList.getInstance().getModelos().size();

                        if(tamanoCarList>0)
                            showLeftRightButtons();
                        else
                            hideLeftRightButtons();

                        swipeDeckAdapter = new SwipeDeckAdapter(getActivity());
                        if (cardStack != null) {
                            cardStack.setAdapter(swipeDeckAdapter);
                            swipeDeckAdapter.notifyDataSetChanged();
                        }

                    }
                }

                @Override
                public void onFailure(Call<CarList> call, Throwable t) {

                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(context, "Error: "+t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });



        }else {

            // A stored search hides the floating search button and is fetched by its id together
            // with the user's token and ID.
            buttonSearch.setVisibility(View.INVISIBLE);

            Call<CarList> callCarList = mAPIService.searchStored(userInfo.getToken(), searchMode, userInfo.getID());
            callCarList.enqueue(new Callback<CarList>() {
                @Override
                public void onResponse(Call<CarList> call, Response<CarList> response) {

                    if(response.isSuccessful()){

                        CarList.getInstance().setModelos(response.body().getModelos());
                        CarList.getInstance().setPublicidades(response.body().getPublicidades(), response.body().getCantidadEntrePublicaciones());
                        currentCar =0;
                        currentPublicidad = 1;

                        textViewNoCars.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);

                        int tamanoCarList = 0;

                        if(CarList.getInstance().getModelos()!=null)
                            tamanoCarList = CarList.getInstance().getModelos().size();

                        if(tamanoCarList>0)
                            showLeftRightButtons();
                        else
                            hideLeftRightButtons();

                        swipeDeckAdapter = new SwipeDeckAdapter(getActivity());
                        if (cardStack != null) {
                            cardStack.setAdapter(swipeDeckAdapter);
                            swipeDeckAdapter.notifyDataSetChanged();
                        }
                    }

                }

                // A failure shows a short generic message and logs the word onFailure rather than
                // the throwable's text.
                @Override
                public void onFailure(Call<CarList> call, Throwable t) {

                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(getActivity(), "Ocurrió un error", Toast.LENGTH_SHORT).show();
                        Log.w(TAG, "onFailure");
                }
            });
        }
    }

    /**
     * Builds a fixed sample list from three Car objects, each added four times, for twelve entries
     * in the order first, second, third. The list holds the same three instances repeated, so
     * changing one entry changes its other three copies too. All three cars share the id 6 and the
     * like count 7.
     */
    List<Car> getTempList() {
        Car todo;
        List<Car> modelos = new ArrayList<>();
        List<Foto> fotos = new ArrayList<>();


        Integer anio = Integer.valueOf("2000");
        Integer kilometro = Integer.valueOf("1234567");
        Integer precio = Integer.valueOf("9876543");
        Integer idauto = Integer.valueOf("6");
        Integer likecount = Integer.valueOf("7");

        fotos.add(new Foto("http://assets.example/temp/car1.png","imagen"));
        fotos.add(new Foto("http://assets.example/temp/car2.png","imagen"));

        todo = new Car(
                idauto
                , "usuario_uno"
                , "http://assets.example/temp/profile.png"
                , fotos
                , kilometro
                , precio
                , anio
                , "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod" +
                "\ntempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam," +
                "\nquis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo" +
                "\nconsequat. Duis aute irure dolor in reprehenderit in voluptate velit esse" +
                "\ncillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non" +
                "\nproident, sunt in culpa qui officia deserunt mollit anim id est laborum. Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod" +
                "\ntempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam," +
                "\nquis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo" +
                "\nconsequat. Duis aute irure dolor in reprehenderit in voluptate velit esse" +
                "\ncillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non" +
                "\nproident, sunt in culpa qui officia deserunt mollit anim id est laborum."
                , "Auto1"
                ,"Chevrolet"
                ,likecount);

        // A new photo list is made for each car instead of clearing the previous one, so each Car
        // keeps the photo list it was built with.
        fotos = new ArrayList<>();
        fotos.add(new Foto("http://assets.example/temp/car3.png","imagen"));
        fotos.add(new Foto("http://assets.example/temp/car4.png","imagen"));

        Car todo1 = new Car(
                idauto
                , "usuario_dos"
                , "http://assets.example/temp/profile2.png"
                , fotos
                , Integer.valueOf("54223")
                , Integer.valueOf("654233")
                , Integer.valueOf("2100")
                , "Comenfasaftario"
                , "Auto2"
                , "Chefasdfsavrolet",likecount);

        fotos = new ArrayList<>();
        fotos.add(new Foto("http://assets.example/temp/car5.png","imagen"));
        fotos.add(new Foto("http://assets.example/temp/car1.png","imagen"));

        Car todo2 = new Car(
                idauto
                , "usuario_tres"
                , "http://assets.example/temp/profile.png"
                , fotos
                , Integer.valueOf("54223")
                , Integer.valueOf("654233")
                , Integer.valueOf("2100")
                , "Comenfasaftario"
                , "Auto3"
                , "Chefasdfsavrolet",likecount);

        modelos.add(todo);
        modelos.add(todo1);
        modelos.add(todo2);

        modelos.add(todo);
        modelos.add(todo1);
        modelos.add(todo2);

        modelos.add(todo);
        modelos.add(todo1);
        modelos.add(todo2);

        modelos.add(todo);
        modelos.add(todo1);
        modelos.add(todo2);

        return modelos;
    }


}
