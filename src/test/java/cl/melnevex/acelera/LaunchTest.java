/*
 * Checks where the app goes as it opens. SplashActivity sends the user to login, the slideshow or
 * MainActivity depending on the stored user, and MainActivity forwards notification extras to a
 * chat or a past search. With no network, the splash opens a no-connection screen whose retry
 * button follows ChatConnection's onLine flag. A connectivity receiver flips that same flag and
 * reopens that screen when the network drops. Each test builds a fresh activity with Robolectric
 * and reads the intent that activity started next.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cl.melnevex.acelera.chat.ChatActivity;
import cl.melnevex.acelera.chat.ChatConnection;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.slideshow.SlideshowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch routing, the no-connection screen and its receiver, and the first-run slideshow. */
public class LaunchTest extends AppTestBase {

    /**
     * The system connectivity service, whose Robolectric shadow lets each test choose the active
     * network.
     */
    private ConnectivityManager connectivity;

    @Before
    public void fresh() {
        // Reloading the shared UserInfo singleton makes each test start from whatever the
        // preferences hold, not from an earlier test's user.
        UserInfo.getInstance().loadData(context);
        connectivity = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
    }

    private Intent launch(Intent intent) {
        // A null intent gives the splash a plain launch with no notification extras.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The splash routes by starting an activity, so the route is the next started intent, or
        // null when it started none.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** What the main screen asks for as it opens: settings, chat count, brands and empty car lists. */
    private void answerMainScreen() {
        // The answers MainActivity needs as it opens, so opening it in a test finds every request
        // answered.
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        answers.put("/marcas.php", "{\"marcas\":[]}");
        answers.put("/chat_count.php", "{\"count\":0}");
        answers.put("/buscar-auto.php", "{\"modelos\":[],\"publicidades\":[]}");
        answers.put("/buscar-anterior.php", "{\"modelos\":[],\"publicidades\":[]}");
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void routesByStoredUser() {
        // With nothing stored, the splash sends the user to login.
        assertEquals(LoginActivity.class.getName(), target(launch(null)));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("USER_ID", 5).putString("TOKEN", "tok").commit();
        // The same stored user reaches the slideshow on the first launch and MainActivity on the
        // next, so the splash keeps a record that the slideshow was shown.
        assertEquals(SlideshowActivity.class.getName(), target(launch(null)));
        assertEquals(MainActivity.class.getName(), target(launch(null)));
        // The splash also loads the stored id 5 into UserInfo.
        assertEquals(5, UserInfo.getInstance().getID());
    }

    @Test
    public void notificationExtrasReachMainActivity() throws Exception {
        signIn(5, "Ana", "tok");
        answerMainScreen();

        // tipo "2" marks a chat notice. The extras are strings here, and the chat intent must
        // carry idusuario 7 and idauto 12 as ints and the name as "nick".
        Intent chat = launch(new Intent().putExtra("tipo", "2").putExtra("idusuario", "7")
                .putExtra("idauto", "12").putExtra("nombre", "Pepe"));
        // The splash's outgoing intent is handed on to MainActivity, which proves the extras
        // survive the hop.
        Activity main = Robolectric.buildActivity(MainActivity.class, chat).setup().get();
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), target(room));
        assertEquals(7, room.getIntExtra("idusuario", -1));
        assertEquals(12, room.getIntExtra("idauto", -1));
        assertEquals("Pepe", room.getStringExtra("nick"));

        // tipo "1" marks a search notice, and MainActivity must ask buscar-anterior.php for
        // idbusqueda "3".
        Intent search = launch(new Intent().putExtra("tipo", "1").putExtra("idbusqueda", "3"));
        Robolectric.buildActivity(MainActivity.class, search).setup();
        // The request goes out asynchronously, so the test waits until it arrives before reading
        // it.
        await(() -> !requestsTo("/buscar-anterior.php").isEmpty());
        assertEquals("3", form(requestsTo("/buscar-anterior.php").get(0)).get("idbusqueda"));
    }

    @Test
    public void noNetworkOpensNoConnectionScreen() {
        // No active network at all counts as offline and clears ChatConnection's onLine flag.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(SplashNoConnectionActivity.class.getName(), target(launch(null)));
        assertEquals("Sin conexión", ShadowToast.getTextOfLatestToast());
        assertFalse(ChatConnection.getInstance().onLine);
    }

    @Test
    public void activeButDisconnectedNetworkCountsAsOffline() {
        // A network that exists but is in the DISCONNECTED state is treated the same as no
        // network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(SplashNoConnectionActivity.class.getName(), target(launch(null)));
    }

    @Test
    public void retryFollowsTheOnlineFlag() {
        Activity screen = Robolectric.buildActivity(SplashNoConnectionActivity.class).setup().get();
        TextView retry = (TextView) screen.findViewById(R.id.buttonRetry);

        // Retry reads only the flag, not the connectivity service: false keeps the user on this
        // screen with a toast.
        ChatConnection.getInstance().onLine = false;
        retry.performClick();
        assertEquals("No hay conexión a la red", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ChatConnection.getInstance().onLine = true;
        retry.performClick();
        // Online with no stored user, retry restarts the routing from SplashActivity.
        assertEquals(SplashActivity.class.getName(), target(shadowOf(screen).getNextStartedActivity()));

        signIn(5, "Ana", "tok");
        retry.performClick();
        // With a stored user, retry skips the splash and opens MainActivity.
        assertEquals(MainActivity.class.getName(), target(shadowOf(screen).getNextStartedActivity()));
    }

    /** Sends the connectivity broadcast to the app's receiver; returns the activity it started. */
    private Intent networkChanged(NetworkInfo network) {
        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast delivery runs on the main looper, so idling it makes the receiver run before
        // the next started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void receiverOpensNoConnectionWhenOnlineAppLosesNetwork() {
        // The default active network, kept so the test can restore it at the end.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ChatConnection.getInstance().onLine = true;
        Intent opened = networkChanged(null);
        assertEquals(SplashNoConnectionActivity.class.getName(), target(opened));
        // The screen is started from the application context, not an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(ChatConnection.getInstance().onLine);

        // A second loss while already offline starts nothing, so the screen is not stacked twice.
        assertNull(networkChanged(null));
        networkChanged(network);
        // A network coming back sets the flag again.
        assertTrue(ChatConnection.getInstance().onLine);
    }

    @Test
    public void slideshowStartOpensMain() {
        Activity slides = Robolectric.buildActivity(SlideshowActivity.class).setup().get();
        TextView next = (TextView) slides.findViewById(R.id.buttonNext);
        // Two presses reach the last slide, where Next is hidden and Start is offered.
        next.performClick();
        next.performClick();
        assertEquals(android.view.View.GONE, next.getVisibility());
        slides.findViewById(R.id.buttonStart).performClick();
        assertEquals(MainActivity.class.getName(), target(shadowOf(slides).getNextStartedActivity()));
        // The slideshow finishes, so Back from MainActivity does not return to it.
        assertTrue(slides.isFinishing());
    }
}
