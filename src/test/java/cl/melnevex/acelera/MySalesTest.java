/*
 * Tests the sales tab that SalesTestBase opens on two cars from obtener-vendedor.php. Tapping a
 * row fetches and shows that car. A long press asks for confirmation, and a delete the server
 * accepts shows a success dialog whose OK leads to FeedBackDeleteActivity. The feedback form posts
 * a rating, a reason and comments. Other tests cover a cancelled or refused delete, and answers
 * that arrive after the user has left.
 */
package cl.melnevex.acelera;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My sales: the list, the car view a tap opens, deleting with a long press and the feedback after it. */
public class MySalesTest extends SalesTestBase {

    /**
     * Read again after any back navigation, since the fragment showing may then be another
     * instance.
     */
    private ListView list;

    @Before
    public void openList() throws Exception {
        // Two rows: car 31 at 4500000 and car 32 at 2990000, both with an empty image.
        answers.put("/obtener-vendedor.php", "{\"resultados\":[{\"idauto\":31,\"imagen\":\"\",\"modelo\":\"Toyota Corolla 2015\",\"precio\":4500000},"
                + "{\"idauto\":32,\"imagen\":\"\",\"modelo\":\"Kia Rio 2010\",\"precio\":2990000}]}");
        openSales();
        list = ((MySalesFragment) shown()).listView;
    }

    private String text(TextView view) {
        return view.getText().toString();
    }

    private void delete(int position, boolean confirm) throws Exception {
        // The listener is called directly, with the row position standing in as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        // confirm picks the dialog's positive button; otherwise the negative one.
        dialogButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        settle();
    }

    /** Deletes the second car and opens the feedback form the success dialog's OK starts. */
    private FeedBackDeleteActivity deleteSecondCar() throws Exception {
        answers.put("/eliminar-auto.php", "{\"exito\":true}");
        delete(1, true);
        // The second positive press is the success dialog's OK, which starts the feedback
        // activity.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        return Robolectric.buildActivity(FeedBackDeleteActivity.class, startedActivity(FeedBackDeleteActivity.class)).setup().get();
    }

    @Test
    public void listsCarsTapShowsTheCarAndLongPressDeletesThenSendsFeedback() throws Exception {
        answers.put("/obtener-auto.php", "{\"idauto\":31,\"modelo\":\"Corolla\",\"kilometraje\":123456,\"precio\":4500000,"
                + "\"descripcion\":\"Único dueño\",\"plan\":1,\"galeria\":[]}");
        answers.put("/enviar-feedback-eliminar.php", "{\"exito\":true}");
        assertEquals(2, list.getChildCount());
        assertEquals("Toyota Corolla 2015", text(list.getChildAt(0).findViewById(R.id.textViewModel)));
        // Prices use dots to group thousands: 4500000 shows as "$4.500.000".
        assertEquals("$4.500.000", text(list.getChildAt(0).findViewById(R.id.textViewPrice)));
        assertEquals("Kia Rio 2010", text(list.getChildAt(1).findViewById(R.id.textViewModel)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        assertEquals("31", form(requestsTo("/obtener-auto.php").get(0)).get("idauto"));
        assertEquals("Corolla", text(main.findViewById(R.id.textViewDescription)));
        // The kilometres are grouped the same way, with the price after a bullet: 123456 becomes
        // "123.456 kms".
        assertEquals("123.456 kms • $4.500.000", text(main.findViewById(R.id.textViewDescription2)));
        assertEquals("Único dueño", text(main.findViewById(R.id.textViewDescription3)));
        main.onBackPressed();
        settle();
        // After Back, the sales list is shown again, so its ListView is fetched anew.
        list = ((MySalesFragment) shown()).listView;

        FeedBackDeleteActivity feedback = deleteSecondCar();
        assertEquals("32", form(requestsTo("/eliminar-auto.php").get(0)).get("idauto"));
        // The deleted row is gone from the adapter, leaving one.
        assertEquals(1, list.getAdapter().getCount());
        feedback.ratingBar.setRating(4);
        // The third reason option is sent as razon "2".
        feedback.reason.getChildAt(2).performClick();
        feedback.comments.setText("Lo vendí por otro lado");
        feedback.sendFeedback.performClick();
        settle();
        Map<String, String> sent = form(requestsTo("/enviar-feedback-eliminar.php").get(0));
        assertEquals("7", sent.get("idusuario"));
        assertEquals("4", sent.get("puntaje"));
        assertEquals("2", sent.get("razon"));
        assertEquals("Lo vendí por otro lado", sent.get("comentarios"));
        assertEquals("Datos enviados. Gracias...", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void cancelSendsNothingAndARefusedDeleteKeepsTheRow() throws Exception {
        answers.put("/eliminar-auto.php", "{\"exito\":false}");
        // Cancelling sends no request at all.
        delete(0, false);
        assertTrue(requestsTo("/eliminar-auto.php").isEmpty());
        delete(0, true);
        assertEquals(1, requestsTo("/eliminar-auto.php").size());
        // With exito false, both rows stay.
        assertEquals(2, list.getAdapter().getCount());
        // A refused delete leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void answersArrivingAfterTheUserLeftAreDropped() throws Exception {
        answers.put("/obtener-auto.php", "{\"idauto\":31,\"modelo\":\"Corolla\",\"kilometraje\":1,\"precio\":1,\"galeria\":[]}");
        answers.put("/eliminar-auto.php", "{\"exito\":true}");
        // The delete is confirmed and a row is tapped without settling, so both requests are still
        // unanswered when the user backs out twice.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Makes the car view transaction run at once, so the first Back leaves it and the second
        // leaves the sales screen.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.onBackPressed();
        // Answers arrive only now, after the user has left; the test passes if their callbacks do
        // nothing harmful and the delete went out once.
        settle();
        assertEquals(1, requestsTo("/eliminar-auto.php").size());
    }

    @Test
    public void feedbackStaysOpenOnAnHttpErrorAndClosesOnARefusal() throws Exception {
        FeedBackDeleteActivity feedback = deleteSecondCar();
        // There is no answer for the feedback request, so the server replies 404. The toast
        // carries the status and its message, and the form stays open.
        feedback.sendFeedback.performClick();
        settle();
        assertEquals("Ocurrió un error en el envío. 404: Client Error", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        // With no reason chosen, razon is sent as "-1".
        assertEquals("-1", form(requestsTo("/enviar-feedback-eliminar.php").get(0)).get("razon"));

        answers.put("/enviar-feedback-eliminar.php", "{\"exito\":false}");
        feedback.sendFeedback.performClick();
        settle();
        assertEquals("Ocurrió un error en el envío", ShadowToast.getTextOfLatestToast());
        // A refusal still closes the form, after a plain error toast.
        assertTrue(feedback.isFinishing());
    }
}
