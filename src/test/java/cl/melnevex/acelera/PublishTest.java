/*
 * Drives the sell flow from the plan picker to the upload. openPlan puts PlanFragment with a car
 * bundle in the main container and taps a plan frame, which must bring up PublishFragment. The
 * tests fill the photo slots through SalesTestBase helpers. publish stubs the server's answers,
 * taps publish, waits for MySalesFragment and splits the first recorded upload into named parts,
 * which are compared byte for byte with the source files. The plan frames set the slot counts:
 * Frame1 gives 6 slots and no video, Frame2 gives 12, and Frame3 gives 18 plus a video slot. Plan
 * three also sends a real mp4 cut by TrimmerActivity, then goes through WebpayActivity, whose
 * WebViewClient is fed page addresses by hand.
 */
package cl.melnevex.acelera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.TextTrackImpl;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import cl.melnevex.acelera.helpers.ApiUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plan picker, the photo slots, the video trimmer, publishing and the payment page. */
public class PublishTest extends SalesTestBase {

    /** The sales tab, the plan picker with the new-car form's arguments, then a plan. */
    private PublishFragment openPlan(int frame) throws Exception {
        // openSales signs in with token tok7, which is why the upload checks below expect
        // idusuario 7 and that token in the header.
        openSales();
        Bundle car = new Bundle();
        // Keys and values are laid flat and read two at a time at the loop below, so the array
        // must have an even length; the same values come back under the server's field names in
        // the upload checks.
        String[] fields = {"CAR_TYPE", "Auto", "CAR_BRAND", "Toyota", "CAR_MODEL", "Corolla", "CAR_YEAR", "2015",
                "CAR_KMS", "123456", "CAR_PRICE", "4500000", "CAR_REGION", "Valparaíso", "CAR_DESC", "Único dueño"};
        for (int i = 0; i < fields.length; i += 2) car.putString(fields[i], fields[i + 1]);
        PlanFragment plan = new PlanFragment();
        plan.setArguments(car);
        // commitNow runs the transaction at once, so the plan frames are already in main's view
        // tree when findViewById looks for them on the next line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container_main, plan).commitNow();
        // The frame picks the plan; the plan field sent later shows Frame1 as plan 1 and Frame3 as
        // plan 3.
        main.findViewById(frame).performClick();
        await(() -> shown() instanceof PublishFragment);
        return (PublishFragment) shown();
    }

    /**
     * Returns the parts of the first acelera.php request recorded in the test, so a test that
     * publishes twice reads its first attempt.
     */
    private Map<String, List<String>> publish(PublishFragment publish) throws Exception {
        // idauto 31 in this success answer is the id the payment page address carries later.
        answers.put("/acelera.php", "{\"exito\":true,\"idauto\":31}");
        answers.put("/obtener-vendedor.php", "{\"resultados\":[]}");
        // Both answers are stubbed before the tap, because the success path goes straight on to
        // MySalesFragment, which the next line waits for.
        publish.buttonPublish.performClick();
        await(() -> shown() instanceof MySalesFragment);
        return parts(requestsTo("/acelera.php").get(0));
    }

