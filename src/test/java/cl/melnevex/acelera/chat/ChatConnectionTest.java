/*
 * Checks, against the fake socket.io and REST servers of ChatTestBase, how the chat connection
 * behaves over a user's session. MainActivity connects the user and asks for messages newer than
 * the stored receive time. Incoming messages are stored once each and counted on the badge. A
 * sign-out followed by a new sign-in asks for the whole history. A second start while connecting
 * keeps one connection, and an own message inserted locally does not count as unread.
 */
package cl.melnevex.acelera.chat;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;

import cl.melnevex.acelera.LoginActivity;
import cl.melnevex.acelera.MainActivity;
import cl.melnevex.acelera.R;
import cl.melnevex.acelera.models.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: the chat connection MainActivity starts, the fetch of newer messages, their storage and the badge. */
public class ChatConnectionTest extends ChatTestBase {

    @Test
    public void mainConnectsFetchesNewerMessagesStoresEachOnceAndCountsThemOnTheBadge() throws Exception {
        signIn(1, "Ana", "tok-ana");
        UserInfo.getInstance().setChatCount(0);
        // Stored in milliseconds; the first obtenerMensajesAntiguos is expected to carry it in
        // whole seconds, truncated, so 90500 becomes 90.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_CHAT_RECEIVED_TIME", 90500).commit();
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        // The count the server gives is 0, so the badge can only show the messages sent below.
        answers.put("/chat_count.php", "{\"count\":0}");
        answers.put("/marcas.php", "{\"marcas\":[]}");
        // With connectUser acked true, the test expects the app to go on and request old messages,
        // and it waits on that request below.
        acks.put("connectUser", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = (TextView) main.findViewById(R.id.textViewChat);

        await(() -> !emitted("obtenerMensajesAntiguos").isEmpty());
        assertEquals("[\"connectUser\",\"Ana\",\"tok-ana\"]", emitted("connectUser").get(0).toString());
        assertEquals(90, emitted("obtenerMensajesAntiguos").get(0).getLong(1));

        // Two unseen messages in two rooms, 3-2 and 3-6, so the badge is expected to read 2.
        send("newChatMessage", "Beto", "Hola", "2024-03-04 21:15:00", 0, "3-2", 2);
        send("newChatMessage", "Carla", "¿Precio?", "2024-03-04 21:20:00", 0, "3-6", 6);
        await(() -> badge.getText().toString().equals("2"));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Receiving messages must move the stored receive time up to about now; the one-minute
        // margin allows for the waits.
        await(() -> PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_CHAT_RECEIVED_TIME", 0) > System.currentTimeMillis() - 60000);

        // The first of these repeats Beto's earlier message exactly (same room, text and time) and
        // must not be stored again, so the total is 3: Hola, ¿Precio? and ¿Sigue?.
        send("newChatMessage", "Beto", "Hola", "2024-03-04 21:15:00", 0, "3-2", 2);
        send("newChatMessage", "Beto", "¿Sigue?", "2024-03-04 21:30:00", 0, "3-2", 2);
        ChatDBManager db = ChatDBManager.getInstance();
        // Events arrive in order, so once the last one is stored the duplicate ahead of it has
        // been handled too.
        await(() -> db.existMessage("3-2", "¿Sigue?", "2024-03-04 21:30:00"));
        assertEquals(3, db.getAllCount());
        // The last message reads as the sender's name, a colon and two spaces, then the text.
        assertEquals("Beto:  ¿Sigue?", db.lastMessage("3-2"));
        // Carla's room stays unread because nothing here opens it.
        assertTrue(db.hasUnread("3-6"));
    }

    @Test
    public void afterSignOutAndSignInTheWholeHistoryIsFetched() throws Exception {
        signIn(1, "Ana", "tok-ana");
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        answers.put("/chat_count.php", "{\"count\":0}");
        answers.put("/marcas.php", "{\"marcas\":[]}");
        // These answers let the sign-out and the manual sign-in below succeed, the sign-in giving
        // a new token.
        answers.put("/logout.php", "{\"exito\":true}");
        answers.put("/login-manual.php", "{\"exito\":true,\"idusuario\":\"1\",\"nombre\":\"Ana\",\"apellido\":\"Rojas\",\"token\":\"tok-ana2\"}");
        acks.put("connectUser", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !emitted("obtenerMensajesAntiguos").isEmpty());
        main.findViewById(R.id.menu_settings).performClick();
        // The test waits for the logout button to appear after opening settings before it taps it.
        await(() -> main.findViewById(R.id.buttonLogout) != null);
        main.findViewById(R.id.buttonLogout).performClick();
        // The stored token being gone marks the sign-out as finished.
        await(() -> !PreferenceManager.getDefaultSharedPreferences(context).contains("TOKEN"));
        // Count of requests so far; the one at this index is the first made after signing in
        // again.
        int signedOut = emitted("obtenerMensajesAntiguos").size();

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("ana@x.cl");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("clave1");
        login.findViewById(R.id.buttonLogin).performClick();
        await(() -> login.isFinishing());
        // A fresh MainActivity, as after a sign-in, starts the connection again.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> emitted("obtenerMensajesAntiguos").size() > signedOut);
        // 0 asks for the whole history, so the stored receive time must not survive the sign-out.
        assertEquals(0, emitted("obtenerMensajesAntiguos").get(signedOut).getLong(1));
    }

    @Test
    public void startedAgainBeforeItConnectsTheChatKeepsOneConnection() throws Exception {
        signIn(1, "Ana", "tok-ana");
        acks.put("connectUser", true);
        // A closed latch holds the fake server's handshake, so both init calls below happen before
        // any connection is open.
        handshakes = new CountDownLatch(1);
        // As MainActivity does when it starts again while its first connection is still being made.
        ChatConnection.getInstance().init(context);
        ChatConnection.getInstance().init(context);
        handshakes.countDown();
        await(() -> !emitted("obtenerMensajesAntiguos").isEmpty());
        // Gives a second connection, had one been started, time to emit its own connectUser.
        Thread.sleep(1000);
        assertEquals(1, emitted("connectUser").size());
    }

    @Test
    public void ownMessageInsertedLocallyIsNotUnread() {
        signIn(1, "Ana", "tok-ana");
        ChatDBManager db = ChatDBManager.getInstance();
        // A local message from the signed-in user (id 1, Ana) must become the room's last message
        // without marking the room unread.
        db.insert(new ChatEntry(ChatEntry.MSG_LOCAL, null, "Hola", new java.util.Date(), null, "3-2", "Ana", 1));
        assertEquals("Ana:  Hola", db.lastMessage("3-2"));
        assertFalse(db.hasUnread("3-2"));
    }
}
