/*
 * Tests ProfileActivity and ProfileEditActivity against canned obtener-perfil.php and
 * guardar-perfil.php answers, signed in as user 5. Profiles load asynchronously, so the tests wait
 * for the progress bar to become invisible or for a field to fill before asserting. The edit
 * screen's save sends a form, or a multipart body when a photo was picked, and closes only on
 * exito true. A profile resumed after editing loads again and shows the changes.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.UserInfo;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ProfileActivity showing a user or failing to, ProfileEditActivity saving changes with and without a photo. */
public class ProfileTest extends AppTestBase {

    @Before
    public void signedIn() {
        signIn(5, "Ana", "tok5");
    }

    /**
     * Builds a full profile answer, which becomes the user's own profile when id is 5. The
     * birthday is sent in the server's "yyyy-MM-dd HH:mm:ss" form.
     */
    private void answerProfile(int id, String city, String phone, String birthday) {
        answers.put("/obtener-perfil.php", "{\"idusuario\":" + id + ",\"nombre\":\"Ana\",\"apellido\":\"Rojas\",\"imagen\":\""
                + ApiUtils.BASE_URL + "galeria/perfil.png\",\"ciudad\":\"" + city + "\",\"comuna\":\"Providencia\",\"region\":\"RM\","
                + "\"telefono\":\"" + phone + "\",\"correo\":\"ana@x.cl\",\"fecha_nacimiento\":\"" + birthday + "\",\"rut\":\"12.345.678-5\"}");
    }

    private ActivityController<ProfileActivity> openProfile(int id) throws Exception {
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(context, ProfileActivity.class).putExtra("ID", id)).setup();
        final ProfileActivity profile = controller.get();
        // The invisible progress bar marks a finished load, whether it succeeded or failed.
        await(() -> profile.progressBar.getVisibility() == View.INVISIBLE);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUserDataWithEditOnlyOnOwnProfile() throws Exception {
        answerProfile(5, "Santiago", "+56 9 1111 2222", "1990-03-05 00:00:00");
        ProfileActivity own = openProfile(5).get();
        assertEquals("Ana Rojas", text(own, R.id.profileName));
        assertEquals("Santiago Providencia RM", text(own, R.id.textViewAddress));
        assertEquals("+56 9 1111 2222", text(own, R.id.textViewPhone));
        // "1990-03-05 00:00:00" shows as "05-March-1990".
        assertEquals("05-March-1990", text(own, R.id.textViewBirthday));
        assertEquals("12.345.678-5", text(own, R.id.textViewRut));
        assertEquals(View.VISIBLE, own.buttonEdit.getVisibility());

        // An all-zero birthday shows as empty text, not as a date.
        answerProfile(9, "Talca", "", "0000-00-00 00:00:00");
        ProfileActivity other = openProfile(9).get();
        assertEquals("", text(other, R.id.textViewBirthday));
        // Only the signed-in user's own profile offers Edit.
        assertEquals(View.GONE, other.buttonEdit.getVisibility());
    }

    @Test
    public void onlyTheOwnProfileIsCachedAndAFailedLoadEndsTheSpinner() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_PICTURE", "yo.png").commit();
        // UserInfo is reloaded so it holds the stored picture before any profile opens.
        UserInfo.getInstance().loadData(context);
        answerProfile(9, "Talca", "", "0000-00-00 00:00:00");
        openProfile(9);
        // Loading someone else's profile leaves the stored picture alone.
        assertEquals("yo.png", PreferenceManager.getDefaultSharedPreferences(context).getString("USER_PICTURE", ""));

