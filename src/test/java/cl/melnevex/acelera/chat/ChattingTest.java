/*
 * Opens ChattingActivity on Ana's room 3-2 with Beto, with messages stored beforehand or arriving
 * over the fake chat server. rows reads the RecyclerView back as day headers and local or remote
 * bubbles. The tests check grouping by day, times, one avatar per run of the other user's
 * messages, the title, and the room being marked read. They also check that sending needs a
 * connection and that the field is emptied once a message goes out.
 */
package cl.melnevex.acelera.chat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cl.melnevex.acelera.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: the conversation screen, ChattingActivity with ChattingAdapter. */
public class ChattingTest extends ChatTestBase {

    /** Beto's avatar, a one-pixel PNG. */
    static final String AVATAR = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /** Ana's room 3-2 with Beto, opened as the chat lists open it. */
    ChattingActivity openRoom() {
        Intent open = new Intent(context, ChattingActivity.class)
                .putExtra("ROOM", "3-2").putExtra("AVATAR", AVATAR).putExtra("NICK", "Beto Comprador");
        return Robolectric.buildActivity(ChattingActivity.class, open).setup().get();
    }

    /** Each row shown: a day header's text, or "local:"/"remote:" and the bubble's text and time. */
    static List<String> rows(ChattingActivity chatting) {
        RecyclerView list = (RecyclerView) chatting.findViewById(R.id.recyclerViewChat);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is told apart by which text view it has: a local bubble, a remote bubble, or
            // otherwise a day header.
            if (row.findViewById(R.id.textViewLocal) != null) {
                out.add("local: " + text(row, R.id.textViewLocal) + " " + text(row, R.id.textViewTimeLocal));
            } else if (row.findViewById(R.id.textViewRemote) != null) {
                out.add("remote: " + text(row, R.id.textViewRemote) + " " + text(row, R.id.textViewTimeRemote));
            } else {
                out.add(text(row, R.id.textViewDate));
            }
        }
        return out;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean avatarShown(ChattingActivity chatting, int position) {
        View row = ((RecyclerView) chatting.findViewById(R.id.recyclerViewChat)).getChildAt(position);
        // The avatar counts as shown when its image view holds a drawable.
        return ((ImageView) row.findViewById(R.id.imageViewAvatar)).getDrawable() != null;
    }

    /**
     * A tall screen lets all six rows be laid out at once, since rows reads only laid-out
     * children.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void showsTheHistoryByDayWithBubblesTimesAndOneAvatarPerRunAndMarksTheRoomRead() throws Exception {
        ChatDBManager db = ChatDBManager.getInstance();
        signIn(1, "Ana", "tok-ana");
        db.update("Beto", "Hola", "2024-03-04 21:15:00", 0, "3-2", 2);
        db.update("Beto", "¿Sigue?", "2024-03-04 21:16:00", 0, "3-2", 2);
        // Ana's own message (user 1) is the one local bubble.
        db.update("Ana", "Sí", "2024-03-05 09:05:00", 0, "3-2", 1);
        db.update("Beto", "Genial", "2024-03-05 09:06:00", 0, "3-2", 2);
        // Beto's messages leave the room unread before it is opened.
        assertTrue(db.hasUnread("3-2"));

        ChattingActivity chatting = openRoom();
        // Avatars appear after the rows, so the wait covers them too.
        await(() -> rows(chatting).size() == 6 && avatarShown(chatting, 1) && avatarShown(chatting, 5));
        // The rows are the 4 March header, Beto's two messages, the 5 March header, then Ana's and
        // Beto's messages; times show hour and minute.
        assertEquals(Arrays.asList("Monday, 04 de March", "remote: Hola 21:15", "remote: ¿Sigue? 21:16",
                "Tuesday, 05 de March", "local: Sí 09:05", "remote: Genial 09:06"), rows(chatting));
        // Beto's second message in a row has no avatar; his next run, after Ana's message, shows
        // it again.
        assertFalse(avatarShown(chatting, 2));
        assertEquals("Beto Comprador", chatting.getSupportActionBar().getTitle());
        // Opening the room marks it read.
        assertFalse(db.hasUnread("3-2"));
    }

    @Test
    public void sendsTypedTextWhenConnectedAndShowsItAndTheOthersNewMessage() throws Exception {
        signIn(1, "Ana", "tok-ana");
        ChattingActivity chatting = openRoom();
        EditText field = (EditText) chatting.findViewById(R.id.editTextMessage);
        field.setText("Hola Beto");
        chatting.findViewById(R.id.buttonSend).performClick();
        // Without a connection the text is not sent and a toast says so; the field keeps the text,
        // so the later click sends it.
        assertEquals("No hay conexión con el chat..", ShadowToast.getTextOfLatestToast());

        connect();
        chatting.findViewById(R.id.buttonSend).performClick();
        await(() -> emitted("nuevoMensaje").size() == 1);
        assertEquals("[\"nuevoMensaje\",\"3-2\",\"Hola Beto\"]", emitted("nuevoMensaje").get(0).toString());
        // The field is emptied once the message goes out.
        assertEquals("", field.getText().toString());

        // The server's echo of Ana's message, sender id 1, shows as a local bubble.
        send("newChatMessage", "Ana", "Hola Beto", "2024-03-05 09:05:00", 0, "3-2", 1);
        send("newChatMessage", "Beto", "¡Hola!", "2024-03-05 09:06:00", 0, "3-2", 2);
        await(() -> rows(chatting).size() == 3);
        assertEquals(Arrays.asList("Tuesday, 05 de March", "local: Hola Beto 09:05", "remote: ¡Hola! 09:06"), rows(chatting));
        // Messages that arrive while the room is open don't leave it unread.
        assertFalse(ChatDBManager.getInstance().hasUnread("3-2"));
    }
}
