/*
 * Drives ChatActivity against the fake chat server. The rooms from obtenerPiezas are split by tipo
 * into buyers (comprador, people asking about the user's cars) and sellers (vendedor), each row
 * showing the room's last stored message and an unread mark. The interested users without a chat,
 * from obtenerIntereses, fill a horizontal row. openLists sets the replies and connects before the
 * screen is built, and rows reads back what each list shows. The tests cover ordering, opening
 * rooms and cars, lists replaced from another thread, and listeners removed when the screen is
 * destroyed.
 */
package cl.melnevex.acelera.chat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cl.melnevex.acelera.CarViewActivity;
import cl.melnevex.acelera.R;
import io.socket.emitter.Emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the buyers and sellers lists of ChatActivity, the row of interested users, and opening a room. */
public class ChatListsTest extends ChatTestBase {

    /** Ana (1) owns car 3, which Beto (2) and Carla (6) asked about; she asked Dani (4) about car 8. */
    static final String ROOMS = "["
            + "{\"idusuario\":2,\"idotrousuario\":2,\"imagen\":\"b.png\",\"usuario\":\"Beto Comprador\",\"idauto\":3,\"tipo\":\"comprador\"},"
            + "{\"idusuario\":6,\"idotrousuario\":6,\"imagen\":\"c.png\",\"usuario\":\"Carla Rojas\",\"idauto\":3,\"tipo\":\"comprador\"},"
            + "{\"idusuario\":1,\"idotrousuario\":4,\"imagen\":\"d.png\",\"usuario\":\"Dani Soto\",\"idauto\":8,\"tipo\":\"vendedor\"}]";

