package cl.melnevex.acelera;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.helpers.RetrofitClient;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the sales tests: the main screen on the sales tab, photos from the gallery or
 * the camera (FakeGallery, the device's MediaStore here), dialogs, drags and multipart bodies.
 */
public abstract class SalesTestBase extends AppTestBase {

    /**
     * Set by openSales; every helper that uses it needs openSales to have run first.
     */
    protected MainActivity main;

    @Before
    public void gallery() throws Exception {
        // Installed before each test, giving a fresh temporary directory and provider.
        FakeGallery.install();
    }

    /** Signs in as user 7, opens the main screen and taps the sales tab. */
    protected void openSales() throws Exception {
        signIn(7, "Ana", "tok7");
        answers.put("/pref-notificaciones.php", "{\"mensajes\":true,\"busquedas\":true,\"cadacuanto\":1}");
        answers.put("/chat_count.php", "{\"count\":0}");
        // putIfAbsent keeps a brand list that a test stubbed before calling openSales.
        answers.putIfAbsent("/marcas.php", "{\"marcas\":[]}");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_sales).performClick();
        settle();
    }

    /** Runs the main looper until no REST call is in flight and every callback has run. */
    protected static void settle() throws Exception {
        // The dispatcher of the shared Retrofit client's OkHttp client, whose running call count
        // shows whether any request is still in flight.
        Dispatcher calls = ((OkHttpClient) RetrofitClient.getClient(ApiUtils.BASE_URL).callFactory()).dispatcher();
        do {
            await(() -> calls.runningCallsCount() == 0);
            // Callbacks run while idling may start new calls, so the loop repeats until a pass
            // ends with none running.
            shadowOf(Looper.getMainLooper()).idle();
        } while (calls.runningCallsCount() > 0);
    }

    protected Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_main);
    }

    /** The next activity of the given class started from the main screen, or null. */
    protected Intent startedActivity(Class<? extends Activity> type) {
        // getNextStartedActivity consumes each intent it returns, so any skipped intent is gone
        // for later lookups too.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Implicit intents, such as the camera's, have no component and are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    /** Taps a slot, picks a new gallery photo of the colour and waits for it; returns its file. */
    protected String galleryPhoto(ImageView slot, int color) throws Exception {
        Uri photo = FakeGallery.photo(color);
        answerDialog(slot, 0, new Intent().setData(photo));
        // The slot shows its photo asynchronously, so the wait ends once it has a drawable.
        await(() -> slot.getDrawable() != null);
        // The address's path is the file's own path, so it can be read directly.
        return photo.getPath();
    }

    /** Taps a slot and takes a photo of the colour with the camera; returns its file. */
    protected String cameraPhoto(ImageView slot, int color) throws Exception {
        slot.performClick();
        // Item 1 is the camera; item 0 is the gallery in answerDialog's callers and item 2 is
        // removal in removePhoto.
        dialogItem(1);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The app supplies the output address, made through FakeGallery.insert, and the test
        // writes the picture there as a camera would.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FakeGallery.writePhoto(out, color);
        // The result carries no data, as a camera does when it writes to the supplied output.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        await(() -> slot.getDrawable() != null);
        return out.getPath();
    }

    /** Taps a view, picks an item of its dialog and answers the activity it starts with data. */
    protected void answerDialog(View view, int item, Intent data) throws Exception {
        view.performClick();
        dialogItem(item);
        // Passing the started intent back lets the result match that activity's request code.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        await(() -> true);
    }

    protected void removePhoto(View slot) throws Exception {
        slot.performClick();
        dialogItem(2);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    protected static void dialogItem(int item) throws Exception {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Builds a fresh row view for the item and passes the item as both position and id.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        await(() -> true);
    }

    protected static void dialogButton(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        await(() -> true);
    }

    /** Drags one slot onto another as a finger does: a move on the first, a drop on the second. */
    protected static void drag(View from, View to) throws Exception {
        // The move goes to the source slot's touch handling and the drop to the target; no drag
        // start or enter events are sent in between.
        from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        await(() -> true);
    }

    /** The parts of a multipart request by name: fields as UTF-8 text, files as ISO-8859-1 text. */
    protected static Map<String, List<String>> parts(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        // Reads from a clone so the recorded body stays unread; ISO-8859-1 maps each byte to
        // exactly one char, so binary file parts come through unchanged.
        String body = request.getBody().clone().readString(StandardCharsets.ISO_8859_1);
        Map<String, List<String>> out = new HashMap<>();
        // The boundary is what follows boundary=, 9 characters long: with boundary=abc, the body
        // is split on --abc. The leading piece and the closing -- piece have no name and are
        // skipped.
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int name = part.indexOf("name=\"");
            int end = part.indexOf("\r\n\r\n");
            if (name < 0) continue;
            // The value starts after the blank line that ends the part headers; length - 2 drops
            // the CRLF that comes before the next delimiter.
            String value = part.substring(end + 4, part.length() - 2);
            // Text fields are decoded again as UTF-8, so accented values such as Valparaíso
            // compare equal; file parts stay byte for byte.
            if (!part.contains("filename=")) value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            // The name runs from name=" to the next quote; repeated names collect into one list.
            out.computeIfAbsent(part.substring(name + 6, part.indexOf('"', name + 6)), k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    /** Checks that a part holds exactly the file at path. */
    protected static void assertFile(String path, List<String> part) throws Exception {
        // The file is read with the same byte-per-char decoding as parts, so equal bytes mean
        // equal strings.
        String file = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
        // The part must exist and appear only once under that name.
        assertTrue(path + " expected", part != null && part.size() == 1 && part.get(0).equals(file));
    }

    /**
     * The tests' MediaStore: content://media/PATH is the file PATH, which is its _data column and
     * what opening it reads; insert (the camera's empty row) names a new file.
     */
    public static class FakeGallery extends ContentProvider {

        /**
         * Replaced by every install, so each test's photos land in a new directory.
         */
        private static File dir;
        /**
         * Never reset, so names stay unique across the tests run in one JVM; the first photo is
         * 1.jpg.
         */
        private static int count;

        public static void install() throws Exception {
            dir = Files.createTempDirectory("gallery").toFile();
            // The authority "media" is what makes the addresses built by add resolve to this
            // provider.
            Robolectric.setupContentProvider(FakeGallery.class, "media");
        }

        public static Uri add(File file) {
            return Uri.parse("content://media" + file.getPath());
        }

        /** A new JPEG photo of one colour in the gallery. */
        public static Uri photo(int color) throws Exception {
            Uri uri = add(new File(dir, ++count + ".jpg"));
            writePhoto(uri, color);
            return uri;
        }

        public static void writePhoto(Uri uri, int color) throws Exception {
            // A 400 by 300 picture of one colour, saved as JPEG at quality 90 to the file behind
            // the address.
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row whose _data is the file path, whatever the projection or
            // selection asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are ignored and no file is created; the camera step creates it with
            // writePhoto.
            return add(new File(dir, ++count + ".jpg"));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read-only; photos are written straight to the file path instead.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
