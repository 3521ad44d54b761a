/*
 * Tests of the home swipe deck open the main screen with a stubbed car feed. They act on it with
 * drags, the three buttons and taps at screen points, then check the top card's text, the votes
 * sent and the activities started. Votes are compared as "carId:value" strings in the order they
 * were sent. deckRules builds a SwipeDeck on a plain activity with an ArrayAdapter, to test the
 * deck on its own without the app.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cl.melnevex.swipedeck.SwipeDeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home swipe deck: cards, votes, the last card back, refills, photo and owner taps, ads. */
public class SwipeDeckTest extends HomeTestBase {

    @Test
    public void homeFeedFillsTheDeckWithEachCar() throws Exception {
        // Owner 20 is shown as "Beto 20", and 125000 kms with a price of 4500000 come out with
        // dots as thousands separators.
        openMain(list(car(1, 20, "Kia", "Rio", 125000, 4500000), car(2, 21, "Toyota", "Yaris", 8000, 12000000)));

        // The home search is sent with singuardar set to "true".
        assertEquals("true", form(requestsTo("/buscar-auto.php").get(0)).get("singuardar"));
        assertEquals(2, deck().numberOfCards());
        assertEquals("Beto 20", top(R.id.textViewProfileName));
        assertEquals("Kia Rio 2015", top(R.id.textViewDescription));
        assertEquals("125.000 kms • $4.500.000", top(R.id.textViewDescription2));
    }

    @Test
    public void swipesSendTheCarsVoteAndVolverBringsTheLastCardBack() throws Exception {
        openMain(list(car(1, 20, "Kia", "Rio", 1, 1), car(2, 20, "Kia", "Morning", 1, 1), car(3, 20, "Toyota", "Yaris", 1, 1)));

        // A drag of half the deck's width to the right votes 1 for car 1; button_one then votes -1
        // for car 2, leaving car 3 on top.
        drag(deck(), deck().getWidth() / 2f);
        settle();
        click(R.id.button_one);
        assertEquals(Arrays.asList("1:1", "2:-1"), votes());
        assertEquals("Toyota Yaris 2015", top(R.id.textViewDescription));

        // button_two brings back the last swiped card (car 2) without sending a third vote.
        click(R.id.button_two);
        assertEquals("Kia Morning 2015", top(R.id.textViewDescription));
        assertEquals(2, votes().size());
    }

