/*
 * Starts MainActivity with the extras a chat notification carries and checks that it leads to
 * ChatActivity and then to ChattingActivity on the room those extras name, even while the chat
 * connection is held at its handshake. started walks through the activities the application has
 * started, dropping others, until one of the wanted class turns up.
 */
package cl.melnevex.acelera.chat;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import cl.melnevex.acelera.MainActivity;
import cl.melnevex.acelera.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: MainActivity started with a chat notice's extras opens that conversation (the notification
 * itself opening ChattingActivity on the room is PushTest's).
 */
public class ChatNoticeTest extends ChatTestBase {

    @Test
    public void mainActivityWithAChatNoticesExtrasOpensThatConversation() throws Exception {
        signIn(1, "Ana", "tok-ana");
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        answers.put("/chat_count.php", "{\"count\":0}");
        answers.put("/marcas.php", "{\"marcas\":[]}");
        acks.put("connectUser", true);
        replies.put("obtenerPiezas", new Object[]{"userList", new JSONArray(ChatListsTest.ROOMS)});
        replies.put("obtenerIntereses", new Object[]{"interesesSinChat", new JSONArray()});
        // tipo 2 with idauto 3 and idusuario 2 is expected to become room 3-2: the car, then the
        // other user's id.
        Intent notice = new Intent(context, MainActivity.class)
                .putExtra("tipo", 2).putExtra("idusuario", 2).putExtra("idauto", 3).putExtra("nick", "Beto Comprador");
        // The chat screen comes up while the connection MainActivity started is still being made.
        handshakes = new CountDownLatch(1);
        Robolectric.buildActivity(MainActivity.class, notice).setup();
        // ChatActivity is built from the intent MainActivity started for it, so it gets the same
        // extras.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, started(ChatActivity.class)).setup().get();
        // The connection opens only now, after both screens are up.
        handshakes.countDown();

        Intent room = started(ChattingActivity.class);
        assertEquals("3-2", room.getStringExtra("ROOM"));
        assertEquals("Beto Comprador", room.getStringExtra("NICK"));
        ListView sellers = (ListView) chat.findViewById(R.id.list_view_sellers_chat);
        // The sellers list still fills once connected, since ROOMS holds one vendedor room,
        // Dani's.
        await(() -> ChatListsTest.rows(sellers).size() == 1);
    }

    /** The next activity of that class the app started, skipping others (such as permission requests). */
    Intent started(Class<?> type) throws Exception {
        // A one-slot array lets the lambda hand the match out.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each call takes an intent off the queue, so non-matching ones are dropped for good.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }
}
