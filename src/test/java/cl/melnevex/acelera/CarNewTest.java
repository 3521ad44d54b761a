/*
 * Tests the new-car form, opened from My sales with the server answering types, brands and models.
 * Each spinner choice fires the next catalogue request, carrying the choices so far. Typed numbers
 * are grouped with dots as the user types, the price with a dollar sign. Upload either marks
 * missing fields with the red border and stays, or opens the plan screen with the car's values as
 * arguments, the numbers back to plain digits.
 */
package cl.melnevex.acelera;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The new-car form: catalogue spinners, grouped numbers, the checks and the step to the plan. */
public class CarNewTest extends SalesTestBase {

    private CarNewFragment form;

    @Before
    public void openForm() throws Exception {
        answers.put("/tipos.php", "{\"tipos\":[\"Auto\",\"Moto\"]}");
        answers.put("/marcas.php", "{\"marcas\":[\"Toyota\",\"Kia\"]}");
        answers.put("/modelos.php", "{\"modelos\":[\"Yaris\",\"Corolla\"]}");
        openSales();
        main.findViewById(R.id.buttonNewSale).performClick();
        // The form opens asynchronously, so it is awaited before its catalogue calls are settled.
        await(() -> shown() instanceof CarNewFragment);
        form = (CarNewFragment) shown();
        settle();
    }

    /**
     * Selects every matching item, so with duplicates the last one wins, then settles the
     * resulting request and checks the choice took.
     */
    private static void choose(Spinner spinner, String item) throws Exception {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        settle();
        assertEquals(item, spinner.getSelectedItem());
    }

    private static void type(EditText field, String keys) {
        // Appending one key at a time lets the field's text watcher reformat after each key, as
        // typing would.
        for (char key : keys.toCharArray()) field.append(String.valueOf(key));
    }

    private boolean red(View view) {
        // A field is red when its background shares the constant state of the red border drawable,
        // that is, comes from that same resource.
        return view.getBackground().getConstantState() == context.getResources().getDrawable(R.drawable.border_search_field_red).getConstantState();
    }

    private static RecordedRequest last(List<RecordedRequest> requests) {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void catalogueComesFromTheServerNumbersAreGroupedAndThePlanGetsPlainDigits() throws Exception {
        // Position 0 of each spinner is a prompt, not a value.
        assertEquals("Elige un tipo", form.spinnerType.getItemAtPosition(0));
        choose(form.spinnerType, "Auto");
        assertEquals("Auto", form(last(requestsTo("/marcas.php"))).get("tipo"));
        choose(form.spinnerBrand, "Toyota");
        assertEquals("Kia", form.spinnerBrand.getItemAtPosition(1));
        // The models request sends the chosen brand in the field named modelo, along with the
        // type.
        assertEquals("Toyota", form(last(requestsTo("/modelos.php"))).get("modelo"));
        assertEquals("Auto", form(last(requestsTo("/modelos.php"))).get("tipo"));
        choose(form.spinnerModel, "Corolla");
        choose(form.spinnerYear, "2015");
        choose(form.spinnerRegion, "Valparaíso");
        type(form.editTextKms, "123456");
        type(form.editTextPrice, "12345");
        // Grouping: 123456 shows as 123.456 and 12345 as $12.345, while the arguments below hold
        // 123456 and 12345.
        assertEquals("123.456", form.editTextKms.getText().toString());
        assertEquals("$12.345", form.editTextPrice.getText().toString());
        form.editTextDescription.setText("Único dueño");

        form.buttonUpload.performClick();
        await(() -> shown() instanceof PlanFragment);
        Bundle car = shown().getArguments();
        String[][] expected = {{"CAR_TYPE", "Auto"}, {"CAR_BRAND", "Toyota"}, {"CAR_MODEL", "Corolla"}, {"CAR_YEAR", "2015"},
                {"CAR_KMS", "123456"}, {"CAR_PRICE", "12345"}, {"CAR_REGION", "Valparaíso"}, {"CAR_DESC", "Único dueño"}};
        for (String[] field : expected) assertEquals(field[1], car.getString(field[0]));
    }

    @Test
    public void promptsLeftChosenAndEmptyFieldsTurnRedAndKeepTheForm() throws Exception {
        form.buttonUpload.performClick();
        assertEquals("Debe llenar los campos", ShadowToast.getTextOfLatestToast());
        // With nothing filled in, these five fields turn red.
        View[] marked = {form.spinnerType, form.spinnerYear, form.spinnerRegion, form.editTextKms, form.editTextPrice};
        for (View view : marked) assertTrue(red(view));

        choose(form.spinnerType, "Moto");
        choose(form.spinnerBrand, "Kia");
        type(form.editTextPrice, "7");
        assertFalse(red(form.editTextPrice));
        // Clearing the price turns it red again at once, without pressing upload.
        form.editTextPrice.setText("");
        assertTrue(red(form.editTextPrice));
        form.buttonUpload.performClick();
        assertTrue(shown() == form);
        // Type and brand were chosen, so only the model, still on its prompt, is marked.
        assertTrue(red(form.spinnerModel));
        assertFalse(red(form.spinnerType) || red(form.spinnerBrand));

        type(form.editTextPrice, "7");
        form.editTextPrice.getText().delete(1, 2);
        // Deleting the only digit leaves the bare dollar sign, which upload treats as an empty
        // price.
        assertEquals("$", form.editTextPrice.getText().toString());
        form.buttonUpload.performClick();
        assertTrue(red(form.editTextPrice));
    }

    @Test
    public void typesArrivingAfterTheUserLeftAreDropped() throws Exception {
        // Leaving, coming back and leaving again before the types answer arrives; the late answer
        // must not take the user off My sales.
        main.onBackPressed();
        main.findViewById(R.id.buttonNewSale).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        settle();
        assertTrue(shown() instanceof MySalesFragment);
    }
}