    @Test
    public void planOneSendsTheCarWithPhotosInSlotOrderAndShowsMySales() throws Exception {
        PublishFragment publish = openPlan(R.id.Frame1);
        assertEquals(6, publish.items.length);
        assertNull(publish.videoItem);
        // Each photo is one solid colour in its own file, so every upload can be matched to the
        // file it came from; gallery and camera sources are mixed on purpose.
        String red = galleryPhoto(publish.items[0], Color.RED);
        String green = cameraPhoto(publish.items[1], Color.GREEN);
        String blue = galleryPhoto(publish.items[2], Color.BLUE);
        // Only the slot right after the last filled one is enabled: with slots 0 to 2 filled, slot
        // 3 opens and slot 4 stays off.
        assertTrue(publish.items[3].isEnabled());
        assertFalse(publish.items[4].isEnabled());
        // The drop swaps the two slots: red, green, blue becomes blue, green, red, which is the
        // order the parts imagen0 to imagen2 are checked in.
        drag(publish.items[2], publish.items[0]);

        Map<String, List<String>> sent = publish(publish);
        assertEquals("Publicación exitosa", ShadowToast.getTextOfLatestToast());
        assertFile(blue, sent.get("imagen0"));
        assertFile(green, sent.get("imagen1"));
        assertFile(red, sent.get("imagen2"));
        // Only filled slots are uploaded, and plan one never sends a video part.
        assertFalse(sent.containsKey("imagen3") || sent.containsKey("video"));
        // The server's names differ from the bundle keys: CAR_BRAND arrives as marca, CAR_KMS as
        // kilometraje, and idusuario is the signed-in user.
        String[] fields = {"plan", "1", "marca", "Toyota", "modelo", "Corolla", "kilometraje", "123456", "precio", "4500000",
                "region", "Valparaíso", "descripcion", "Único dueño", "idusuario", "7"};
        for (int i = 0; i < fields.length; i += 2) assertEquals(fields[i + 1], sent.get(fields[i]).get(0));
        // The session token travels in a header, not in the form.
        assertEquals("tok7", requestsTo("/acelera.php").get(0).getHeader("X-Acelera-Token"));
        // Plan one ends without a payment page; startedActivity drains every started intent while
        // it looks for one.
        assertNull(startedActivity(WebpayActivity.class));
    }

    @Test
    public void galleryPhotoOnAFilledSlotReplacesItWithoutOpeningANewSlot() throws Exception {
        PublishFragment publish = openPlan(R.id.Frame1);
        galleryPhoto(publish.items[0], Color.RED);
        String blue = galleryPhoto(publish.items[1], Color.BLUE);
        // Picking again on filled slot 0 replaces its photo, so two slots stay filled and slot 2,
        // not slot 3, is the next one enabled.
        String yellow = galleryPhoto(publish.items[0], Color.YELLOW);
        assertTrue(publish.items[2].isEnabled());
        assertFalse(publish.items[3].isEnabled());

        Map<String, List<String>> sent = publish(publish);
        assertFile(yellow, sent.get("imagen0"));
        assertFile(blue, sent.get("imagen1"));
        assertNull(sent.get("imagen2"));
    }

    @Test
    public void removedPhotoIsNotUploadedAndTheOthersMoveUp() throws Exception {
        PublishFragment publish = openPlan(R.id.Frame2);
        assertEquals(12, publish.items.length);
        galleryPhoto(publish.items[0], Color.RED);
        String green = galleryPhoto(publish.items[1], Color.GREEN);
        String blue = galleryPhoto(publish.items[2], Color.BLUE);
        // After the delete is confirmed, the later photos shift up: green goes to slot 0 and blue
        // to slot 1, so slot 2 becomes the open empty slot.
        removePhoto(publish.items[0]);
        assertTrue(publish.items[2].isEnabled());
        assertFalse(publish.items[3].isEnabled());

        Map<String, List<String>> sent = publish(publish);
        assertFile(green, sent.get("imagen0"));
        assertFile(blue, sent.get("imagen1"));
        assertNull(sent.get("imagen2"));
    }

    @Test
    public void refusedPublishLetsTheUserTryAgain() throws Exception {
        PublishFragment publish = openPlan(R.id.Frame1);
        // A refused answer shows the same toast as a failed connection.
        answers.put("/acelera.php", "{\"exito\":false}");
        publish.buttonPublish.performClick();
        // No screen change follows a refusal, so settle waits for the call and its callback
        // instead of await on a fragment.
        settle();
        assertEquals("Problema conectando con el servidor", ShadowToast.getTextOfLatestToast());
        // The progress bar must be hidden again; the successful publish on the next line shows
        // that the button still works.
        assertEquals(View.INVISIBLE, publish.progressBar.getVisibility());
        publish(publish);
    }

