/*
 * Robolectric tests drive the main screen's settings tab against a fake HTTP server. Its replies
 * are set per path in answers, and the requests it records are read back per path. openSettings is
 * the shared entry point: it stores a signed-in user, prepares the chat database, stubs the
 * endpoints the main screen calls on start, and opens the tab only after a new
 * notification-preferences request has been seen. Each test must stub /pref-notificaciones.php
 * before calling it, because that reply decides what the tab shows. The sign-out tests first drain
 * activities that were already started, so the next one read is the one logout launches.
 */
package cl.melnevex.acelera;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import cl.melnevex.acelera.chat.ChatDBManager;
import cl.melnevex.acelera.chat.ChattingDBHelper;
import cl.melnevex.acelera.models.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab: notification settings, terms and privacy, sign-out. */
public class SettingsTest extends AppTestBase {

    /** Signs in as the splash does, opens the main screen, waits for the server's settings and opens the settings tab. */
    private MainActivity openSettings() throws Exception {
        // The id 7 and token tok7 set here are the values later asserts expect in sent forms and
        // headers, so changing one means changing those too.
        signIn(7, "Ana", "tok7");
        ChatDBManager.getInstance().init(context);
        answers.put("/chat_count.php", "{\"count\":0}");
        answers.put("/marcas.php", "{\"marcas\":[]}");
        // Counting before building lets a second call in the same test wait for a fresh
        // preferences request instead of passing on the first one's.
        final int before = requestsTo("/pref-notificaciones.php").size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the tab before the server's reply arrives could show the switches with their
        // defaults rather than the server's values.
        await(() -> requestsTo("/pref-notificaciones.php").size() > before);
        main.findViewById(R.id.menu_settings).performClick();
        // Idling the main looper runs the work queued by the click, so the tab's views are in
        // place when the caller looks them up.
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    @Test
    public void notificationSettingsShowTheServersAreSentAndComeBackAfterARestart() throws Exception {
        // Messages on, searches off and a frequency of 5 are the values the three asserts below
        // expect to see on the screen.
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":false,\"cadacuanto\":5}");
        answers.put("/act-not-msjs.php", "{\"exito\":true}");
        answers.put("/act-cadacuantos.php", "{\"exito\":true}");
        MainActivity main = openSettings();
        Switch chat = main.findViewById(R.id.switchSoundChat);
        Spinner frequency = main.findViewById(R.id.spinnerFrequency);
        assertTrue(chat.isChecked());
        assertFalse(((Switch) main.findViewById(R.id.switchSoundResult)).isChecked());
        assertEquals("Cada 5 resultados", frequency.getSelectedItem());
        // Filling the controls from the server's reply must not fire their change listeners,
        // otherwise an update would be sent back at once.
        assertTrue("showing the settings sends nothing", requestsTo("/act-not-msjs.php").isEmpty() && requestsTo("/act-cadacuantos.php").isEmpty());

        // Turning chat off should send valor 0 with tipo mensajes, and spinner position 2 should
        // send cuantos 10, as the asserts below show.
        chat.performClick();
        frequency.setSelection(2);
        // Both updates go out asynchronously, so the test waits until exactly one request of each
        // kind has been recorded.
        await(() -> requestsTo("/act-not-msjs.php").size() == 1 && requestsTo("/act-cadacuantos.php").size() == 1);
        Map<String, String> sent = form(requestsTo("/act-not-msjs.php").get(0));
        assertEquals("7", sent.get("idusuario"));
        assertEquals("0", sent.get("valor"));
        assertEquals("mensajes", sent.get("tipo"));
        assertEquals("tok7", requestsTo("/act-not-msjs.php").get(0).getHeader("X-Acelera-Token"));
        assertEquals("10", form(requestsTo("/act-cadacuantos.php").get(0)).get("cuantos"));
        // The same choices are also kept locally: sound_chat as a boolean and sync_frequency as
        // the string "10".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertFalse(prefs.getBoolean("sound_chat", true));
        assertEquals("10", prefs.getString("sync_frequency", null));

        // The server now holds the change; a new main screen shows it.
        answers.put("/pref-notificaciones.php", "{\"mensajes\":false,\"busquedas\":false,\"cadacuanto\":10}");
        // Clearing local preferences means the reopened tab can only get off and 10 from the new
        // server reply, not from a cached copy.
        prefs.edit().clear().commit();
        main = openSettings();
        assertFalse(((Switch) main.findViewById(R.id.switchSoundChat)).isChecked());
        assertEquals("Cada 10 resultados", ((Spinner) main.findViewById(R.id.spinnerFrequency)).getSelectedItem());
        // Still one request each proves that showing the server's values on the new screen sent no
        // update.
        assertEquals(1, requestsTo("/act-not-msjs.php").size());
        assertEquals(1, requestsTo("/act-cadacuantos.php").size());
    }

