/*
 * Covers the main screen that HomeTestBase opens: tab switching and highlighting, the top bar's
 * profile and chat buttons, the unread chat badge, and the notification settings fetched from the
 * server. Some tests recreate the activity through the shared controller to check that a notice's
 * action runs once and that the old instance stops taking chat updates. ChatConnection is a shared
 * singleton, so a test that swaps in its socket sets it back to null.
 */
package cl.melnevex.acelera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cl.melnevex.acelera.chat.ChatActivity;
import cl.melnevex.acelera.chat.ChatConnection;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the four tabs, the profile and chat buttons, the unread badge, the settings. */
public class MainScreenTest extends HomeTestBase {

    @Test
    public void theFourTabsSwitchTheScreenAndTheHighlightedItem() throws Exception {
        openMain(list());
        int[] tabs = {R.id.menu_home, R.id.menu_sales, R.id.menu_search, R.id.menu_settings};
        int[] titles = {R.id.menu_home_title, R.id.menu_sales_title, R.id.menu_search_title, R.id.menu_settings_title};
        Class<?>[] screens = {HomeFragment.class, MySalesFragment.class, MySearchesFragment.class, SettingsFragment.class};
        // The highlighted tab is detected by its title color matching blue_menu.
        int blue = ContextCompat.getColor(main, R.color.blue_menu);
        // Home comes last so that returning to a tab already visited is covered too.
        for (int tab : new int[] {1, 2, 3, 0}) {
            click(tabs[tab]);
            assertEquals(screens[tab], shown().getClass());
            for (int i = 0; i < tabs.length; i++) {
                // Exactly one title is blue at a time: the one for the tab just clicked.
                assertEquals(i == tab, ((TextView) main.findViewById(titles[i])).getCurrentTextColor() == blue);
            }
        }
    }

    /** The profile button opens one's own profile; the chat button the chats, or a toast offline. */
    @Test
    public void theTopBarOpensOnesProfileAndTheChatWhenConnected() throws Exception {
        openMain(list());
        click(R.id.profile_image_small);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // 7 is the id openMain signed in with, so this is one's own profile.
        assertEquals(7, profile.getIntExtra("ID", -1));

        click(R.id.chatButton);
        // With no connected socket, the chat button only shows a toast and starts nothing.
        assertEquals("No hay conexión con el chat..", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // A socket whose connected() always answers true makes the chat button treat the chat as
        // reachable.
        ChatConnection.getInstance().socket = new Socket(null, "/", null) {
            @Override
            public boolean connected() {
                return true;
            }
        };
        click(R.id.chatButton);
        // Set back to null before the assertion, so a failed assert does not leave the fake socket
        // in the shared singleton for later tests.
        ChatConnection.getInstance().socket = null;
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** 0 hides the badge, 1 to 99 show the number, more show "99+". */
    @Test
    public void theUnreadBadgeFollowsChatCount() throws Exception {
        openMain(list());
        assertEquals("", badge(0));
        assertEquals("1", badge(1));
        assertEquals("99", badge(99));
        assertEquals("99+", badge(100));
        // Zero again after 100 shows that the badge hides once more after it has been showing.
        assertEquals("", badge(0));
    }

    @Test
    public void theServersNotificationSettingsLandInPreferences() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("sound_chat", true).putBoolean("sound_result", false).putString("sync_frequency", "1").commit();
        // These server values differ from the ones stored just above, so every stored value must
        // change for the test to pass.
        answers.put("/pref-notificaciones.php", "{\"mensajes\":false,\"busquedas\":true,\"cadacuanto\":30}");
        openMain(list());

        // The token stored by openMain's sign-in is sent in a header.
        assertEquals("tok7", requestsTo("/pref-notificaciones.php").get(0).getHeader("X-Acelera-Token"));
        assertEquals(false, preferences.getBoolean("sound_chat", true));
        assertEquals(true, preferences.getBoolean("sound_result", false));
        // cadacuanto 30 is stored as the string "30" under sync_frequency.
        assertEquals("30", preferences.getString("sync_frequency", null));
    }

    /** An error status (say an expired token) keeps the stored settings. */
    @Test
    public void anErrorStatusForTheSettingsKeepsTheStoredOnes() throws Exception {
        openMain(list());
        // With its answer removed, the server replies with an error status to the next settings
        // request.
        answers.remove("/pref-notificaciones.php");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sound_chat", false).commit();
        // Recreating the screen makes it ask for the settings again, this time getting the error.
        controller.recreate();
        settle();
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound_chat", true));
    }

    /**
     * Recreated (say on rotation), the screen neither reopens a chat notice's chat nor stacks another
     * Home for a search notice, and the old screen takes no more chat updates.
     */
    @Test
    public void aRecreatedMainScreenActsOnItsNoticeOnceAndLetsTheOldOneGo() throws Exception {
        // A search notice makes the screen request buscar-anterior.php, so that request needs an
        // answer.
        answers.put("/buscar-anterior.php", list());
        openMain(list());
        MainActivity old = null;
        // tipo 2 is a chat notice and tipo 1 a search notice, each on a fresh MainActivity.
        for (int tipo : new int[] {2, 1}) {
            controller = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                    .putExtra("tipo", tipo).putExtra("idbusqueda", 3)).setup();
            settle();
            old = controller.get();
            // Only the chat notice opens ChatActivity when the screen first starts.
            assertEquals(tipo == 2, chatOpened());
            // The back stack depth before recreating; a recreated screen acting on the search
            // notice again would add a Home entry.
            int stack = old.getSupportFragmentManager().getBackStackEntryCount();
            controller.recreate();
            settle();
            main = controller.get();
            assertEquals(false, chatOpened());
            assertEquals(stack, main.getSupportFragmentManager().getBackStackEntryCount());
        }
        // Only the latest instance should still be listening; the old one keeps a hidden badge.
        ChatConnection.getInstance().notifyAllObservers("Beto", "Hola");
        settle();
        assertEquals(View.INVISIBLE, old.findViewById(R.id.textViewChat).getVisibility());
        assertEquals("1", text(R.id.textViewChat));
    }

    private boolean chatOpened() {
        boolean chat = false;
        // Drains every started intent, so nothing is left over for the next check, and reports
        // whether any of them targeted ChatActivity.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            chat |= String.valueOf(next.getComponent()).contains(ChatActivity.class.getName());
        }
        return chat;
    }

    /**
     * The badge after chat_count.php answers count: a resume asks for the count and shows the one
     * known before, so the next resume shows it. Empty when hidden.
     */
    private String badge(int count) throws Exception {
        // Two pause and resume rounds are needed because each resume shows the count known before
        // asking again; the second round shows the count answered by the first.
        answers.put("/chat_count.php", "{\"count\":" + count + "}");
        controller.pause().resume();
        settle();
        controller.pause().resume();
        settle();
        TextView badge = (TextView) main.findViewById(R.id.textViewChat);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
