/*
 * Tests of SignUpActivity check the form's local checks and the server's answers. fillForm sets
 * every field to a valid value, and each test then spoils one field to see it refused. A refused
 * field is detected by red, which compares the field's background with the red border drawable.
 * assertRefused checks right after the click, with no wait, so the form's local check must happen
 * before any request is made.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cl.melnevex.acelera.slideshow.SlideshowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up on SignUpActivity: a complete form, the local checks, a taken email, a server error. */
public class SignUpTest extends AppTestBase {

    private Activity signUp;

    @Before
    public void openForm() {
        signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) signUp.findViewById(id)).setText(text);
    }

    /** Fills every field validly, region included. */
    private void fillForm() {
        type(R.id.editTextName, "Ana");
        type(R.id.editTextLastName, "Rojas");
        // The last character of the RUT is checked: 12.345.678-5 passes, while 12.345.678-4 is
        // refused in a later test.
        type(R.id.editTextRut, "12.345.678-5");
        type(R.id.editTextBirthday, "1990-03-05");
        type(R.id.editTextComuna, "Providencia");
        type(R.id.editTextCity, "Santiago");
        type(R.id.editTextEmail, "ana@x.cl");
        type(R.id.editTextPassword, "clave1");
        type(R.id.editTextRepeatPassword, "clave1");
        ((Spinner) signUp.findViewById(R.id.editTextRegion)).setSelection(3);
    }

    private boolean red(int id) {
        // Drawables built from the same resource share one ConstantState, so identity here means
        // the field carries the red border.
        return signUp.findViewById(id).getBackground().getConstantState()
                == signUp.getResources().getDrawable(R.drawable.border_search_field_red).getConstantState();
    }

    /** Sends the form and checks it was refused locally: the toast, and no request. */
    private void assertRefused() {
        // Resetting first keeps a toast from an earlier step from satisfying the assertion.
        ShadowToast.reset();
        signUp.findViewById(R.id.buttonSend).performClick();
        assertEquals("Faltan campos requeridos", ShadowToast.getTextOfLatestToast());
        assertTrue(requestsTo("/registro.php").isEmpty());
    }

    @Test
    public void completeFormCreatesAccountAndOpensSlideshow() throws Exception {
        // Here idusuario comes back as a number, while login's reply sends it as a string.
        answers.put("/registro.php", "{\"exito\":true,\"idusuario\":8,\"nombre\":\"Ana\",\"apellido\":\"Rojas\",\"token\":\"tok8\"}");
        answers.put("/token.php", "{\"exito\":true}");
        fillForm();

        signUp.findViewById(R.id.buttonSend).performClick();
        // On success the form finishes itself, which is the signal to go on to the checks.
        await(signUp::isFinishing);

        Map<String, String> sent = form(requestsTo("/registro.php").get(0));
        assertEquals("Ana", sent.get("nombre"));
        assertEquals("ana@x.cl", sent.get("correo"));
        assertEquals("clave1", sent.get("contrasena"));
        assertEquals("12.345.678-5", sent.get("rut"));
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(context).getInt("USER_ID", 0));
        assertEquals("tok8", PreferenceManager.getDefaultSharedPreferences(context).getString("TOKEN", null));
        assertEquals(SlideshowActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingOrInvalidFieldsAreMarkedAndNothingSent() {
        // An empty form must mark at least the name and the RUT as invalid.
        assertRefused();
        assertTrue(red(R.id.editTextName));
        assertTrue(red(R.id.editTextRut));

        fillForm();
        type(R.id.editTextRut, "12.345.678-4");
        assertRefused();
        assertTrue(red(R.id.editTextRut));
        // The name is no longer red after the refill, so the marks are worked out again on every
        // send.
        assertFalse(red(R.id.editTextName));

        fillForm();
        // An address with nothing after the @ must be refused.
        type(R.id.editTextEmail, "ana@");
        assertRefused();
        assertTrue(red(R.id.editTextEmail));
        assertFalse(red(R.id.editTextRut));
    }

    @Test
    public void regionPromptFailsValidation() {
        fillForm();
        ((Spinner) signUp.findViewById(R.id.editTextRegion)).setSelection(0);
        // Position 0 of the region spinner is the prompt, and it must count as no region chosen.
        assertRefused();
        assertTrue(red(R.id.editTextRegion));
    }

    @Test
    public void takenEmailShowsServerError() throws Exception {
        answers.put("/registro.php", "{\"exito\":false,\"error\":\"El correo ya está registrado\"}");
        fillForm();
        signUp.findViewById(R.id.buttonSend).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("El correo ya está registrado", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("USER_ID"));
        assertNull(shadowOf(signUp).getNextStartedActivity());

        ShadowToast.reset();
        // With no stub for the path, the request gets no success reply; the app shows its generic
        // error and keeps the form open.
        answers.remove("/registro.php");
        signUp.findViewById(R.id.buttonSend).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error registrando nuevo usuario. Inténtelo más tarde", ShadowToast.getTextOfLatestToast());
        assertFalse(signUp.isFinishing());
    }
}