    /** The chat screen, connected, with the server answering the two lists. */
    ChatActivity openLists(String rooms, String interested) throws Exception {
        // Each request event is answered straight away with the event the screen listens for, so
        // the lists fill as soon as it asks.
        replies.put("obtenerPiezas", new Object[]{"userList", new JSONArray(rooms)});
        replies.put("obtenerIntereses", new Object[]{"interesesSinChat", new JSONArray(interested)});
        connect();
        return Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    /** Each row shown: name | last message, and "Nuevo" when its unread mark shows. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Only laid-out children are read, so a list taller than the screen would report fewer
        // rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.textViewName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textViewInfo)).getText()
                    + (row.findViewById(R.id.markUnread).getVisibility() == View.VISIBLE ? " | Nuevo" : ""));
        }
        return out;
    }

    @Test
    public void listsRoomsNewestFirstWithLastMessageAndUnreadMarkAndOpensThem() throws Exception {
        ChatDBManager db = ChatDBManager.getInstance();
        signIn(1, "Ana", "tok-ana");
        // A room id is the car then the room's buyer (idauto-idusuario): Beto's is 3-2, Carla's is
        // 3-6, and Ana's own room on Dani's car 8 is 8-1.
        db.update("Beto", "Hola", "2024-03-04 10:00:00", 0, "3-2", 2);
        db.update("Ana", "Hola Carla", "2024-03-05 10:00:00", 0, "3-6", 1);
        db.update("Dani", "Te lo vendo", "2024-03-06 10:00:00", 0, "8-1", 4);
        ChatActivity chat = openLists(ROOMS, "[{\"idotrousuario\":9,\"usuario\":\"Eva Diaz\",\"imagen\":\"e.png\",\"idauto\":3}]");
        ListView buyers = (ListView) chat.findViewById(R.id.list_view_buyers_chat);
        ListView sellers = (ListView) chat.findViewById(R.id.list_view_sellers_chat);
        RecyclerView top = (RecyclerView) chat.findViewById(R.id.recycler_view_chats);

        await(() -> rows(buyers).size() == 2 && rows(sellers).size() == 1 && top.getChildCount() == 1);
        // Carla's room comes first because its message is newer. Her row has no unread mark
        // because its last message is Ana's own (user 1), while Beto's and Dani's came from the
        // other side.
        assertEquals(Arrays.asList("Carla Rojas | Ana:  Hola Carla", "Beto Comprador | Beto:  Hola | Nuevo"), rows(buyers));
        assertEquals(Arrays.asList("Dani Soto | Dani:  Te lo vendo | Nuevo"), rows(sellers));
        // Eva (9) is interested in car 3 without a room, so she is the one entry of the top row.
        assertEquals("Eva Diaz", ((TextView) top.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());

        // Tapping her picture opens the car she asked about, with her as the user.
        top.getChildAt(0).findViewById(R.id.userImageView).performClick();
        Intent car = shadowOf(chat).getNextStartedActivity();
        assertEquals(CarViewActivity.class.getName(), car.getComponent().getClassName());
        assertEquals(3, car.getIntExtra("ID_CAR", -1));
        assertEquals(9, car.getIntExtra("ID_USER", -1));

        // The second buyer row is Beto's, so his room id and name are passed to the conversation
        // screen.
        buyers.getChildAt(1).performClick();
        Intent room = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("3-2", room.getStringExtra("ROOM"));
        assertEquals("Beto Comprador", room.getStringExtra("NICK"));
    }

    @Test
    public void aListArrivingWhileTheListsAreLaidOutReachesThemWhole() throws Exception {
        signIn(1, "Ana", "tok-ana");
        JSONArray rooms = new JSONArray(ROOMS);
        // Eva and Fede are both interested in car 3; after the change only Fede is left.
        JSONArray two = new JSONArray("[{\"usuario\":\"Eva\",\"idotrousuario\":9,\"idauto\":3},{\"usuario\":\"Fede\",\"idotrousuario\":5,\"idauto\":3}]");
        // The lists start with Beto as a buyer and Dani as a seller.
        ChatActivity chat = openLists("[" + rooms.get(0) + "," + rooms.get(2) + "]", two.toString());
        ListView buyers = (ListView) chat.findViewById(R.id.list_view_buyers_chat);
        ListView sellers = (ListView) chat.findViewById(R.id.list_view_sellers_chat);
        RecyclerView top = (RecyclerView) chat.findViewById(R.id.recycler_view_chats);
        await(() -> rows(buyers).size() == 1 && rows(sellers).size() == 1 && top.getChildCount() == 2);
        // Another userList arrives on socket.io's own thread, and a layout pass comes before the
        // main thread runs what the event posted.
        JSONArray changed = new JSONArray().put(rooms.get(0)).put(rooms.get(1));
        // A reply to the lists' own requests still on its way must not bring the old list back.
        replies.put("obtenerPiezas", new Object[]{"userList", changed});
        // The app's listeners are called straight from a non-main thread. The new rooms are Beto
        // and Carla, both buyers, so the sellers list must end empty.
        Thread socketThread = new Thread(() -> {
            for (Emitter.Listener listener : ChatConnection.getInstance().socket.listeners("userList")) listener.call(changed);
            // two is changed only after the userList listeners ran, so the interest event carries
            // Fede alone.
            two.remove(0);
            for (Emitter.Listener listener : ChatConnection.getInstance().socket.listeners("interesesSinChat")) listener.call(two);
        });
        socketThread.start();
        // Joining makes sure both events were delivered before the forced layout.
        socketThread.join();
        for (View list : new View[]{buyers, sellers, top}) {
            // Shrinking each view by a pixel forces a layout pass now, before the main looper runs
            // what the listeners posted.
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
        }
        // The row shows the old two or the new one, never the new count over the old rows.
        String shown = "";
        for (int i = 0; i < top.getChildCount(); i++) shown += ((TextView) top.getChildAt(i).findViewById(R.id.nameTextView)).getText() + " ";
        assertTrue(shown, shown.equals("Eva Fede ") || shown.equals("Fede "));

        // Once the posted work runs, the lists show the new data: Beto and Carla as buyers, no
        // sellers, and Fede alone on top.
        await(() -> rows(buyers).size() == 2 && rows(sellers).isEmpty() && top.getChildCount() == 1);
        // Carla's room has no stored message, so the placeholder text shows.
        assertEquals("Carla Rojas | Aún no hay mensajes", rows(buyers).get(1));
    }

    @Test
    public void aClosedChatScreenLeavesNoListenerOnTheConnection() throws Exception {
        signIn(1, "Ana", "tok-ana");
        connect();
        // setup followed by destroy runs the whole lifecycle, so every listener the screen added
        // must be gone afterwards.
        Robolectric.buildActivity(ChatActivity.class).setup().destroy();
        io.socket.client.Socket socket = ChatConnection.getInstance().socket;
        assertEquals(0, socket.listeners("userList").size() + socket.listeners("interesesSinChat").size());
    }
}
