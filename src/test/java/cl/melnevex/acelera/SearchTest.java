/*
 * Exercises search from three places on top of HomeTestBase: Home's floating quick-search panel,
 * SearchFragment's form, and MySearchesFragment's kept searches. Each test opens MainActivity with
 * a stubbed car list, moves spinners and RangeBars by index, and reads the form of the recorded
 * buscar-auto.php, buscar-anterior.php or eliminar-busqueda.php requests. The asserts fix how pin
 * indexes map to values: price pins 10, 31 and 32 send 5000000, 20000000 and 25000000, and km pins
 * 2 and 12 send 10000 and 60000. home builds HomeFragment directly to reach its feed, form-search
 * and kept-search loading, and fade lets the panel's animation finish.
 */
package cl.melnevex.acelera;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's quick search panel, the search form and the kept searches. */
public class SearchTest extends HomeTestBase {

    /**
     * Title of the no-match dialog, shared by the panel, the form and the kept searches.
     */
    private static final String UPS = "¡Ups! No hay coincidencias";
    /**
     * Two kept searches, id 31 with 2 results and id 32 with none; a row shows texto followed by
     * the result count.
     */
    private static final String KEPT = "{\"resultados\":[{\"idbusqueda\":31,\"texto\":\"Auto Kia\",\"resultados\":2},"
            + "{\"idbusqueda\":32,\"texto\":\"Auto Suzuki\",\"resultados\":0}]}";

    @Test
    public void quickSearchShowsTheMatchesAndClosesOrShowsTheNoMatchDialog() throws Exception {
        // Opening main already sends the feed's buscar-auto.php request, which is why the panel's
        // own search is read at get(1).
        openMain(list(car(1, 20, "Kia", "Rio", 1, 1)));
        click(R.id.button_search_floating);
        choose(R.id.spinnerBrand, 3);
        choose(R.id.spinnerModel, 2);
        // Pins 10 and 31 send the price bounds 5000000 and 20000000 checked below.
        price(R.id.rangePrice).setRangePinsByIndices(10, 31);
        fade();
        // An empty list is a no-match: the dialog shows and the panel stays open.
        answers.put("/buscar-auto.php", list());
        click(R.id.textApplyChanges);
        fade();
        Map<String, String> sent = form(requestsTo("/buscar-auto.php").get(1));
        assertEquals("Toyota Morning 5000000 20000000", sent.get("marca") + " " + sent.get("modelo") + " "
                + sent.get("precio0") + " " + sent.get("precio1"));
        assertEquals(UPS, dialogTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttons_options_floating).getVisibility());

