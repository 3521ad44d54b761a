/*
 * Builds a car search form. Its type, brand and model spinners fill in a cascade from the API
 * service: the type list arrives first, picking a type loads its brands, and picking a brand loads
 * its models. Year, region, kilometre and price pickers sit beside them, and the two range bars
 * keep text labels in step with their pins. The search button runs validate(), then search() sends
 * every filter; a non-empty result makes goHome() repackage the same filters for HomeFragment, and
 * an empty one shows a dialog. Optional arguments preset a brand, model and price range, which the
 * selection listeners drop once the user picks something else.
 */
package cl.melnevex.acelera;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.Car;
import cl.melnevex.acelera.models.CarList;
import cl.melnevex.acelera.models.RegionList;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.carBrands;
import cl.melnevex.acelera.models.carModels;
import cl.melnevex.acelera.models.carType;
import cl.melnevex.acelera.models.carYear;

import com.appyvet.materialrangebar.RangeBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends Fragment {

    List<String> listType;
    private APIService mAPIService;
    spinnerAdapter adapterType, adapterBrand, adapterModel,
        adapterRegion, adapterYearFrom, adapterYearTo;
    Spinner spinnerType, spinnerBrand, spinnerModel,
            spinnerRegion, spinnerYearFrom, spinnerYearTo;
    View buttonSearch;
    RangeBar rangePrice, rangeKms;
    TextView textViewRangeKms, textViewRangePrice;

    ScrollView scrollView;

    /**
     * A value of -1 in brandFromHome, modelFromHome or the two price indices means no preset;
     * otherwise they are spinner positions and range bar pin indices. minPrice, maxPrice, minKms
     * and maxKms only feed the first text of the two labels.
     */
    int brandFromHome, modelFromHome, minPrice, maxPrice, minKms, maxKms,
            minPriceIndex, maxPriceIndex;

    /**
     * Reads the presets, then wires each picker in page order. The type request is enqueued before
     * the brand and model spinners and adapters are assigned further down. Its callback only runs
     * when the response is delivered on the main thread after this method returns, so those fields
     * exist by then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        brandFromHome = -1;
        modelFromHome = -1;
        minPriceIndex = -1;
        maxPriceIndex = -1;

        // Without arguments all four stay -1. With arguments, getInt returns 0 for any missing
        // key, so a Bundle holding only BRAND also sets the model and both price indices to 0.
        if(getArguments() != null) {
            brandFromHome = getArguments().getInt("BRAND");
            modelFromHome = getArguments().getInt("MODEL");
            minPriceIndex = getArguments().getInt("MIN_PRICE");
            maxPriceIndex = getArguments().getInt("MAX_PRICE");
        }

        View v = inflater.inflate(R.layout.fragment_search, container, false);

        scrollView = v.findViewById(R.id.scrollViewSearch);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        buttonSearch = v.findViewById(R.id.button_search_bottom);

        spinnerType = v.findViewById(R.id.typeSelector);
        listType = new ArrayList<>();
        mAPIService = ApiUtils.getAPIService();
        String token = null;
        int id = 0;
        // The type query passes a null token and id 0. Until a successful response arrives the
        // type spinner has no items, and validate() flags a null selection.
        mAPIService.queryCarTypes(token, id).enqueue(new Callback<carType>() {
            @Override
            public void onResponse(Call<carType> call, Response<carType> response) {
                if (response.isSuccessful()) {
                    listType = response.body().getTypes();
                    adapterType = new spinnerAdapter(getActivity(), android.R.layout.simple_list_item_1);
                    adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerType.setAdapter(adapterType);
                    // The prompt goes in first so it is row 0, which isHint() treats as unchosen;
                    // the API types follow from row 1.
                    adapterType.add("Elige un tipo");
                    adapterType.addAll(listType);
                    spinnerType.setAdapter(adapterType);
                    // A preset brand selects row 1, the first API type. That selection fires the
                    // listener below, which loads that type's brands and then applies the preset
                    // brand position.
                    if(brandFromHome != -1) {
                        spinnerType.setSelection(1);
                    }

                    // set the listener, so we will be notified when user changes the spinner value
                    spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // Each type change, including the first call the spinner makes for its
                        // initial row, restores the normal border and reloads brands for the
                        // selected text.
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Drawable box = getResources().getDrawable(R.drawable.border_search_field);
                            spinnerType.setBackground(box);
                            mAPIService = ApiUtils.getAPIService();
                            // Leaving row 1 drops both presets, since the preset brand position
                            // only means something in the brand list of that type.
                            if(brandFromHome != -1 && spinnerType.getSelectedItemPosition() != 1) {
                                brandFromHome = -1;
                                modelFromHome = -1;
                            }
                            String type = spinnerType.getSelectedItem().toString();
                            mAPIService.queryCarBrands(type).enqueue(new Callback<carBrands>() {
                                @Override
                                public void onResponse(Call<carBrands> call, Response<carBrands> response) {

                                    // On success the old brands are removed even when the new list
                                    // is empty. When names arrive, the two prompts take rows 0 and
                                    // 1 and the sorted names start at row 2, so "Todas las marcas"
                                    // sits at row 1, which validate() relies on.
                                    if (response.isSuccessful()) {
                                        // Clean brands
                                        adapterBrand.clear();
                                        // If have elements
                                        if(response.body().getMarcas().size() > 0) {
                                            adapterBrand.add("Elige una marca");
                                            adapterBrand.add("Todas las marcas");

                                            // Inflate elements
                                            List<String> marcas = response.body().getMarcas();
                                            // Sorting runs before addAll so the prompts stay on
                                            // top.
                                            Collections.sort(marcas);
                                            adapterBrand.addAll(marcas);
                                        }

                                        // Disable brand and model spinners if brand list is empty
                                        spinnerBrand.setEnabled(response.body().getMarcas().size() > 0);
                                        // An empty brand list disables both the brand and the
                                        // model spinner for that type.
                                        spinnerModel.setEnabled(response.body().getMarcas().size() > 0);

                                        // Setting the adapter again shows the new list. With a
                                        // preset, the jump to that position fires the brand
                                        // listener, which then loads its models.
                                        spinnerBrand.setAdapter(adapterBrand);
                                        if(brandFromHome != -1) {
                                            spinnerBrand.setSelection(brandFromHome);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<carBrands> call, Throwable t) {
                                }
                            });
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<carType> call, Throwable t) {
            }
        });
        // Created synchronously here, so the brand callback above can clear and refill this
        // adapter.
        spinnerBrand = v.findViewById(R.id.brandSelector);
        adapterBrand = new spinnerAdapter(getActivity(), android.R.layout.simple_list_item_1);
        adapterBrand.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBrand.setAdapter(adapterBrand);

        // set the listener, so we will be notified when user changes the spinner value
        spinnerBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each brand change restores the normal border and reloads models, except for
                // "Todas las marcas", which fills the model list locally.
                Drawable box = getResources().getDrawable(R.drawable.border_search_field);
                spinnerBrand.setBackground(box);
                mAPIService = ApiUtils.getAPIService();
                // Once the user leaves the preset brand, the preset model is dropped so it is not
                // applied to another brand's model list.
                if(brandFromHome != -1 && position != brandFromHome) {
                    brandFromHome = -1;
                    modelFromHome = -1;
                }
                String type = spinnerType.getSelectedItem().toString();
                String brand = spinnerBrand.getSelectedItem().toString();
                // Any other text, including the prompt "Elige una marca", is sent as the brand to
                // queryCarModels.
                if(!brand.equals("Todas las marcas")) {
                    mAPIService.queryCarModels(type, brand).enqueue(new Callback<carModels>() {
                        @Override
                        public void onResponse(Call<carModels> call, Response<carModels> response) {

                            // Same pattern as brands: prompts on rows 0 and 1, sorted models from
                            // row 2, and the model spinner disabled when the list is empty.
                            if (response.isSuccessful()) {
                                // Clean models
                                adapterModel.clear();
                                if(response.body().getModelos().size() > 0) {
                                    adapterModel.add("Elige un modelo");
                                    adapterModel.add("Todos los modelos");
                                    List<String> modelos = response.body().getModelos();
                                    Collections.sort(modelos);
                                    adapterModel.addAll(modelos);
                                }

                                // Disabled model spinner if model list is empty
                                spinnerModel.setEnabled(response.body().getModelos().size() > 0);

                                spinnerModel.setAdapter(adapterModel);
                                // modelFromHome is only still set while the preset brand stays
                                // selected, so it indexes that brand's model list.
                                if(modelFromHome != -1) {
                                    spinnerModel.setSelection(modelFromHome);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<carModels> call, Throwable t) {
                        }
                    });
                } else {
                    adapterModel.clear();
                    adapterModel.add("Todos los modelos");
                    adapterModel.add("Elige un modelo");
                    spinnerModel.setEnabled(false);
                    spinnerModel.setAdapter(adapterModel);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        spinnerModel = v.findViewById(R.id.modelSelector);
        adapterModel = new spinnerAdapter(getActivity(), android.R.layout.simple_list_item_1);
        adapterModel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerModel.setAdapter(adapterModel);
        spinnerModel.setAdapter(adapterModel);
        spinnerModel.setSelection(adapterModel.getCount()); //display hint
        // set the listener, so we will be notified when user changes the spinner value
        spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a model only restores the normal border that validate() may have turned
                // red.
                Drawable box = getResources().getDrawable(R.drawable.border_search_field);
                spinnerModel.setBackground(box);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The "from" list spans 1970 to the current calendar year, with "De" as row 0.
        spinnerYearFrom = v.findViewById(R.id.yearFromSelector);
        List<String> yearsFrom = carYear.getYears(false, 1970, Calendar
                .getInstance()
                .get(Calendar.YEAR));
        adapterYearFrom = new spinnerAdapter(getActivity(), android.R.layout.simple_list_item_1);
        adapterYearFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerYearFrom.setAdapter(adapterYearFrom);
        adapterYearFrom.add("De");
        adapterYearFrom.addAll(yearsFrom);
        spinnerYearFrom.setAdapter(adapterYearFrom);
        spinnerYearFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 holds "De", which parseInt would reject, so the "to" list is only rebuilt
                // for a real year. Choosing 2010, for example, leaves "Hasta" plus the years from
                // 2010 to the current year. adapterYearTo is assigned further down, before any
                // selection can reach this listener.
                if(position > 0) {
                    List<String> yearsTo = carYear.getYears(false, Integer.parseInt(spinnerYearFrom
                            .getSelectedItem().toString()), Calendar.getInstance().get(Calendar.YEAR));
                    adapterYearTo.clear();
                    adapterYearTo.add("Hasta");
                    adapterYearTo.addAll(yearsTo);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        // Until a "from" year is picked, "to" offers the full span from 1970.
        spinnerYearTo = v.findViewById(R.id.yearToSelector);
        List<String> yearsTo = carYear.getYears(false, 1970, Calendar
                .getInstance()
                .get(Calendar.YEAR));
        adapterYearTo = new spinnerAdapter(getActivity(), android.R.layout.simple_list_item_1);
        adapterYearTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerYearTo.setAdapter(adapterYearTo);
        adapterYearTo.add("Hasta");
        adapterYearTo.addAll(yearsTo);
        spinnerYearTo.setAdapter(adapterYearTo);

        spinnerRegion = v.findViewById(R.id.regionSelector);
        List<String> regionList = RegionList.getRegion();
        adapterRegion = new spinnerAdapter(getActivity(), android.R.layout.simple_list_item_1);
        adapterRegion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Row 0 is the prompt that isHint() turns into a null region in search() and goHome(); row
        // 1, "Todas las regiones", is sent as text.
        adapterRegion.add("Elige una región");
        adapterRegion.add("Todas las regiones");
        adapterRegion.addAll(regionList);
        spinnerRegion.setAdapter(adapterRegion);

        rangeKms = v.findViewById(R.id.rangeBar_Kms);
        textViewRangeKms = v.findViewById(R.id.textView_range_Kms);
        // The first label reads "0 - 60,000+ km" with default locale grouping; the "+" marks 60000
        // as the open top.
        minKms = 0;
        maxKms = 60000;
        String minKmsString = String.format(Locale.getDefault(),"%,d",minKms);
        String maxKmsString = String.format(Locale.getDefault(),"%,d",maxKms);
        String endKms = maxKms == 60000 ? "+" : "";
        textViewRangeKms.setText(String.format("%s - %s%s km",minKmsString, maxKmsString, endKms));
        rangeKms.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {

                // Each pin step shows 5000 km, so indices 2 and 12 give "10,000 - 60,000+ km", and
                // index 12 gets the "+". This label uses the pin index, while search() and
                // goHome() use the pin value text times 1000.
                String fromKms = String.format(Locale.getDefault(),"%,d",leftPinIndex * 5000);
                String toKms = String.format(Locale.getDefault(),"%,d",rightPinIndex * 5000);
                String plus = rightPinIndex == 12 ? "+" : "";
                textViewRangeKms.setText(String.format("%s - %s%s km",fromKms, toKms, plus));

            }
        });

        rangePrice = v.findViewById(R.id.rangeBar_Price);
        textViewRangePrice = v.findViewById(R.id.textView_range_Price);
        // The price label starts as "$0 - $65,000,000+", matching getPriceValue(0) and
        // getPriceValue(40).
        minPrice = 0;
        maxPrice = 65000000;

        String minPriceString = String.format(Locale.getDefault(),"%,d",minPrice);
        String maxPriceString = String.format(Locale.getDefault(),"%,d",maxPrice);
        String endPrice = maxPrice == 65000000 ? "+" : "";
        textViewRangePrice.setText(String.format("$%s - $%s%s",minPriceString, maxPriceString, endPrice));

        // Preset indices move the pins and rewrite the label to match; indices 2 and 31 give
        // "$1,000,000 - $20,000,000".
        if(minPriceIndex != -1) {
            rangePrice.setRangePinsByIndices(minPriceIndex, maxPriceIndex);
            String fromPrice = String.format(Locale.getDefault(),"%,d", getPriceValue(minPriceIndex));
            String toPrice = String.format(Locale.getDefault(),"%,d", getPriceValue(maxPriceIndex));
            // Index 40 is the open top of the price scale and gets the "+" suffix.
            String plus = maxPriceIndex == 40 ? "+" : "";
            textViewRangePrice.setText(String.format("$%s - $%s%s",fromPrice, toPrice, plus));
        }

        rangePrice.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {

                // Same formatting as the preset above, rerun on every pin move.
                String fromPrice = String.format(Locale.getDefault(),"%,d", getPriceValue(leftPinIndex));
                String toPrice = String.format(Locale.getDefault(),"%,d",getPriceValue(rightPinIndex));
                String plus = rightPinIndex == 40 ? "+" : "";
                textViewRangePrice.setText(String.format("$%s - $%s%s",fromPrice, toPrice, plus));

            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo userInfo = UserInfo.getInstance();
                // Validate user inputs before send
                if(validate()) {
                    // Only runs when every required field passes; otherwise the failing fields are
                    // already red and nothing is sent.
                    search();
                }
            }
        });

        return v;
    }

    /**
     * Reads every filter from the widgets and sends one search request whose response chooses
     * between goHome() and showDialog(). Type and brand go as their shown text, already checked by
     * validate(), while a region on its prompt row goes as null.
     */
    private void search() {
        UserInfo userInfo = UserInfo.getInstance();
        String type = spinnerType.getSelectedItem().toString();
        String brand = spinnerBrand.getSelectedItem().toString();
        String model = null;
        // With an empty model list getSelectedItem() is null, so toString() throws and the catch
        // leaves model null.
        try{
            model = spinnerModel.getSelectedItem().toString(); }
        catch(Exception e) { }
        // Price bounds come from pin indices through getPriceValue, so index 35 sends 40000000.
        String fromPriceString = String.valueOf(getPriceValue(rangePrice.getLeftIndex()));
        String toPriceString = String.valueOf(getPriceValue(rangePrice.getRightIndex()));
        // Kilometre bounds are the pin value text times 1000, so a pin value of "5" sends 5000;
        // parseInt throws if the text is not a whole number.
        String fromKmString = String.valueOf(Integer.parseInt(rangeKms.getLeftPinValue())*1000);
        String toKmString = String.valueOf(Integer.parseInt(rangeKms.getRightPinValue())*1000);
        // As in goHome(), the hint row sends no region.
        String region = isHint(adapterRegion, spinnerRegion.getSelectedItemId()) ? null :
                spinnerRegion.getSelectedItem().toString();
        // Year bounds go as shown, so they can be the "De" or "Hasta" row text.
        String fromYear = spinnerYearFrom.getSelectedItem().toString();
        String toYear = spinnerYearTo.getSelectedItem().toString();

        Log.w("SearchFragment", "search");
        // The token and id come from the UserInfo singleton. The prices are parsed back to int for
        // this call, while the other bounds stay strings.
        mAPIService.search(userInfo.getToken(), userInfo.getID(), type, brand, model,
                Integer.parseInt(fromPriceString), Integer.parseInt(toPriceString), fromKmString,
                toKmString, region, fromYear, toYear)
            .enqueue(new Callback<CarList>() {

            @Override
            public void onResponse(Call<CarList> call, Response<CarList> response) {

                if (response.isSuccessful()) {
                    // A null or empty car list both lead to the no-match dialog; only a non-empty
                    // list opens the results.
                    List<Car> autos = response.body().getModelos();
                    if(autos != null) {
                        if (autos.size() > 0) {
                            // goHome() reads the widgets again rather than receiving these cars.
                            goHome();
                        } else {
                            showDialog();
                        }
                    } else {
                        showDialog();
                    }
                }
            }

            @Override
            public void onFailure(Call<CarList> call, Throwable t) {
            }
        });
    }

    /**
     * Builds a one-button dialog whose button only dismisses it.
     */
    private void showDialog() {
        final AlertDialog helpDialog = new AlertDialog.Builder(getActivity())
            .setTitle("¡Ups! No hay coincidencias")
            .setMessage("Pero... ¡trabajaremos " +
                    "para encontrar el mejor resultado para ti y te avisaremos!")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
        // The title and message views exist only once the dialog is shown, so centring waits for
        // onShow; the null checks cover a layout without those ids.
        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                TextView textTitle = helpDialog.findViewById(R.id.alertTitle);
                if(textTitle != null) {
                    textTitle.setGravity(Gravity.CENTER);
                }

                TextView textMessage = helpDialog.findViewById(android.R.id.message);
                if( textMessage != null) {
                    textMessage.setGravity(Gravity.CENTER);
                }
            }
        });
        helpDialog.show();
    }

    /**
     * Repackages the current filters as strings for HomeFragment and swaps it in. Unlike search(),
     * a type on its prompt row becomes null here.
     */
    private void goHome() {
        String userID = String.valueOf(UserInfo.getInstance().getID());
        String brand = spinnerBrand.getSelectedItem().toString();
        String model = null;

        try{
            model = spinnerModel.getSelectedItem().toString(); }
        catch(Exception e) { }
        // Same bounds as search(): prices through getPriceValue, km as pin values times 1000.
        String fromPrice = String.valueOf(getPriceValue(rangePrice.getLeftIndex()));
        String toPrice = String.valueOf(getPriceValue(rangePrice.getRightIndex()));
        String fromKms = String.valueOf(Integer.parseInt(rangeKms.getLeftPinValue())*1000);
        String toKms = String.valueOf(Integer.parseInt(rangeKms.getRightPinValue())*1000);
        String fromYear = spinnerYearFrom.getSelectedItem().toString();
        String toYear = spinnerYearTo.getSelectedItem().toString();
        String type = isHint(adapterType, spinnerType.getSelectedItemId()) ? null :
                spinnerType.getSelectedItem().toString();
        String region = isHint(adapterRegion, spinnerRegion.getSelectedItemId()) ? null :
                spinnerRegion.getSelectedItem().toString();

        // idbusqueda is 0 here. PARAM1 to PARAM11 carry, in order: user id, type, brand, model,
        // price from and to, km from and to, region, and year from and to.
        Bundle args = new Bundle();
        args.putInt("idbusqueda", 0);
        args.putString("PARAM1", userID);
        args.putString("PARAM2", type);
        args.putString("PARAM3", brand);
        args.putString("PARAM4", model);
        args.putString("PARAM5", fromPrice);
        args.putString("PARAM6", toPrice);
        args.putString("PARAM7", fromKms);
        args.putString("PARAM8", toKms);
        args.putString("PARAM9", region);
        args.putString("PARAM10", fromYear);
        args.putString("PARAM11", toYear);

        Fragment nextFragment = new HomeFragment();
        nextFragment.setArguments(args);

        // Adding to the back stack lets the back button return to this form.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.container_main, nextFragment);
        ft.commit();
    }

    // Validate que el tipo, la marca y el modelo esten seleccionados
    private boolean validate() {
        // isOK starts true and each failed check clears it, but every check still runs, so all bad
        // fields turn red at once.
        boolean isOK = true;
        Drawable errorBox = getResources().getDrawable(R.drawable.border_search_field_red);

        // Each failed field gets the red border. The spinner's own selection listener puts the
        // normal border back when the user picks again. An empty type or brand list (the types
        // failed to load, or the type has no brands) has no selected item and counts as the hint.
        if(isHint(adapterType,spinnerType.getSelectedItemId()) || spinnerType.getSelectedItem() == null) {
            spinnerType.setBackground(errorBox);
            isOK &= false;
        }

        if(isHint(adapterBrand,spinnerBrand.getSelectedItemId()) || spinnerBrand.getSelectedItem() == null) {
            spinnerBrand.setBackground(errorBox);
            isOK &= false;
        }

        // The model is required unless the brand's selected id is 1, the "Todas las marcas" row,
        // where the model list is disabled.
        if(spinnerBrand.getSelectedItemId() != 1 && isHint(adapterModel,spinnerModel.getSelectedItemId())) {
            spinnerModel.setBackground(errorBox);
            isOK &= false;
        }

        return isOK;
    }

    /**
     * Only the id is compared: 0 means the first row, which each list checked here fills with its
     * prompt.
     */
    private boolean isHint(spinnerAdapter adapter, long selectedId) {
        return (selectedId == 0);
    }

    /**
     * Maps a price pin index to an amount on two slopes. Up to index 30 each step adds 500000, so
     * index 30 gives 15000000. Above that each step adds 5000000, so index 31 gives 20000000 and
     * index 40 gives 65000000, the top of the scale.
     */
    long getPriceValue(int index) {
        return index <=30 ? index * 500000 : (index - 30)* 5000000 + 15000000;
    }

}
