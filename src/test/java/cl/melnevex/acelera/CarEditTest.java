/*
 * Drives the car editor through its UI and checks the multipart request to /guardar-auto.php. The
 * server answers for a one-item sales list and car 40; each test opens the car from My sales, taps
 * Editar, edits fields and photo slots, and saves. Slots in the sent fields are numbered from 1,
 * so imageView[0] is slot 1. orden maps each kept server photo id to its slot, ordennuevas[] lists
 * the slots of new photos and idseliminar[] the ids of deleted items. The last test checks that
 * answers arriving after the user navigated away change nothing.
 */
package cl.melnevex.acelera;

import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Editing a car from its view: data and photos loaded, changes sent, the view showing them. */
public class CarEditTest extends SalesTestBase {

    /**
     * Builds the obtener-auto.php answer for car 40; galeria is the inside of the JSON array, so
     * car(1, 99000, 3900000, "x", "") gives an empty gallery.
     */
    private static String car(int plan, int km, int price, String description, String galeria) {
        return "{\"idauto\":40,\"modelo\":\"Corolla\",\"kilometraje\":" + km + ",\"precio\":" + price
                + ",\"descripcion\":\"" + description + "\",\"plan\":" + plan + ",\"galeria\":[" + galeria + "]}";
    }

    /** Opens car 40 (the video entry if any, then server photos 101, 102, 103) from My sales and taps Editar. */
    private CarEditFragment openEdit(int plan, String video) throws Exception {
        String galeria = "";
        // Entries get a leading comma only from 102 on; each photo is a local file of its own
        // colour, rgb(101, 0, 0) and so on, loaded through a file URL.
        for (int id = 101; id <= 103; id++) {
            galeria += (id > 101 ? "," : "") + "{\"idgaleria\":" + id + ",\"tipo\":\"imagen\",\"url\":\"file://"
                    + FakeGallery.photo(Color.rgb(id, 0, 0)).getPath() + "\"}";
        }
        answers.put("/obtener-vendedor.php", "{\"resultados\":[{\"idauto\":40,\"imagen\":\"\",\"modelo\":\"Toyota Corolla\",\"precio\":1}]}");
        // The video entry, when given, carries its own trailing comma and comes before the photos
        // in the gallery.
        answers.put("/obtener-auto.php", car(plan, 123456, 4500000, "Único dueño", video + galeria));
        openSales();
        tapFirstSale();
        main.findViewById(R.id.buttonEdit).performClick();
        settle();
        CarEditFragment edit = (CarEditFragment) shown();
        // Photos load asynchronously, so the editor is returned only once the first three slots
        // show an image.
        await(() -> edit.imageView[0].getDrawable() != null && edit.imageView[1].getDrawable() != null && edit.imageView[2].getDrawable() != null);
        return edit;
    }

    private void tapFirstSale() throws Exception {
        MySalesFragment sales = (MySalesFragment) shown();
        // Opens the car view for the only sale in the list.
        sales.listView.performItemClick(sales.listView.getChildAt(0), 0, 0);
        settle();
    }

    /**
     * Checks that orden holds exactly two entries, each a server photo id with its slot number as
     * a string.
     */
    private static void assertOrden(Map<String, List<String>> sent, String id1, String slot1, String id2, String slot2) throws Exception {
        JSONObject orden = new JSONObject(sent.get("orden").get(0));
        assertEquals(2, orden.length());
        assertEquals(slot1, orden.get(id1));
        assertEquals(slot2, orden.get(id2));
    }

