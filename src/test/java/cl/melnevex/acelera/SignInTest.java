/*
 * Tests of LoginActivity run with the email already typed in by the @Before method. signInWith
 * types a password, presses the button, and waits until either a toast appears or the activity
 * finishes, which covers both the failure and the success outcome. Each test stubs the server's
 * reply by path, then checks the form fields sent, the stored preferences, the UserInfo singleton
 * and the next activity started.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cl.melnevex.acelera.models.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in on LoginActivity: right and wrong password, forgotten password. */
public class SignInTest extends AppTestBase {

    private Activity login;

    @Before
    public void openLogin() {
        // UserInfo is a shared singleton, so it is reloaded from this test's preferences before
        // the activity is built.
        UserInfo.getInstance().loadData(context);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("ana@x.cl");
    }

    private void signInWith(String password) throws Exception {
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        // A failed sign-in shows a toast and a successful one finishes the activity, so this one
        // wait serves every test.
        await(() -> ShadowToast.getTextOfLatestToast() != null || login.isFinishing());
    }

    @Test
    public void rightPasswordOpensMainWithUserStored() throws Exception {
        // A push token stored beforehand is what gets uploaded to /token.php after the sign-in
        // succeeds.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FIRST_TIME", false)
                .putString("TOKEN_NOTIFICATION_PUSH", "push-1").commit();
        // The server sends idusuario as the string "42"; it must end up stored and held as the int
        // 42.
        answers.put("/login-manual.php", "{\"exito\":true,\"idusuario\":\"42\",\"nombre\":\"Ana\",\"apellido\":\"Rojas\",\"token\":\"tok42\"}");
        answers.put("/token.php", "{\"exito\":true}");

        signInWith("clave1");

        Map<String, String> sent = form(requestsTo("/login-manual.php").get(0));
        assertEquals("ana@x.cl", sent.get("correo"));
        assertEquals("clave1", sent.get("contrasena"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(42, PreferenceManager.getDefaultSharedPreferences(context).getInt("USER_ID", 0));
        assertEquals("tok42", PreferenceManager.getDefaultSharedPreferences(context).getString("TOKEN", null));
        assertEquals(42, UserInfo.getInstance().getID());
        // The token upload happens after the main screen is started, so it is awaited on its own.
        await(() -> !requestsTo("/token.php").isEmpty());
        assertEquals("push-1", form(requestsTo("/token.php").get(0)).get("token"));
    }

    @Test
    public void wrongPasswordShowsServerErrorAndStoresNothing() throws Exception {
        // The server's error text is expected to be shown word for word.
        answers.put("/login-manual.php", "{\"exito\":false,\"error\":\"Correo o contraseña incorrectos\"}");

        signInWith("mala");

        assertEquals("Correo o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("USER_ID"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused sign-in keeps the login screen open and starts nothing.
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordShowsServerMessage() throws Exception {
        answers.put("/email-contrasena.php", "{\"exito\":true,\"msg\":\"Te enviamos un correo\"}");
        login.findViewById(R.id.textViewForgotPassword).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Te enviamos un correo", ShadowToast.getTextOfLatestToast());
        assertEquals("ana@x.cl", form(requestsTo("/email-contrasena.php").get(0)).get("correo"));

        // A reply with exito false and no msg must fall back to a fixed message of the app's own.
        answers.put("/email-contrasena.php", "{\"exito\":false}");
        login.findViewById(R.id.textViewForgotPassword).performClick();
        // The first toast is still the latest one, so the wait counts toasts instead of checking
        // for null.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No se pudo enviar el correo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