        // An own profile with no imagen field clears the stored USER_PICTURE.
        answers.put("/obtener-perfil.php", "{\"idusuario\":5,\"nombre\":\"Ana\",\"apellido\":\"Rojas\"}");
        assertEquals("Ana Rojas", text(openProfile(5).get(), R.id.profileName));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("USER_PICTURE"));

        // With no answer, the server replies with an error status, which must end in a toast.
        answers.remove("/obtener-perfil.php");
        openProfile(9);
        assertEquals("No se pudo cargar el perfil", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editSavesAndProfileShowsChangesOnReturn() throws Exception {
        answerProfile(5, "Santiago", "", "1990-03-05 00:00:00");
        ActivityController<ProfileActivity> controller = openProfile(5);
        controller.get().buttonEdit.performClick();
        Intent editIntent = shadowOf(controller.get()).getNextStartedActivity();
        final Activity edit = Robolectric.buildActivity(ProfileEditActivity.class, editIntent).setup().get();
        // The edit form shows only the date part of the birthday, "1990-03-05".
        await(() -> text(edit, R.id.editTextBirthday).equals("1990-03-05"));
        assertEquals("Santiago", text(edit, R.id.editTextCity));

        ((EditText) edit.findViewById(R.id.editTextCity)).setText("Valparaíso");
        ((EditText) edit.findViewById(R.id.editTextPhone)).setText("+56 9 1234 5678");
        ((EditText) edit.findViewById(R.id.editTextBirthday)).setText("1988-12-24");
        answers.put("/guardar-perfil.php", "{\"exito\":false}");
        edit.findViewById(R.id.buttonSave).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No se pudo guardar el perfil", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the form open so the user can retry.
        assertFalse(edit.isFinishing());

        answers.put("/guardar-perfil.php", "{\"exito\":true}");
        edit.findViewById(R.id.buttonSave).performClick();
        await(edit::isFinishing);
        assertEquals("Perfil guardado", ShadowToast.getTextOfLatestToast());
        // get(1) is the second save, the one the server accepted.
        Map<String, String> sent = form(requestsTo("/guardar-perfil.php").get(1));
        assertEquals("5", sent.get("idusuario"));
        assertEquals("Valparaíso", sent.get("ciudad"));
        assertEquals("+56 9 1234 5678", sent.get("telefono"));
        // The birthday goes in the field named birthday, as typed.
        assertEquals("1988-12-24", sent.get("birthday"));

        answerProfile(5, "Valparaíso", "+56 9 1234 5678", "1988-12-24 00:00:00");
        // Going through restart and resume makes the profile load again with the new answer.
        controller.pause().stop().restart().resume();
        final ProfileActivity profile = controller.get();
        // The saved "1988-12-24" shows as "24-December-1988" once the reload is done.
        await(() -> text(profile, R.id.textViewBirthday).equals("24-December-1988"));
        assertEquals("Valparaíso Providencia RM", text(profile, R.id.textViewAddress));
        assertEquals("+56 9 1234 5678", text(profile, R.id.textViewPhone));
    }

    @Test
    public void editWithNewPhotoSendsItWithTheFields() throws Exception {
        answerProfile(5, "Santiago", "", "0000-00-00 00:00:00");
        answers.put("/guardar-perfil.php", "{\"exito\":true}");
        File photo = new File(context.getCacheDir(), "yo.png");
        // A real file in the cache directory, so the picked URI can be read when the form is
        // saved.
        Files.write(photo.toPath(), "foto".getBytes("UTF-8"));
        final Activity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        await(() -> text(edit, R.id.editTextCity).equals("Santiago"));

        edit.findViewById(R.id.profileImage).performClick();
        // Tapping the picture asks for an image with startActivityForResult; the test answers that
        // request with the file's URI.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        edit.findViewById(R.id.buttonSave).performClick();
        await(edit::isFinishing);

        RecordedRequest saved = requestsTo("/guardar-perfil.php").get(0);
        String body = saved.getBody().readUtf8();
        // With a photo, the save goes out as multipart/form-data carrying the file part and the
        // text fields together.
        assertTrue(saved.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"foto\"; filename=\"yo.png\""));
        assertTrue(body.contains("name=\"ciudad\"") && body.contains("Santiago"));
        assertTrue(body.contains("name=\"idusuario\""));
    }
}