    @Test
    public void changesToDataAndPhotosAreSentAndTheCarViewShowsThem() throws Exception {
        CarEditFragment edit = openEdit(1, "");
        assertEquals("Corolla", edit.textViewModel.getText().toString());
        assertEquals("123456", edit.editTextKms.getText().toString());
        assertEquals("4500000", edit.editTextPrice.getText().toString());
        assertEquals("Único dueño", edit.editTextDescription.getText().toString());
        // Under plan 1 the fourth slot is open and the fifth closed, both before and after the
        // changes.
        assertTrue(edit.imageView[3].isEnabled());
        assertFalse(edit.imageView[4].isEnabled());

        edit.editTextKms.setText("99000");
        edit.editTextPrice.setText("3900000");
        edit.editTextDescription.setText("Precio conversable");
        String added = galleryPhoto(edit.imageView[3], Color.CYAN);
        // Dragging slot 1 onto slot 2 swaps photos 101 and 102, and removing slot 3 deletes photo
        // 103.
        drag(edit.imageView[0], edit.imageView[1]);
        removePhoto(edit.imageView[2]);
        assertTrue(edit.imageView[3].isEnabled());
        assertFalse(edit.imageView[4].isEnabled());
        answers.put("/guardar-auto.php", "{\"exito\":true}");
        edit.buttonSave.performClick();
        settle();
        assertEquals("Guardado", ShadowToast.getTextOfLatestToast());
        Map<String, List<String>> sent = parts(requestsTo("/guardar-auto.php").get(0));
        // Expected: 101 now in slot 2, 102 in slot 1, and the photo added in slot 4 moved up to
        // slot 3 after 103 was removed, with its file sent as imagen0.
        assertOrden(sent, "101", "2", "102", "1");
        assertEquals(Collections.singletonList("3"), sent.get("ordennuevas[]"));
        assertEquals(Collections.singletonList("103"), sent.get("idseliminar[]"));
        assertFile(added, sent.get("imagen0"));
        // Plain fields go as single parts, the numbers without grouping.
        String[] fields = {"idauto", "40", "idusuario", "7", "km", "99000", "precio", "3900000", "descripcion", "Precio conversable"};
        for (int i = 0; i < fields.length; i += 2) assertEquals(Collections.singletonList(fields[i + 1]), sent.get(fields[i]));

        // Reopening the car reads the saved values back, kms and price shown grouped with dots.
        answers.put("/obtener-auto.php", car(1, 99000, 3900000, "Precio conversable", ""));
        tapFirstSale();
        assertEquals("99.000 kms • $3.900.000", ((TextView) main.findViewById(R.id.textViewDescription2)).getText().toString());
        assertEquals("Precio conversable", ((TextView) main.findViewById(R.id.textViewDescription3)).getText().toString());
    }

    @Test
    public void replacedServerPhotoIsDeletedSwapsFollowItAndARefusedSaveStays() throws Exception {
        CarEditFragment edit = openEdit(1, "");
        // Putting a new photo in slot 2 replaces server photo 102, which is then deleted.
        String replacement = galleryPhoto(edit.imageView[1], Color.GREEN);
        assertTrue(edit.imageView[3].isEnabled());
        // Dragging slot 2 onto slot 1 swaps the new photo into slot 1 and 101 into slot 2, while
        // 103 keeps slot 3.
        drag(edit.imageView[1], edit.imageView[0]);
        answers.put("/guardar-auto.php", "{\"exito\":false}");
        edit.buttonSave.performClick();
        settle();
        assertEquals("No se guardó", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the editor shown.
        assertTrue(shown() == edit);
        Map<String, List<String>> sent = parts(requestsTo("/guardar-auto.php").get(0));
        assertOrden(sent, "101", "2", "103", "3");
        assertEquals(Collections.singletonList("1"), sent.get("ordennuevas[]"));
        assertEquals(Collections.singletonList("102"), sent.get("idseliminar[]"));
        assertFile(replacement, sent.get("imagen0"));
    }

    @Test
    public void photosListedAfterTheVideoKeepTheirSlotsAndTheRemovedVideoIsDeletedOnSave() throws Exception {
        // Plan 3 with a video listed first; the video takes no photo slot, so after it is removed
        // 101 to 103 still hold slots 1 to 3.
        CarEditFragment edit = openEdit(3, "{\"idgaleria\":109,\"tipo\":\"video\",\"url\":\"file:///video.mp4\"},");
        edit.videoItem.performLongClick();
        // The long click asks for confirmation, and the positive button removes the video.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        answers.put("/guardar-auto.php", "{\"exito\":true}");
        edit.buttonSave.performClick();
        settle();
        Map<String, List<String>> sent = parts(requestsTo("/guardar-auto.php").get(0));
        assertEquals(Collections.singletonList("109"), sent.get("idseliminar[]"));
        JSONObject orden = new JSONObject(sent.get("orden").get(0));
        for (int id = 101; id <= 103; id++) assertEquals(String.valueOf(id - 100), orden.get(String.valueOf(id)));
    }

    @Test
    public void answersArrivingAfterTheUserLeftAreDropped() throws Exception {
        CarEditFragment edit = openEdit(1, "");
        answers.put("/guardar-auto.php", "{\"exito\":true}");
        edit.buttonSave.performClick();
        // Leaving before the save answer arrives, so that answer is handled with the editor gone.
        main.onBackPressed();
        settle();
        main.findViewById(R.id.buttonEdit).performClick();
        // The editor is reopened and left again before its own load answer is handled; after
        // settling, the car view must still be the one shown.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        settle();
        assertTrue(shown() instanceof CarViewFragment);
    }
}