        // With a match the list is replaced and the panel closes, which hides its floating
        // buttons.
        answers.put("/buscar-auto.php", list(car(9, 20, "Toyota", "Morning", 1, 1)));
        click(R.id.textApplyChanges);
        fade();
        // The top card's description joins brand, model and year.
        assertEquals("Toyota Morning 2015", top(R.id.textViewDescription));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.buttons_options_floating).getVisibility());
    }

    /** Opened from Home's panel the form starts from its choices; price pin 40 is the open top "+". */
    @Test
    public void advancedSearchStartsFromThePanelsChoices() throws Exception {
        openMain(list());
        click(R.id.button_search_floating);
        choose(R.id.spinnerBrand, 3);
        choose(R.id.spinnerModel, 2);
        // Pin 40 is the open top, shown with a trailing + in the form.
        price(R.id.rangePrice).setRangePinsByIndices(10, 40);
        click(R.id.textViewAdvanced);

        assertTrue(shown() instanceof SearchFragment);
        assertEquals("Auto Toyota Morning", selected(R.id.typeSelector) + " " + selected(R.id.brandSelector) + " "
                + selected(R.id.modelSelector));
        RangeBar price = price(R.id.rangeBar_Price);
        // The form takes the panel's pin indexes as they are.
        assertEquals("10-40", price.getLeftIndex() + "-" + price.getRightIndex());
        assertTrue(text(R.id.textView_range_Price).endsWith("+"));
        price.setRangePinsByIndices(10, 39);
        // Only the last pin, 40, shows the +; 39 is a plain bound.
        assertFalse(text(R.id.textView_range_Price).endsWith("+"));
        price.setRangePinsByIndices(10, 40);
        assertTrue(text(R.id.textView_range_Price).endsWith("+"));
    }

    /** Another brand than the panel's drops the panel's model, so the form asks for one. */
    @Test
    public void anotherBrandThanThePanelsAsksForAModel() throws Exception {
        openMain(list());
        click(R.id.button_search_floating);
        choose(R.id.spinnerBrand, 3);
        // Model index 3 on the panel arrives in the form as the second value asserted below.
        choose(R.id.spinnerModel, 3);
        click(R.id.textViewAdvanced);
        assertEquals("Toyota Rio", selected(R.id.brandSelector) + " " + selected(R.id.modelSelector));
        // Choosing another brand in the form drops the carried model and shows the model prompt.
        choose(R.id.brandSelector, 2);
        assertEquals("Kia Elige un modelo", selected(R.id.brandSelector) + " " + selected(R.id.modelSelector));
    }

    /** A type with no brands leaves the brand list empty: searching marks it and sends nothing. */
    @Test
    public void aTypeWithNoBrandsMarksTheBrandAndSendsNothing() throws Exception {
        openSearchForm();
        choose(R.id.typeSelector, 1);
        choose(R.id.brandSelector, 2);
        choose(R.id.modelSelector, 3);
        // Stubbed empty before the type change, so the brand list built for type 2 has no entries.
        answers.put("/marcas.php", "{\"marcas\":[]}");
        choose(R.id.typeSelector, 2);
        // Counting requests from here makes sure only a search started by the click below would
        // count.
        int before = requestsTo("/buscar-auto.php").size();
        click(R.id.button_search_bottom);
        // Only the brand border turns red, and the request count shows nothing was sent.
        assertRed(false, true, false);
        assertEquals(before, requestsTo("/buscar-auto.php").size());
    }

    /** Without the brand list (an error status) the panel searches every brand and model. */
    @Test
    public void withoutTheBrandListThePanelSearchesAllBrandsAndModels() throws Exception {
        openMain(list());
        // Without a stubbed answer the server replies with an error status, so the panel is built
        // without the brand list.
        answers.remove("/marcas.php");
        // Rebuilding Home as the feed makes the panel load its lists again after the stub was
        // removed.
        home(-1);
        click(R.id.button_search_floating);
        click(R.id.textApplyChanges);
        List<RecordedRequest> searches = requestsTo("/buscar-auto.php");
        // The last buscar-auto.php request is the panel's, which sends its catch-all labels as the
        // brand and model values.
        Map<String, String> sent = form(searches.get(searches.size() - 1));
        assertEquals("Todas las marcas Todos los modelos", sent.get("marca") + " " + sent.get("modelo"));
    }

    /** Home's form and kept searches: no car list shows no cars; no server stops every search's progress. */
    @Test
    public void homesSearchesWithoutACarListOrAServerStopTheirProgress() throws Exception {
        openMain(list());
        // An object without a car list makes both the form search and the kept search show the
        // no-cars text.
        answers.put("/buscar-auto.php", "{}");
        answers.put("/buscar-anterior.php", "{}");
        home(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewNoCars).getVisibility());
        home(31);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewNoCars).getVisibility());

        // With the server down every request fails; the feed, the panel and the kept search must
        // each hide the progress bar afterwards.
        server.shutdown();
        home(0);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBarHome).getVisibility());
        click(R.id.button_search_floating);
        click(R.id.textApplyChanges);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBarHome).getVisibility());
        home(31);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBarHome).getVisibility());
    }

    @Test
    public void theSearchFormMarksAMissingTypeBrandOrModelAndSendsNothing() throws Exception {
        openSearchForm();
        int before = requestsTo("/buscar-auto.php").size();
        click(R.id.button_search_bottom);
        // With nothing chosen all three borders are red; each choice clears its own border, and
        // only the third one lets a request go out.
        assertRed(true, true, true);
        choose(R.id.typeSelector, 1);
        click(R.id.button_search_bottom);
        assertRed(false, true, true);
        choose(R.id.brandSelector, 2);
        click(R.id.button_search_bottom);
        assertRed(false, false, true);
        assertEquals(before, requestsTo("/buscar-auto.php").size());

        choose(R.id.modelSelector, 3);
        click(R.id.button_search_bottom);
        assertRed(false, false, false);
        assertEquals(before + 1, requestsTo("/buscar-auto.php").size());
    }

    /** Matches: Home shows them, searching the very filters the form sent. None: the dialog. */
    @Test
    public void aFormSearchWithMatchesShowsThemOnHomeAndNoneTheDialog() throws Exception {
        openSearchForm();
        choose(R.id.typeSelector, 1);
        choose(R.id.brandSelector, 3);
        choose(R.id.modelSelector, 3);
        // Price pins 10 and 32 send 5000000 and 25000000; km pins 2 and 12 send 10000 and 60000.
        price(R.id.rangeBar_Price).setRangePinsByIndices(10, 32);
        price(R.id.rangeBar_Kms).setRangePinsByIndices(2, 12);
        answers.put("/buscar-auto.php", list());
        click(R.id.button_search_bottom);
        // No match keeps the form on screen under the dialog.
        assertEquals(UPS, dialogTitle());
        assertTrue(shown() instanceof SearchFragment);

        answers.put("/buscar-auto.php", list(car(9, 20, "Toyota", "Rio", 1, 1)));
        click(R.id.button_search_bottom);
        assertTrue(shown() instanceof HomeFragment);
        assertEquals("Toyota Rio 2015", top(R.id.textViewDescription));
        List<RecordedRequest> searches = requestsTo("/buscar-auto.php");
        // The second-to-last request is the form's; the last one is Home's own load, which must
        // send the very same form.
        Map<String, String> form = form(searches.get(searches.size() - 2));
        assertEquals("Auto Toyota Rio 5000000 25000000 10000 60000", form.get("tipo") + " " + form.get("marca") + " "
                + form.get("modelo") + " " + form.get("precio0") + " " + form.get("precio1") + " " + form.get("km0")
                + " " + form.get("km1"));
        // An unset region is left out of the form rather than sent empty.
        assertNull(form.get("region"));
        assertEquals(form, form(searches.get(searches.size() - 1)));
    }

    @Test
    public void aKeptSearchOpensItsResultsOnHomeOrTheDialogWhenItHasNone() throws Exception {
        answers.put("/obtener-busquedas.php", KEPT);
        answers.put("/buscar-anterior.php", list(car(9, 20, "Kia", "Rio", 1, 1)));
        openMain(list());
        click(R.id.menu_search);
        ListView rows = (ListView) main.findViewById(R.id.listViewSearches);
        assertEquals("Auto Kia 2 resultados", row(rows, 0));

        // Row 1 is the kept search with no results; it shows the dialog and stays on the list.
        rows.performItemClick(null, 1, 1);
        settle();
        assertEquals(UPS, dialogTitle());
        assertTrue(shown() instanceof MySearchesFragment);

        rows.performItemClick(null, 0, 0);
        settle();
        assertTrue(shown() instanceof HomeFragment);
        // The first buscar-anterior.php request is for search 31, so row 1's zero count led to the
        // dialog without a request.
        assertEquals("31", form(requestsTo("/buscar-anterior.php").get(0)).get("idbusqueda"));
        assertEquals("Kia Rio 2015", top(R.id.textViewDescription));
    }

    /** A long press deletes a kept search only once confirmed; the button opens the search form. */
    @Test
    public void aKeptSearchIsDeletedAfterConfirmingAndTheButtonOpensTheForm() throws Exception {
        answers.put("/obtener-busquedas.php", KEPT);
        answers.put("/eliminar-busqueda.php", "{\"exito\":true}");
        openMain(list());
        click(R.id.menu_search);
        ListView rows = (ListView) main.findViewById(R.id.listViewSearches);

        // Cancelling the confirmation sends no delete request.
        longPress(rows, 0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, requestsTo("/eliminar-busqueda.php").size());
        longPress(rows, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("31", form(requestsTo("/eliminar-busqueda.php").get(0)).get("idbusqueda"));
        // After the delete the row is gone from the list, leaving the search with id 32.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Auto Suzuki 0 resultados", row(rows, 0));

        click(R.id.buttonNewSearch);
        assertTrue(shown() instanceof SearchFragment);
    }

    /**
     * Reaches the form through the kept-searches tab and its new-search button.
     */
    private void openSearchForm() throws Exception {
        openMain(list());
        click(R.id.menu_search);
        click(R.id.buttonNewSearch);
    }

    /** Shows a new Home for idbusqueda: -1 the feed, 0 a form search with no filters, else a kept search. */
    private void home(int idbusqueda) throws Exception {
        Bundle args = new Bundle();
        args.putInt("idbusqueda", idbusqueda);
        args.putString("PARAM1", "7");
        args.putString("PARAM5", "0");
        args.putString("PARAM6", "65000000");
        HomeFragment home = new HomeFragment();
        home.setArguments(args);
        // commit is queued, so settle runs the looper until the transaction and Home's requests
        // have finished.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container_main, home).commit();
        settle();
    }

    private static String row(ListView rows, int position) {
        // A null convertView makes the adapter build a fresh row to read the texts from.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.textViewSearch)).getText() + " " + ((TextView) row.findViewById(R.id.textViewResults)).getText();
    }

    private void longPress(ListView rows, int position, int button) throws Exception {
        // The long-click listener is called directly, with no row view.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, position);
        assertEquals("Borrar", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** Which of type, brand and model wear the red border. */
    private void assertRed(boolean type, boolean brand, boolean model) {
        assertEquals(type + " " + brand + " " + model, red(R.id.typeSelector) + " " + red(R.id.brandSelector) + " " + red(R.id.modelSelector));
    }

    private boolean red(int spinner) {
        // The border is recognised by the resource id the background drawable was created from, as
        // recorded by Robolectric's shadow.
        return shadowOf(main.findViewById(spinner).getBackground()).getCreatedFromResId() == R.drawable.border_search_field_red;
    }

    private String selected(int spinner) {
        // valueOf turns a missing selection into "null" instead of throwing.
        return String.valueOf(((Spinner) main.findViewById(spinner)).getSelectedItem());
    }

    private RangeBar price(int id) {
        return (RangeBar) main.findViewById(id);
    }

    /** Lets the panel's 500 ms fade run. */
    private static void fade() {
        // Advancing the main looper's clock by one second, twice the fade time, lets the delayed
        // fade steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
