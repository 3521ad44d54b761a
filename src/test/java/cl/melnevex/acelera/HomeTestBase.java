/*
 * Shared steps for the main screen, deck and search tests. openMain signs in user 7, fills the
 * test server's answers and opens MainActivity on a given car feed. list, feed and car build the
 * JSON that buscar-auto.php returns. The other helpers drag or tap the deck, read texts, and
 * collect the votes sent. Every step that can start a REST call ends in settle, which idles the
 * main looper until the shared OkHttp dispatcher has no calls running, so assertions see finished
 * callbacks.
 */
package cl.melnevex.acelera;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.helpers.RetrofitClient;
import cl.melnevex.swipedeck.SwipeDeck;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the main screen, deck and search tests: the signed-in main screen opened on a
 * home feed, car lists as the server sends them, drags and taps on the deck, the votes sent.
 */
public abstract class HomeTestBase extends AppTestBase {

    /**
     * Kept so subclasses can pause, resume or recreate the same screen that openMain opened.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    /**
     * Signs in as user 7 and opens the main screen; buscar-auto.php answers feed. Brands sort to
     * Elige, Todas, Kia, Toyota and models to Elige, Todos, Morning, Rio in the spinners.
     */
    protected void openMain(String feed) throws Exception {
        // User 7 with token tok7 is what later assertions expect, such as the profile extra ID 7
        // and the X-Acelera-Token header.
        signIn(7, "Ana", "tok7");
        // putIfAbsent keeps an answer a test stored before calling openMain, such as custom
        // notification settings; the plain put calls below always overwrite.
        answers.putIfAbsent("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        answers.putIfAbsent("/chat_count.php", "{\"count\":0}");
        answers.put("/tipos.php", "{\"tipos\":[\"Auto\",\"Moto\"]}");
        answers.put("/marcas.php", "{\"marcas\":[\"Toyota\",\"Kia\"]}");
        answers.put("/modelos.php", "{\"modelos\":[\"Rio\",\"Morning\"]}");
        answers.put("/interes.php", "{\"exito\":true}");
        answers.put("/buscar-auto.php", feed);
        // setup runs create, start and resume, so the screen's opening requests go out here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The opening requests are answered before any activity the screen started is drained, so
        // each test's getNextStartedActivity sees only what its own steps start.
        settle();
        while (shadowOf(main).getNextStartedActivity() != null) continue;
    }

    /** A car list with no ads. */
    protected static String list(String... cars) {
        // For example, list(car(...)) gives
        // {"modelos":[...],"publicidades":[],"cantidadEntrePublicaciones":0}.
        return feed("", 0, cars);
    }

    /** A car list with ads (ad() joined by commas) and their spacing. */
    protected static String feed(String ads, int spacing, String... cars) {
        // The ads string is pasted in as it is, so it must already be a comma-joined list of JSON
        // objects, or empty.
        return "{\"modelos\":[" + String.join(",", cars) + "],\"publicidades\":[" + ads
                + "],\"cantidadEntrePublicaciones\":" + spacing + "}";
    }

    /** A car of owner "Beto OWNER" from 2015; each photo is "file:tipo", served by the test server. */
    protected static String car(int id, int owner, String brand, String model, int km, int price, String... photos) {
        List<String> fotos = new ArrayList<>();
        for (String photo : photos) {
            // Each photo needs one colon: "a.jpg:1" gives the URL BASE_URL + "a.jpg" with tipo
            // "1".
            String[] p = photo.split(":");
            fotos.add("{\"url\":\"" + ApiUtils.BASE_URL + p[0] + "\",\"tipo\":\"" + p[1] + "\"}");
        }
        // The owner's name is derived from the id, so owner 3 shows as "Beto 3".
        return "{\"idauto\":" + id + ",\"idusuario\":" + owner + ",\"usuario\":\"Beto " + owner
                + "\",\"perfil\":\"" + ApiUtils.BASE_URL + "p.png\",\"fotos\":[" + String.join(",", fotos)
                + "],\"kilometraje\":" + km + ",\"precio\":" + price + ",\"ano\":2015,\"comentarios\":\"ok\",\"modelo\":\""
                + model + "\",\"marca\":\"" + brand + "\",\"likecount\":0}";
    }

    protected SwipeDeck deck() {
        return (SwipeDeck) main.findViewById(R.id.swipe_deck);
    }

    /** The text of a view of the deck's top card. */
    protected String top(int id) {
        // The id must name a TextView inside the top card's view, or the cast fails.
        return ((TextView) deck().getTopCard().getCard().findViewById(id)).getText().toString();
    }

    /** The votes sent to interes.php, each as "idauto:tipo", oldest first. */
    protected List<String> votes() throws Exception {
        List<String> out = new ArrayList<>();
        for (RecordedRequest request : requestsTo("/interes.php")) {
            // Each vote reads as "idauto:tipo", for example "12:1" for car 12 voted with tipo 1.
            out.add(form(request).get("idauto") + ":" + form(request).get("tipo"));
        }
        return out;
    }

    protected Fragment shown() {
        // The fragment in container_main is the screen a tab or a back press has left showing.
        return main.getSupportFragmentManager().findFragmentById(R.id.container_main);
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Picks the item at position of a spinner as the user does. */
    protected void choose(int spinner, int position) throws Exception {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        // A selection can start a request, so settle lets it and its callbacks finish before the
        // test looks.
        settle();
    }

    /** The title of the dialog shown last, or null when it is not showing. */
    protected static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the last one was dismissed; the title
        // view is found by the AlertDialog layout's alertTitle id.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    protected void click(int id) throws Exception {
        // Settling after the click lets any request the click started finish before the caller
        // asserts.
        main.findViewById(id).performClick();
        settle();
    }

    /** Drags the top card from the deck's middle by dx and lets go. */
    protected static void drag(SwipeDeck deck, float dx) {
        int[] at = new int[2];
        deck.getLocationOnScreen(at);
        // Coordinates are on the screen: the deck's screen origin plus half its size.
        float x = at[0] + deck.getWidth() / 2f;
        float y = at[1] + deck.getHeight() / 2f;
        // Down, one move straight to x + dx at the same height, then up, at event times 0, 10 and
        // 20. Nothing settles here, so the caller must settle after the drag.
        deck.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Taps the deck at screen point x, y. */
    protected void tap(float x, float y) throws Exception {
        // Down and up at the same point with no move in between, so the deck reads it as a tap,
        // not a drag.
        deck().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        deck().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The middle of a view on the screen. */
    protected static float[] middle(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // For example, a 100 by 50 view whose screen origin is 10, 20 gives the point 60, 45.
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** Runs the main looper until no REST call is in flight and every callback has run. */
    protected static void settle() throws Exception {
        // The dispatcher of the OkHttp client behind the Retrofit client for BASE_URL; the cast
        // holds only when that client's call factory is an OkHttpClient.
        final okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) RetrofitClient.getClient(ApiUtils.BASE_URL).callFactory()).dispatcher();
        // Idling can run callbacks that start new calls, so the wait and idle pair repeats until a
        // pass ends with no call running.
        do {
            await(() -> calls.runningCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (calls.runningCallsCount() > 0);
    }
}
