/*
 * Builds the form for listing a car and passes the entries on to PlanFragment. Car types come from
 * the API first. Choosing a type requests its brands, and choosing a brand requests the models for
 * that type and brand, with each reply refilling the next spinner's adapter. Every spinner adapter
 * holds a prompt item at index 0, which isHint and validate treat as no choice. The kilometre and
 * price fields are regrouped with dots as the user types, and the dots and "$" are stripped again
 * before the values go into the Bundle.
 */
package cl.melnevex.acelera;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.helpers.Utils;
import cl.melnevex.acelera.models.RegionList;
import cl.melnevex.acelera.models.carBrands;
import cl.melnevex.acelera.models.carModels;
import cl.melnevex.acelera.models.carType;
import cl.melnevex.acelera.models.carYear;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarNewFragment extends Fragment{

    private static final String TAG = "CarNewFragment";

    ScrollView scrollView;
    Button buttonUpload;
    Spinner spinnerBrand;
    Spinner spinnerType;
    Spinner spinnerModel;
    Spinner spinnerYear;
    /**
     * These adapters are shared across the listeners: the type callback clears and refills
     * adapterBrand, the brand callback clears and refills adapterModel, and validate reads all
     * five.
     */
    spinnerAdapter adapterBrand;
    spinnerAdapter adapterType;
    spinnerAdapter adapterModel;
    spinnerAdapter adapterYear;
    spinnerAdapter adapterRegion;
    EditText editTextKms;
    EditText editTextPrice;
    EditText editTextDescription;
    /**
     * Starts empty and is replaced by the list from the types reply, which is the only place that
     * fills the type adapter.
     */
    List<String> listType;
    Spinner spinnerRegion;
    /**
     * Used only for the types request; the brand and model requests each fetch a service from
     * ApiUtils when they fire.
     */
    private APIService mAPIService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_car_new, container, false);
        getResources().getDrawable(R.drawable.border_search_field);

        scrollView = rootView.findViewById(R.id.scrollViewNewCar);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);
        editTextKms = rootView.findViewById(R.id.editTextKms);
        editTextPrice = rootView.findViewById(R.id.editTextPrice);
        editTextDescription = rootView.findViewById(R.id.editTextDescription);
        //Spinner de tipo de auto
        spinnerType = rootView.findViewById(R.id.typeSelector);
        listType = new ArrayList<>();
        mAPIService = ApiUtils.getAPIService();
        // The arguments null and 0 are passed as they stand. Retrofit on Android delivers the
        // reply on the main thread after onCreateView has returned, so spinnerBrand, adapterBrand,
        // spinnerModel and adapterModel, which are assigned further down, are already set when
        // this callback and the listeners it installs run.
        mAPIService.queryCarTypes(null, 0).enqueue(new Callback<carType>() {
            @Override
            public void onResponse(Call<carType> call, Response<carType> response) {
                // The user may have left the form before the answer arrived.
                if (getActivity() == null) return;
                if (response.isSuccessful()) {
                    listType = response.body().getTypes();
                    adapterType = new spinnerAdapter(
                            getActivity(),
                            android.R.layout.simple_list_item_1);
                    adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerType.setAdapter(adapterType);
                    // The prompt is added before the API items so that it sits at index 0, the
                    // position isHint checks for. Types keep the server's order, while brands and
                    // models are sorted.
                    adapterType.add("Elige un tipo");
                    adapterType.addAll(listType);
                    spinnerType.setAdapter(adapterType);
                    // Ejecutar al seleccionar un tipo
                    spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Drawable blackBorder = getResources().getDrawable(R.drawable.border_search_field);
                            // Only a real choice restores the normal border over a red one set by
                            // validate. Selecting the prompt leaves the border as it was.
                            if (!isHint(adapterType, spinnerType.getSelectedItemId())) {
                                spinnerType.setBackground(blackBorder);
                            }
                            // Query a la API
                            ApiUtils.getAPIService().queryCarBrands(spinnerType.getSelectedItem().toString()).enqueue(new Callback<carBrands>() {
                                @Override
                                public void onResponse(Call<carBrands> call, Response<carBrands> response) {
                                    if (response.isSuccessful()) {
                                        // Cleared first so that brands of a previously chosen type
                                        // do not stay mixed in with the new ones.
                                        adapterBrand.clear();
                                        // For an empty brand list no prompt is added, so the
                                        // spinner ends up with no items and is disabled on the
                                        // next line.
                                        if (response.body().getMarcas().size() > 0) {
                                            adapterBrand.add("Elige una marca");
                                            List<String> marcasOrdenadas = response.body().getMarcas();
                                            // Sorted in natural String order, so case and accents
                                            // follow Unicode order rather than the alphabet.
                                            Collections.sort(marcasOrdenadas);
                                            adapterBrand.addAll(marcasOrdenadas);
                                        }
                                        spinnerBrand.setEnabled(response.body().getMarcas().size() > 0 );
                                        // Disabled because the current models belong to the
                                        // previous type's brand. Only a successful models reply
                                        // with items enables it again.
                                        spinnerModel.setEnabled(false);
                                        spinnerBrand.setAdapter(adapterBrand);
                                    }
                                }
                                @Override
                                public void onFailure(Call<carBrands> call, Throwable t) {
                                    // The brands of the previous type no longer apply.
                                    adapterBrand.clear();
                                    spinnerBrand.setEnabled(false);
                                    spinnerModel.setEnabled(false);
                                    spinnerBrand.setAdapter(adapterBrand);
                                }
                            });                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            }
            @Override
            public void onFailure(Call<carType> call, Throwable t) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Error en la conexión",Toast.LENGTH_SHORT).show();
            }
        });


        //Spinner de marca del auto
        spinnerBrand = rootView.findViewById(R.id.brandSelector);

        // Starts with no items. It is filled only by the brands reply inside the type listener,
        // which always puts the prompt at index 0 when there is at least one brand.
        adapterBrand = new spinnerAdapter(
            getActivity(),
            android.R.layout.simple_list_item_1);
        adapterBrand.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBrand.setAdapter(adapterBrand);
        spinnerBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Drawable blackBorder = getResources().getDrawable(R.drawable.border_search_field);
                if(!isHint(adapterBrand, spinnerBrand.getSelectedItemId())) {
                    spinnerBrand.setBackground(blackBorder);
                }

                // Sends the displayed text of both spinners. When either one shows its prompt, the
                // prompt text itself is sent as the type or brand.
                ApiUtils.getAPIService().queryCarModels(spinnerType.getSelectedItem().toString(),spinnerBrand.getSelectedItem().toString()).enqueue(new Callback<carModels>() {
                    @Override
                    public void onResponse(Call<carModels> call, Response<carModels> response) {
                        if (response.isSuccessful()) {
                            // Same pattern as the brand reply: clear, add the prompt and the
                            // sorted models only if there are any, then enable the spinner only
                            // for a non-empty list.
                            adapterModel.clear();
                            if (response.body().getModelos().size() > 0) {
                                adapterModel.add("Elige un modelo");
                                List<String> modelosOrdenados = response.body().getModelos();
                                Collections.sort(modelosOrdenados);
                                adapterModel.addAll(modelosOrdenados);
                            }
                            spinnerModel.setEnabled(response.body().getModelos().size() > 0 );
                            spinnerModel.setAdapter(adapterModel);
                        }
                    }
                    @Override
                    public void onFailure(Call<carModels> call, Throwable t) {
                        // The models of the previous brand no longer apply.
                        adapterModel.clear();
                        spinnerModel.setEnabled(false);
                        spinnerModel.setAdapter(adapterModel);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Spinner de modelo del auto
        spinnerModel = rootView.findViewById(R.id.modelSelector);
        adapterModel = new spinnerAdapter(
                getActivity(),
                android.R.layout.simple_list_item_1);
        adapterModel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerModel.setAdapter(adapterModel);
        // Choosing a model sends no request and only restores the border.
        spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Drawable blackBorder = getResources().getDrawable(R.drawable.border_search_field);
                if(!isHint(adapterModel, spinnerModel.getSelectedItemId())) {
                    spinnerModel.setBackground(blackBorder);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Spinner de año del auto
        spinnerYear = rootView.findViewById(R.id.yearSelector);
        // Years are built locally between 1970 and the current calendar year, with no API call.
        // The false argument is passed as it stands.
        List<String> listYear = carYear.getYears(false,1970,Calendar.getInstance().get(Calendar.YEAR));
        adapterYear = new spinnerAdapter(
                getActivity(),
                android.R.layout.simple_list_item_1);
        adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerYear.setAdapter(adapterYear);
        // The prompt goes first, at index 0, followed by the generated years.
        adapterYear.add("Elige un año");
        adapterYear.addAll(listYear);
        spinnerYear.setAdapter(adapterYear);
        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Drawable blackBorder = getResources().getDrawable(R.drawable.border_search_field);
                if(!isHint(adapterYear, spinnerYear.getSelectedItemId())) {
                    spinnerYear.setBackground(blackBorder);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // KILOMETRAJE
        editTextKms.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty or whitespace-only text marks the field red and skips formatting, so
                // clearing the field leaves it blank.
                if(editTextKms.getText().toString().trim().length()==0){

                    Drawable redBorder = getResources().getDrawable(R.drawable.border_search_field_red);
                    editTextKms.setBackground(redBorder);

                } else {
                    Drawable blackBorder = getResources().getDrawable(R.drawable.border_search_field);
                    editTextKms.setBackground(blackBorder);
                    // The watcher is detached because the setText below would call
                    // afterTextChanged again and reformat without end. It is reattached after the
                    // try/catch, so it comes back whether or not parsing failed.
                    editTextKms.removeTextChangedListener(this);
                    try {
                        String originalString = s.toString();
                        // Dots from the previous pass are removed so the digits can be parsed
                        // again. For example, typing 6 after "12.345" gives "12.3456", which
                        // becomes "123456".
                        if(originalString.contains(".")){
                            originalString = originalString.replaceAll("\\.","");
                        }
                        Long longval;
                        // Text that is not a plain integer, or that is beyond the long range,
                        // throws here. The catch below then leaves the text exactly as typed.
                        longval = Long.parseLong(originalString);
                        DecimalFormat formatter = (DecimalFormat)
                                NumberFormat.getNumberInstance(Locale.UK);
                        // The UK locale fixes the grouping character as a comma, which is then
                        // swapped for a dot: 123456 becomes "123,456" and then "123.456".
                        formatter.applyPattern("#,###,###,###");
                        String formattedString = formatter.format(longval);
                        //setting text after format to EditText
                        formattedString = formattedString.replaceAll(",",".");
                        editTextKms.setText(formattedString);
                        // setText would leave the cursor at the start, so it is moved to the end
                        // to let typing continue.
                        editTextKms.setSelection(editTextKms.getText().length());
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    editTextKms.addTextChangedListener(this);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // PRECIO
        editTextPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text turns the field red and skips formatting. A lone "$" left after the
                // digits are deleted is not empty here, so it takes the formatting path.
                if(editTextPrice.getText().toString().trim().length()==0){
                    Drawable redBorder = getResources().getDrawable(R.drawable.border_search_field_red);
                    editTextPrice.setBackground(redBorder);

                } else {
                    Drawable blackBorder = getResources().getDrawable(R.drawable.border_search_field);
                    editTextPrice.setBackground(blackBorder);
                    editTextPrice.removeTextChangedListener(this);
                    try {
                        String originalString = s.toString();
                        if (originalString.contains(".")) {
                            originalString = originalString.replaceAll("\\.", "");
                        }
                        // Removes the "$" added on the previous pass. For example, typing 0 after
                        // "$1.500" gives "$1.5000", which becomes "15000" and is shown as
                        // "$15.000".
                        if (originalString.contains("$")) {
                            originalString = originalString.replaceAll("\\$", "");
                        }
                        Long longval;
                        // A lone "$" strips down to "", which throws. The field then keeps the
                        // "$".
                        longval = Long.parseLong(originalString);
                        DecimalFormat formatter = (DecimalFormat)
                                NumberFormat.getNumberInstance(Locale.UK);
                        formatter.applyPattern("#,###,###,###");
                        String formattedString = formatter.format(longval);
                        //setting text after format to EditText
                        formattedString = formattedString.replaceAll(",", ".");
                        // The "$" prefix is added back on every pass, which is why it is stripped
                        // above.
                        editTextPrice.setText("$" + formattedString);
                        editTextPrice.setSelection(editTextPrice.getText().length());
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    editTextPrice.addTextChangedListener(this);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Spinner de regiones
        List<String> listRegion = RegionList.getRegion();
        spinnerRegion = rootView.findViewById(R.id.regionSelector);
        adapterRegion = new spinnerAdapter(
                getActivity(),
                android.R.layout.simple_list_item_1);
        adapterRegion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterRegion.add("Elige una región");
        adapterRegion.addAll(listRegion);
        spinnerRegion.setAdapter(adapterRegion);
        spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Drawable blackBorder = getResources().getDrawable(R.drawable.border_search_field);
                if(!isHint(adapterRegion, spinnerRegion.getSelectedItemId())) {
                    spinnerRegion.setBackground(blackBorder);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Boton para avanzar al plan
        buttonUpload = rootView.findViewById(R.id.button_upload);
        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.hideKeyboard(getActivity());
                // The keyboard is hidden first so the toast or the next screen is not covered by
                // it.
                if (validate()) {
                    //Bundle con los datos del auto
                    Fragment fragment = new PlanFragment();
                    try{
                        Bundle carInfo = new Bundle();
                        // Grouping dots and "$" are removed so the Bundle carries plain digits:
                        // "$15.000" becomes "15000" and "123.456" becomes "123456".
                        String precio = editTextPrice.getText().toString().replace(".", "").replace("$","");
                        String km = editTextKms.getText().toString().replace(".", "");
                        carInfo.putString("CAR_TYPE", spinnerType.getSelectedItem().toString());
                        carInfo.putString("CAR_BRAND", spinnerBrand.getSelectedItem().toString());
                        carInfo.putString("CAR_MODEL", spinnerModel.getSelectedItem().toString());
                        carInfo.putString("CAR_YEAR", spinnerYear.getSelectedItem().toString());
                        carInfo.putString("CAR_KMS", km);
                        carInfo.putString("CAR_PRICE", precio);
                        carInfo.putString("CAR_REGION", spinnerRegion.getSelectedItem().toString());
                        carInfo.putString("CAR_DESC", editTextDescription.getText().toString());
                        fragment.setArguments(carInfo);
                        //CAmbio de fragmento
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction =
                                fragmentManager.beginTransaction();
                        // Added to the back stack so that Back returns to this form. replace swaps
                        // out whatever is currently shown in container_main.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.replace(R.id.container_main, fragment);
                        fragmentTransaction.commit();
                    } catch(Exception e) {
                            Toast.makeText(getActivity(),"Debe llenar los campos",Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(),"Debe llenar los campos",Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }


    //Verifica que el formulario haya el suficiente contenido
    private boolean validate() {
        boolean valid = true;
        // getResources would throw while the fragment is not attached. In that case every check is
        // skipped and the result stays true.
        if (isAdded()) {
            Drawable redBorder = getResources().getDrawable(R.drawable.border_search_field_red);
            // Each check runs even after an earlier one fails, so every missing field turns red at
            // once instead of only the first one.
            if (isHint(adapterType, spinnerType.getSelectedItemId())) {
                spinnerType.setBackground(redBorder);
                valid = false;
            }
            if (isHint(adapterBrand, spinnerBrand.getSelectedItemId())) {
                spinnerBrand.setBackground(redBorder);
                valid = false;
            }
            if (isHint(adapterModel, spinnerModel.getSelectedItemId())) {
                spinnerModel.setBackground(redBorder);
                valid = false;
            }
            if (isHint(adapterRegion, spinnerRegion.getSelectedItemId())) {
                spinnerRegion.setBackground(redBorder);
                valid = false;
            }
            if (isHint(adapterYear, spinnerYear.getSelectedItemId())) {
                spinnerYear.setBackground(redBorder);
                valid = false;
            }
            // matches("") is true only for a completely empty string.
            if(editTextKms.getText().toString().matches("")) {
                Drawable redBorderKms = getResources().getDrawable(R.drawable.border_search_field_red);
                editTextKms.setBackground(redBorderKms);
                valid = false;
            }
            // The price watcher keeps its "$" when every digit is deleted, so a lone "$" is empty.
            if(editTextPrice.getText().toString().replace("$", "").matches("")) {
                Drawable redBorderPrice = getResources().getDrawable(R.drawable.border_search_field_red);
                editTextPrice.setBackground(redBorderPrice);
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Compares the selected id with 0, the index where every adapter in this fragment holds its
     * prompt. A spinner with nothing selected reports a different id, so it does not count as
     * showing the prompt.
     */
    private boolean isHint(spinnerAdapter adapter, long position){
        return position == 0;
    }
}
