/*
 * Checks two Firebase services. FirebaseNotification turns data messages into notices picked by
 * the tipo field: 1 is search results, 2 is chat and anything else is a plain notice.
 * FirebaseAcelera sends a refreshed push token to the server or keeps it. deliver clears the
 * notification manager first and drops group summaries, so each call returns only the visible
 * notices of that one message. Where a notice leads is read from the intent saved in its content
 * PendingIntent. The token tests sign in through AppTestBase and read the recorded token.php form.
 */
package cl.melnevex.acelera;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cl.melnevex.acelera.chat.ChattingActivity;
import cl.melnevex.acelera.helpers.FirebaseAcelera;
import cl.melnevex.acelera.helpers.FirebaseNotification;
import cl.melnevex.acelera.models.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notices posted by FirebaseNotification and push tokens sent by FirebaseAcelera. */
public class PushTest extends AppTestBase {

    /**
     * Set before every test in setUp; deliver and the shadow lookups both go through it.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        notifications = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
    }

    /**
     * Keys and values alternate; an odd count throws at pairs[i + 1] on the last key.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put(pairs[i], pairs[i + 1]);
        return out;
    }

    /** Delivers a message and returns the notices it posted, group summaries left out. */
    private List<Notification> deliver(RemoteMessage message) {
        // Clearing first keeps notices from earlier deliveries in the same test out of the count.
        notifications.cancelAll();
        // A new service instance is set up for every message.
        Robolectric.setupService(FirebaseNotification.class).onMessageReceived(message);
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // Group summaries are recognised by their flag bit and left out, so a single message
            // counts as one notice.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) out.add(n);
        }
        return out;
    }

    private static Intent opens(Notification n) {
        // The saved intent is the one the PendingIntent was built from, so tests can check its
        // target and extras without firing it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void searchNoticeOpensMainOnThatSearch() throws Exception {
        signIn(5, "Ana", "tok5");
        // These answers cover MainActivity's start and the kept search it runs when opened from
        // the notice.
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        answers.put("/marcas.php", "{\"marcas\":[]}");
        answers.put("/chat_count.php", "{\"count\":0}");
        answers.put("/buscar-auto.php", "{\"modelos\":[],\"publicidades\":[]}");
        answers.put("/buscar-anterior.php", "{\"modelos\":[],\"publicidades\":[]}");

        List<Notification> posted = deliver(new RemoteMessage(data("tipo", "1", "idbusqueda", "3"), "Acelera", "Autos nuevos "));
        assertEquals(1, posted.size());
        // The title is set by the app for search notices; it is not the message's own title.
        assertEquals("Nuevos resultados", posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        // Opening MainActivity with the notice's intent must lead to a buscar-anterior.php request
        // for search 3.
        Robolectric.buildActivity(MainActivity.class, opens(posted.get(0))).setup();
        await(() -> !requestsTo("/buscar-anterior.php").isEmpty());
        assertEquals("3", form(requestsTo("/buscar-anterior.php").get(0)).get("idbusqueda"));
    }

    /** Keeps the sound each notice is built with (from Android O on the built one carries none). */
    @Implements(Notification.Builder.class)
    public static class ShadowSoundBuilder {
        /**
         * Static so every builder records into one list; tests clear it before use, and it fills
         * only in tests that list this shadow in their Config.
         */
        static final List<Uri> sounds = new ArrayList<>();
        /**
         * The shadowed builder itself, returned from setSound so chained builder calls keep
         * working.
         */
        @RealObject
        private Notification.Builder real;

        @Implementation
        protected Notification.Builder setSound(Uri sound, AudioAttributes attributes) {
            // A null sound is recorded too, which is how a notice without sound is seen.
            sounds.add(sound);
            return real;
        }
    }

    /** The sound the search notice is built with under these two settings. */
    private Uri searchSound(boolean results, boolean chat) {
        // commit writes at once, so the service reads the new settings when the message arrives.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("sound_result", results).putBoolean("sound_chat", chat).commit();
        ShadowSoundBuilder.sounds.clear();
        deliver(new RemoteMessage(data("tipo", "1", "idbusqueda", "3"), "Acelera", "Autos nuevos"));
        // The first sound set on a builder; this needs setSound to have been called at least once,
        // even with null.
        return ShadowSoundBuilder.sounds.get(0);
    }

    @Test
    @Config(shadows = ShadowSoundBuilder.class)
    public void searchNoticeSoundFollowsTheResultsSetting() {
        // Search notices follow sound_result only: off gives no sound even with sound_chat on, and
        // on gives a sound even with sound_chat off.
        assertNull(searchSound(false, true));
        assertNotNull(searchSound(true, false));
    }

    @Test
    public void chatNoticeOpensTheRoom() {
        List<Notification> posted = deliver(new RemoteMessage(
                data("tipo", "2", "idauto", "12", "idusuario", "7", "nombre", "Pepe"), "Pepe", "Hola"));
        assertEquals(1, posted.size());
        assertEquals("Chat", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hola", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent room = opens(posted.get(0));
        assertEquals(ChattingActivity.class.getName(), room.getComponent().getClassName());
        // ROOM joins idauto and idusuario with a dash: 12 and 7 give 12-7.
        assertEquals("12-7", room.getStringExtra("ROOM"));
        // NICK comes from the nombre field.
        assertEquals("Pepe", room.getStringExtra("NICK"));
    }

    @Test
    public void otherNoticesArePlainAndIncompleteOnesPostNothing() {
        // An unknown tipo still posts a notice; it shows the message body and opens MainActivity.
        List<Notification> plain = deliver(new RemoteMessage(data("tipo", "9"), "Acelera", "Aviso general"));
        assertEquals(1, plain.size());
        assertEquals("Aviso general", plain.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opens(plain.get(0)).getComponent().getClassName());

        // A notice is dropped when its own fields are missing: a search without idbusqueda, a
        // message without title and body, or a chat without idusuario.
        assertTrue(deliver(new RemoteMessage(data("tipo", "1"), "Acelera", "Autos nuevos")).isEmpty());
        assertTrue(deliver(new RemoteMessage(data("tipo", "1", "idbusqueda", "3"))).isEmpty());
        assertTrue(deliver(new RemoteMessage(data("tipo", "9"))).isEmpty());
        assertTrue(deliver(new RemoteMessage(data("tipo", "2", "idauto", "12", "nombre", "Pepe"), "Pepe", "Hola")).isEmpty());
    }

    @Test
    public void refreshedTokenIsSentForSignedInUserAndKeptOtherwise() throws Exception {
        // Loads the user state with nobody signed in, so the refresh below has no user to send the
        // token for.
        UserInfo.getInstance().loadData(context);
        FirebaseInstanceId.getInstance().setToken("push-1");
        Robolectric.setupService(FirebaseAcelera.class).onTokenRefresh();
        // Signed out, the token is only kept in the default preferences.
        assertEquals("push-1", PreferenceManager.getDefaultSharedPreferences(context).getString("TOKEN_NOTIFICATION_PUSH", null));

        signIn(5, "Ana", "tok5");
        FirebaseInstanceId.getInstance().setToken("push-2");
        Robolectric.setupService(FirebaseAcelera.class).onTokenRefresh();
        // The upload is asynchronous, hence the wait for the request.
        await(() -> !requestsTo("/token.php").isEmpty());
        // One request only: push-1, refreshed while signed out, is not sent along with push-2.
        assertEquals(1, requestsTo("/token.php").size());
        Map<String, String> sent = form(requestsTo("/token.php").get(0));
        assertEquals("push-2", sent.get("token"));
        assertEquals("5", sent.get("idusuario"));
        assertEquals("android", sent.get("tipo"));
        // The token request carries the signed-in user's session token in the same header as other
        // calls.
        assertEquals("tok5", requestsTo("/token.php").get(0).getHeader("X-Acelera-Token"));
    }

    @Test
    public void refreshedTokenIsSentForSignedInUserWithNoTokenKept() throws Exception {
        // Signed in with no kept token, the refresh still sends the new token.
        signIn(5, "Ana", "tok5");
        FirebaseInstanceId.getInstance().setToken("push-3");
        Robolectric.setupService(FirebaseAcelera.class).onTokenRefresh();
        await(() -> !requestsTo("/token.php").isEmpty());
        assertEquals("push-3", form(requestsTo("/token.php").get(0)).get("token"));
    }
}