    @Test
    public void termsAndPrivacyOpenWithTitleAndTextAndClose() throws Exception {
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        MainActivity main = openSettings();
        // Each row holds the button id, the fragment tag, the WebView id, the visible title and
        // the string resource the WebView must load.
        Object[][] cases = {
                {R.id.buttonTerms, "terms", R.id.webViewTermsConditions, "Términos y Condiciones de uso", R.string.terms_and_conditions},
                {R.id.buttonPrivacy, "privacy", R.id.webViewPrivacyPolicy, "Políticas de Privacidad", R.string.privacy_policy}};
        for (Object[] c : cases) {
            main.findViewById((Integer) c[0]).performClick();
            shadowOf(main.getMainLooper()).idle();
            Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag((String) c[1])).getDialog();
            assertTrue(dialog.isShowing());
            assertTrue("title shown: " + c[3], hasShownText(dialog.getWindow().getDecorView(), (String) c[3]));
            // The shadow WebView records the data last passed to loadData, which must equal the
            // string resource exactly.
            assertEquals(context.getString((Integer) c[4]), shadowOf((android.webkit.WebView) dialog.findViewById((Integer) c[2])).getLastLoadData().data);
            dialog.findViewById(R.id.buttonExit).performClick();
            shadowOf(main.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // Closing must remove the fragment, not just hide the dialog, so the second case
            // starts with no leftover fragment under its tag.
            assertNull(main.getSupportFragmentManager().findFragmentByTag((String) c[1]));
        }
    }

    /**
     * Searches depth-first and stops at the first TextView whose text matches exactly. isShown
     * also requires every ancestor to be visible, so a hidden title does not count.
     */
    private static boolean hasShownText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasShownText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void signOutEndsTheSessionClearsUserAndChatAndGoesToLogin() throws Exception {
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        answers.put("/logout.php", "{\"exito\":true}");
        MainActivity main = openSettings();
        // A chat row is written first so the test can prove that sign-out empties the chatdb
        // table.
        new ChattingDBHelper(context).getWritableDatabase().execSQL("INSERT INTO chatdb(nick,message,date,type,room,idSender,unread) VALUES('Luis','hola','2024-01-01 10:00:00',0,'5-7',2,1)");
        // getNextStartedActivity removes each intent it returns; draining them leaves only the
        // intent that logout will start.
        while (shadowOf(main).getNextStartedActivity() != null) { }

        main.findViewById(R.id.buttonLogout).performClick();
        // peek leaves the intent in place, so the next line can still take it.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Exact equality means logout adds no other flags beyond NEW_TASK and CLEAR_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("tok7", requestsTo("/logout.php").get(0).getHeader("X-Acelera-Token"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All three session keys must be gone, not only the id.
        assertFalse(prefs.contains("USER_ID") || prefs.contains("TOKEN") || prefs.contains("USER_NAME"));
        assertEquals(0, UserInfo.getInstance().getID());
        SQLiteDatabase db = new ChattingDBHelper(context).getReadableDatabase();
        try (Cursor rows = db.rawQuery("SELECT * FROM chatdb", null)) {
            assertEquals(0, rows.getCount());
        }

        // A fresh splash going straight to login shows that nothing is left to resume the session
        // with.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutClearsTheSessionWhenTheServerCannotBeReached() throws Exception {
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        MainActivity main = openSettings();
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // With the server down the logout request fails; the test checks that the local session is
        // cleared anyway.
        server.shutdown();

        main.findViewById(R.id.buttonLogout).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("USER_ID"));
    }
}