    /** A real mp4: one timed track of one-second samples "s0", "s1", ... */
    private static File movie(int seconds) throws Exception {
        TextTrackImpl track = new TextTrackImpl();
        // Line i runs from i s to i+1 s, in milliseconds, so movie(90) holds 90 one-second samples
        // with the texts s0 to s89.
        for (int i = 0; i < seconds; i++) track.getSubs().add(new TextTrackImpl.Line(i * 1000L, i * 1000L + 1000, "s" + i));
        Movie movie = new Movie();
        movie.addTrack(track);
        File file = File.createTempFile("clip", ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    /** Opens the trimmer, lets its video load (90 s), starts the cut at startMs and saves. */
    private static Intent trim(Intent started, int startMs) throws Exception {
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, started).setup().get();
        String path = started.getStringExtra(PublishFragment.EXTRA_VIDEO_PATH);
        // The shadow player prepares only sources it has info for; this info gives a 90000 ms clip
        // with no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(90000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Under Robolectric the VideoView never prepares on its own, so the prepared player is
        // handed to the trimmer's listener as if playback were ready.
        shadowOf(trimmer.videoView).getOnPreparedListener().onPrepared(player);
        // Seek bar progress is in milliseconds: 10000 starts the cut at 10 s.
        trimmer.seekBarStart.setProgress(startMs);
        trimmer.buttonSave.performClick();
        // Saving ends by finishing the activity; the result intent carries the cut file's path
        // under "result".
        await(trimmer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        return shadowOf(trimmer).getResultIntent();
    }

    @Test
    public void planThreeSendsATrimmedVideoAndThePaymentPageEndsRejected() throws Exception {
        // Picking a video from the gallery is done with this permission granted.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PublishFragment publish = openPlan(R.id.Frame3);
        assertEquals(18, publish.items.length);
        String red = galleryPhoto(publish.items[0], Color.RED);
        answerDialog(publish.videoItem, 0, new Intent().setData(FakeGallery.add(movie(90))));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The trimmer is asked for a 30000 ms cut, so a 90 s clip cut from 10 s covers the samples
        // s10 to s39.
        assertEquals(30000, started.getIntExtra(PublishFragment.VIDEO_TOTAL_DURATION, 0));
        Intent result = trim(started, 10000);
        String cut = result.getStringExtra("result");
        Track track = MovieCreator.build(cut).getTracks().get(0);
        long total = 0;
        for (long duration : track.getSampleDurations()) total += duration;
        // Sample durations are in timescale units, so their sum divided by the timescale gives the
        // 30 seconds of the cut.
        assertEquals(30, total / track.getTrackMetaData().getTimescale());
        // A text sample carries a length prefix ahead of its text, hence endsWith rather than
        // equals; s10 proves the cut starts at the chosen 10 s.
        assertTrue(StandardCharsets.UTF_8.decode(track.getSamples().get(0).asByteBuffer()).toString().endsWith("s10"));
        // Handing the trimmer's result back to main is what gives PublishFragment the cut as its
        // video.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);

        Map<String, List<String>> sent = publish(publish);
        assertEquals("3", sent.get("plan").get(0));
        assertFile(red, sent.get("imagen0"));
        assertFile(cut, sent.get("video"));

        // Publishing plan three starts WebpayActivity, which is built here from the very intent
        // main started.
        WebpayActivity webpay = Robolectric.buildActivity(WebpayActivity.class, startedActivity(WebpayActivity.class)).setup().get();
        String page = shadowOf(webpay.webView).getLastLoadedUrl();
        // The payment address joins the idauto from the publish answer with the user's token.
        assertEquals(ApiUtils.BASE_URL + "pagar.php?&idauto=31&token=tok7", page);
        WebViewClient browser = shadowOf(webpay.webView).getWebViewClient();
        // Finishing the payment page itself must leave the activity open.
        browser.onPageFinished(webpay.webView, page);
        assertFalse(webpay.isFinishing());
        // The payment page answers unpaid by sending the browser on to its rejection address.
        browser.onPageFinished(webpay.webView, ApiUtils.BASE_URL + "pagar.php?action=rechazo&idauto=31&token=tok7");
        assertTrue(webpay.isFinishing());
        assertEquals("Transacción rechazada", ShadowToast.getTextOfLatestToast());
    }
}
