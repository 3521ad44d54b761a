/*
 * Beto, signed in as user 2, opens Ana's car 3 and taps start chat. nuevaPieza goes out with the
 * car, his id and the owner's, and only a true ack opens ChattingActivity on room 3-2. On the
 * owner's side, notificarNuevaPieza makes ChatActivity ask for its rooms again and show the new
 * one.
 */
package cl.melnevex.acelera.chat;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import cl.melnevex.acelera.CarViewActivity;
import cl.melnevex.acelera.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: "start chat" on someone's car in CarViewActivity, and the room reaching the owner's list. */
public class StartChatTest extends ChatTestBase {

    @Test
    public void startChatOpensTheCarUserRoomOnlyWhenTheServerAcks() throws Exception {
        signIn(2, "Beto", "tok-beto");
        answers.put("/obtener-auto.php", "{\"idauto\":3,\"idusuario\":1,\"modelo\":\"Yaris\",\"kilometraje\":80000,"
                + "\"precio\":7500000,\"descripcion\":\"Impecable\",\"plan\":1,\"galeria\":[]}");
        answers.put("/obtener-perfil.php", "{\"idusuario\":1,\"nombre\":\"Ana\",\"apellido\":\"Duena\"}");
        connect();
        Intent open = new Intent(context, CarViewActivity.class).putExtra("ID_CAR", 3).putExtra("ID_USER", 1).putExtra("AVATAR", "a.png");
        CarViewActivity car = Robolectric.buildActivity(CarViewActivity.class, open).setup().get();
        TextView owner = (TextView) car.findViewById(R.id.textViewProfileName);
        // The owner's name must have loaded, because it becomes the room's nick.
        await(() -> owner.getText().toString().equals("Ana Duena"));

        acks.put("nuevaPieza", false);
        car.findViewById(R.id.button_start_chat).performClick();
        await(() -> emitted("nuevaPieza").size() == 1);
        // The arguments are idauto 3, the signed-in user 2 and the owner 1.
        assertEquals("[\"nuevaPieza\",3,2,1]", emitted("nuevaPieza").get(0).toString());
        // The refusal is handled before a message the server sends after it.
        send("newChatMessage", "Ana", "Hola", "2024-03-04 10:00:00", 0, "3-9", 1);
        // Once this later message is stored, the false ack sent before it has been handled, so no
        // started activity means the refusal opened nothing.
        await(() -> ChatDBManager.getInstance().existMessage("3-9", "Hola", "2024-03-04 10:00:00"));
        assertNull(shadowOf(car).getNextStartedActivity());

        acks.put("nuevaPieza", true);
        car.findViewById(R.id.button_start_chat).performClick();
        // peek leaves the intent in place for the getNext call below.
        await(() -> shadowOf(car).peekNextStartedActivity() != null);
        Intent room = shadowOf(car).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), room.getComponent().getClassName());
        // The room id is the car then the buyer: 3-2.
        assertEquals("3-2", room.getStringExtra("ROOM"));
        assertEquals("Ana Duena", room.getStringExtra("NICK"));
    }

    @Test
    public void theOwnersListGainsTheRoomWhenTheServerTellsOfIt() throws Exception {
        signIn(1, "Ana", "tok-ana");
        replies.put("obtenerPiezas", new Object[]{"userList", new JSONArray()});
        replies.put("obtenerIntereses", new Object[]{"interesesSinChat", new JSONArray()});
        connect();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView buyers = (ListView) chat.findViewById(R.id.list_view_buyers_chat);
        // Waits for the screen's requests, so the new reply below answers only the request the
        // notice brings.
        await(() -> emitted("obtenerPiezas").size() == 2);

        // Only from now on does the server's room list hold Beto's room.
        replies.put("obtenerPiezas", new Object[]{"userList", new JSONArray("[" + new JSONArray(ChatListsTest.ROOMS).get(0) + "]")});
        send("notificarNuevaPieza", "3-2", 3);
        await(() -> ChatListsTest.rows(buyers).size() == 1);
        // The new room has no messages yet, so the placeholder shows.
        assertEquals("Beto Comprador | Aún no hay mensajes", ChatListsTest.rows(buyers).get(0));
    }
}