    @Test
    public void theSwipeThatEmptiesTheDeckIsVotedThenTheNextCarsOrNoCarsShow() throws Exception {
        // This stub is the next page of cars, requested when the deck runs empty.
        answers.put("/mas-intereses.php", list(car(5, 20, "Suzuki", "Swift", 1, 1)));
        openMain(list(car(1, 20, "Kia", "Rio", 1, 1)));

        // The vote for the last card is sent before the refill, and the refilled car then becomes
        // the top card with the buttons still shown.
        click(R.id.button_three);
        assertEquals(Arrays.asList("1:1"), votes());
        assertEquals("Suzuki Swift 2015", top(R.id.textViewDescription));
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_one).getVisibility());

        // An empty refill leaves the deck at zero cards, shows the no-cars text and hides the
        // buttons.
        answers.put("/mas-intereses.php", list());
        click(R.id.button_one);
        assertEquals(Arrays.asList("1:1", "5:-1"), votes());
        assertEquals(2, requestsTo("/mas-intereses.php").size());
        assertEquals(0, deck().numberOfCards());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewNoCars).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_one).getVisibility());
    }

    @Test
    public void tapsOnACardPageItsPhotosPlayItsVideoAndOpenItsOwner() throws Exception {
        // The car has three media items: two images and then a video.
        openMain(list(car(1, 20, "Kia", "Rio", 1, 1, "a.png:imagen", "b.png:imagen", "c.mp4:video")));
        CustomViewPager pager = (CustomViewPager) deck().getTopCard().getCard().findViewById(R.id.pager);
        Point screen = new Point();
        main.getWindowManager().getDefaultDisplay().getSize(screen);
        float y = middle(pager)[1];

        // A tap at 90% of the screen width moves forward one page. A tap at the middle moves from
        // page 1 back to page 0, but on the video page it starts a viewer instead.
        tap(screen.x * 0.9f, y);
        assertEquals(1, pager.getCurrentItem());
        tap(screen.x / 2f, y);
        assertEquals(0, pager.getCurrentItem());
        tap(screen.x * 0.9f, y);
        tap(screen.x * 0.9f, y);
        assertEquals(2, pager.getCurrentItem());
        tap(screen.x / 2f, y);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        assertTrue(video.getDataString().endsWith("c.mp4"));

        // A tap on the owner's picture opens ProfileActivity with the card's owner id (20) as the
        // ID extra.
        float[] owner = middle(deck().getTopCard().getCard().findViewById(R.id.imageProfile));
        tap(owner[0], owner[1]);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(20, profile.getIntExtra("ID", -1));
    }

    /** Ads: the first at max(its cada_cuanto, spacing) swipes, each next one spacing after, then again. */
    @Test
    public void anAdShowsAfterTheSwipesItAsksForAndTheNextAfterItsOwn() throws Exception {
        // With spacing 2, the first ad comes at max(1, 2) = 2 swipes, then at 4 and 6. Ads are
        // taken in turn (Seguro, Revisión, Seguro), so an odd count means Seguro.
        String ads = ad("Seguro", 1) + "," + ad("Revisión", 3);
        // Eight cars keep the deck from emptying during seven swipes, so no refill gets in the way
        // of the count.
        String[] cars = new String[8];
        for (int i = 0; i < cars.length; i++) cars[i] = car(i + 1, 20, "Kia", "Rio", 1, 1);
        openMain(feed(ads, 2, cars));

        List<Integer> adsAfter = new ArrayList<>();
        for (int swipe = 1; swipe <= 7; swipe++) {
            click(R.id.button_three);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(PublicidadActivity.class.getName())) {
                adsAfter.add(swipe);
                // The ad screen is built from the intent that was started, to check the text and
                // buttons it shows.
                Activity ad = Robolectric.buildActivity(PublicidadActivity.class, started).setup().get();
                assertEquals(adsAfter.size() % 2 == 1 ? "Seguro" : "Revisión", text(ad, R.id.textViewPublicidad));
                assertEquals("Ver", text(ad, R.id.buttonOpen));
                ad.findViewById(R.id.buttonClose).performClick();
                assertTrue(ad.isFinishing());
            }
        }
        assertEquals(Arrays.asList(2, 4, 6), adsAfter);
    }

    /** A refused vote is told and the emptied deck still refills; a failed refill stops its progress. */
    @Test
    public void aRefusedVoteIsToldAndAFailedRefillStopsItsProgress() throws Exception {
        answers.put("/mas-intereses.php", list(car(5, 20, "Suzuki", "Swift", 1, 1)));
        openMain(list(car(1, 20, "Kia", "Rio", 1, 1)));
        // With the vote endpoint unstubbed, the vote is refused and its toast is expected; the
        // emptied deck must still refill.
        answers.remove("/interes.php");
        click(R.id.button_three);
        assertEquals("Error Client Error", ShadowToast.getTextOfLatestToast());
        assertEquals("Suzuki Swift 2015", top(R.id.textViewDescription));

        // With the server down, the next refill fails, and its progress bar must not be left
        // showing.
        server.shutdown();
        click(R.id.button_one);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBarHome).getVisibility());
    }

    /** SwipeDeck's own rules: drag threshold, unSwipeCard's bounds, -1 for an empty deck. */
    @Test
    public void deckRules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeDeck deck = new SwipeDeck(activity);
        activity.setContentView(deck);
        final List<String> swipes = new ArrayList<>();
        deck.setCallback(new SwipeDeck.SwipeDeckCallback() {
            public void cardSwipedLeft(long position) { swipes.add("L" + position); }
            public void cardSwipedRight(long position) { swipes.add("R" + position); }
            public boolean isDragEnabled(long position) { return true; }
            public void mbClickedPager(float x, float y) { }
            public void mbClickedProfile() { }
        });
        // Four items give only three cards, so the deck holds at most three at a time.
        deck.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c", "d"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, deck.numberOfCards());

        // unSwipeCard with nothing swiped leaves item 0 on top.
        deck.unSwipeCard();
        assertEquals(0, deck.getTopCardItemId());
        // A drag must go past a third of the width: third-1 does not swipe, third+1 swipes right
        // (R0) and -third-1 swipes left (L1).
        float third = deck.getWidth() / 3f;
        drag(deck, third - 1);
        assertEquals(0, deck.getTopCardItemId());
        drag(deck, third + 1);
        drag(deck, -third - 1);
        deck.swipeTopCardLeft(0);
        deck.swipeTopCardRight(0);
        assertEquals(Arrays.asList("R0", "L1", "L2", "R3"), swipes);
        // An empty deck reports -1, and a further swipe is ignored, so the list stays at four.
        assertEquals(-1, deck.getTopCardItemId());
        deck.swipeTopCardRight(0);
        assertEquals(4, swipes.size());

        // The last card (3) comes back as the only card.
        deck.unSwipeCard();
        assertEquals(3, deck.getTopCardItemId());
        assertEquals(1, deck.numberOfCards());
    }

    /**
     * Builds one ad entry of the feed, with its image under ApiUtils.BASE_URL and every as its
     * cada_cuanto.
     */
    private static String ad(String text, int every) {
        return "{\"texto_cerrar\":\"Cerrar\",\"texto_abrir\":\"Ver\",\"texto_publicidad\":\"" + text
                + "\",\"imagen_url\":\"" + cl.melnevex.acelera.helpers.ApiUtils.BASE_URL + "ad.png\",\"url_publicidad\":\"x\",\"cada_cuanto\":" + every + "}";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
