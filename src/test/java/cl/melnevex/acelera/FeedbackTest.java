/*
 * Tests the feedback form reached from the settings tab of MainActivity. openFeedback signs in,
 * answers the calls the main screen makes at start and opens the form. fillAndSend taps the toggle
 * options by child index and sets stars and comments, and shownForm reads the form back so tests
 * can tell whether it was cleared. A send needs both options and at least one star; success clears
 * the form, while every kind of failure keeps it.
 */
package cl.melnevex.acelera;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cl.melnevex.acelera.chat.ChatDBManager;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.helpers.RetrofitClient;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback form, opened from the settings tab. */
public class FeedbackTest extends AppTestBase {

    private MainActivity main;

    /** Signs in as the splash does, opens the main screen, the settings tab and the feedback form. */
    private void openFeedback() throws Exception {
        signIn(7, "Ana", "tok7");
        // The chat database is set up before MainActivity is built.
        ChatDBManager.getInstance().init(context);
        answers.put("/chat_count.php", "{\"count\":0}");
        answers.put("/marcas.php", "{\"marcas\":[]}");
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seeing the notification preferences request shows the main screen's start-up calls are
        // under way before any tab is tapped.
        await(() -> !requestsTo("/pref-notificaciones.php").isEmpty());
        main.findViewById(R.id.menu_settings).performClick();
        // Idling the main looper applies the tab switch before the feedback button is looked up.
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.buttonFeedback).performClick();
        shadowOf(main.getMainLooper()).idle();
    }

    /** Chooses the given options (-1: none) and stars, writes the comments and presses Enviar. */
    private void fillAndSend(int fulfilled, int userType, float stars, String comments) {
        // -1 leaves a toggle untouched; otherwise its child at that index is clicked, and the
        // value sent equals that index, as the first test shows.
        if (fulfilled >= 0) ((ViewGroup) main.findViewById(R.id.mstb_multi_fulfilled)).getChildAt(fulfilled).performClick();
        if (userType >= 0) ((ViewGroup) main.findViewById(R.id.mstb_multi_user)).getChildAt(userType).performClick();
        ((RatingBar) main.findViewById(R.id.ratingbar)).setRating(stars);
        ((EditText) main.findViewById(R.id.editTextComments)).setText(comments);
        main.findViewById(R.id.buttonSendFeedback).performClick();
    }

    /** The form as "fulfilled,userType,stars,comments". */
    private String shownForm() {
        // A toggle with nothing chosen reads -1, so a cleared form gives "-1,-1,0.0,".
        return ((MultiStateToggleButton) main.findViewById(R.id.mstb_multi_fulfilled)).getValue() + ","
                + ((MultiStateToggleButton) main.findViewById(R.id.mstb_multi_user)).getValue() + ","
                + ((RatingBar) main.findViewById(R.id.ratingbar)).getRating() + ","
                + ((EditText) main.findViewById(R.id.editTextComments)).getText();
    }

    @Test
    public void sendsRatingChoicesAndCommentsThenClearsTheForm() throws Exception {
        answers.put("/enviar-feedback.php", "{\"exito\":true}");
        openFeedback();
        fillAndSend(1, 0, 4f, "Me faltan filtros");
        await(() -> "Datos enviados. Gracias...".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, String> sent = form(requestsTo("/enviar-feedback.php").get(0));
        assertEquals("7", sent.get("idusuario"));
        // Four stars are sent as the integer 4.
        assertEquals("4", sent.get("puntaje"));
        assertEquals("1", sent.get("logro_completar"));
        assertEquals("0", sent.get("tipo_usuario"));
        assertEquals("Me faltan filtros", sent.get("comentarios"));
        // The stored token goes in the X-Acelera-Token header.
        assertEquals("tok7", requestsTo("/enviar-feedback.php").get(0).getHeader("X-Acelera-Token"));
        assertEquals("-1,-1,0.0,", shownForm());
    }

    @Test
    public void aMissingChoiceOrNoStarsSendsNothing() throws Exception {
        openFeedback();
        // Each case leaves out one requirement: the fulfilled option, the user type, or the stars.
        Object[][] cases = {{-1, 0, 3f}, {1, -1, 3f}, {1, 0, 0f}};
        for (Object[] c : cases) {
            ShadowToast.reset();
            ((MultiStateToggleButton) main.findViewById(R.id.mstb_multi_fulfilled)).setValue(-1);
            ((MultiStateToggleButton) main.findViewById(R.id.mstb_multi_user)).setValue(-1);
            fillAndSend((Integer) c[0], (Integer) c[1], (Float) c[2], "");
            shadowOf(main.getMainLooper()).idle();
            assertEquals("Por favor llena las opciones", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(requestsTo("/enviar-feedback.php").isEmpty());
    }

    @Test
    public void aServerFailureKeepsTheForm() throws Exception {
        openFeedback();
        // null leaves the path unanswered, so a 404; then a refusal; then no server at all, last
        // because nothing restarts it.
        String[] answersOfServer = {null, "{\"exito\":false}", "down"};
        for (String answer : answersOfServer) {
            ShadowToast.reset();
            answers.remove("/enviar-feedback.php");
            if ("down".equals(answer)) server.shutdown();
            else if (answer != null) answers.put("/enviar-feedback.php", answer);
            fillAndSend(0, 1, 2f, "Bien");
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            // The answer is the assertion message, naming which case failed.
            assertEquals(answer, "Ocurrió un error. Inténtalo más tarde.", ShadowToast.getTextOfLatestToast());
            assertEquals(answer, "0,1,2.0,Bien", shownForm());
        }
    }

    @Test
    public void leavingTheFormBeforeTheAnswerIsNoCrash() throws Exception {
        answers.put("/enviar-feedback.php", "{\"exito\":true}");
        openFeedback();
        fillAndSend(1, 0, 4f, "");
        main.onBackPressed();
        // The client's OkHttp dispatcher tells when the call has finished on its thread.
        Dispatcher calls = ((OkHttpClient) RetrofitClient.getClient(ApiUtils.BASE_URL).callFactory()).dispatcher();
        // The request received and no running calls mean the answer is back, so the idle that
        // follows delivers it after the form is gone.
        await(() -> requestsTo("/enviar-feedback.php").size() == 1 && calls.runningCallsCount() == 0);
        shadowOf(main.getMainLooper()).idle();
        // Still on the settings screen, with no crash.
        assertTrue(main.findViewById(R.id.buttonLogout).isShown());
    }
}
