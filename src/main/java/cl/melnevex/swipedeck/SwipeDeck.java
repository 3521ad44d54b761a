/*
 * Keeps up to three adapter views stacked in the frame and turns gestures on the top card into
 * drags, swipes or taps. The views are rebuilt from the adapter whenever its data changes or the
 * index moves. The list cards and the field index move together: the card at list position i
 * always shows adapter position index + i. A swipe removes the head of the list, advances index
 * and appends the next view at the bottom. Touch handling records the down point and the card
 * touched, and later events act only while that card is still on top; swipes and taps are reported
 * through SwipeDeckCallback.
 */
package cl.melnevex.swipedeck;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of cards made by an adapter, shown from the current adapter index on with the top card
 * on top. The top card is dragged or swiped away to the left or right, and taps on its profile
 * image or its pager are passed to the callback.
 */
public class SwipeDeck extends FrameLayout {

    /**
     * At most this many cards are in the layout at once, besides a swiped card still animating
     * out, which is no longer in cards.
     */
    private static final int VISIBLE_CARDS = 3;
    /**
     * Passed to swipeOut for swipes finished by a gesture; swipes made through the public methods
     * use the caller's duration.
     */
    private static final int SWIPE_DURATION = 300;

    private Adapter adapter;
    private DataSetObserver observer;
    private SwipeDeckCallback callback;

    /**
     * Adapter position of the top card. It is the adapter's count once every card was swiped.
     */
    private int index;

    /**
     * The cards shown, top card first; the card at i has the adapter position index + i.
     */
    private List<CardContainer> cards = new ArrayList<>();

    /**
     * Handed to each CardContainer only when its card is created, so changing them affects only
     * cards built afterwards, by a later swipe or rebuild.
     */
    private int leftImageId;
    private int rightImageId;
    /**
     * Looked up inside the touched card's view on a tap to decide which callback method fires.
     */
    private int profileImageId;
    private int pagerId;

    /**
     * Distance in pixels a finger must travel from the down point before the gesture counts as a
     * move instead of a tap.
     */
    private int touchSlop;
    /**
     * Gesture state set on ACTION_DOWN and read by the later events of the same gesture.
     */
    private CardContainer touched;
    private float downX;
    private float downY;
    private boolean moved;
    private boolean dragEnabled;

    public SwipeDeck(Context context) {
        this(context, null);
    }

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Any change or invalidation in the adapter rebuilds every card, keeping index but
        // clamping it to the new count.
        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }

            @Override
            public void onInvalidated() {
                rebuild();
            }
        };
    }

    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one, so the old adapter no longer
        // triggers rebuilds; the new adapter must be non-null, as it is registered directly.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // A new adapter always starts from its first item.
        index = 0;
        rebuild();
    }

    public void setCallback(SwipeDeckCallback callback) {
        this.callback = callback;
    }

    public void setLeftImage(int id) {
        leftImageId = id;
    }

    public void setRightImage(int id) {
        rightImageId = id;
    }

    public void setProfileImage(int id) {
        profileImageId = id;
    }

    public void setPager(int id) {
        pagerId = id;
    }

    public int getAdapterIndex() {
        return index;
    }

    public int numberOfCards() {
        return cards.size();
    }

    public CardContainer getTopCard() {
        return cards.isEmpty() ? null : cards.get(0);
    }

    /**
     * The adapter's item id of the top card, or -1 when no card is shown.
     */
    public long getTopCardItemId() {
        return cards.isEmpty() ? -1 : adapter.getItemId(index);
    }

    public void swipeTopCardLeft(int duration) {
        swipeTopCard(false, duration);
    }

    public void swipeTopCardRight(int duration) {
        swipeTopCard(true, duration);
    }

    /**
     * Brings back the last swiped card, so the index goes one down but never below 0.
     */
    public void unSwipeCard() {
        // The index is first clamped to the count, so after a shrink it steps back from the last
        // item: index 5 with count 3 gives min 3, minus 1, so 2; index 0 gives max(0, -1), so 0.
        index = Math.max(0, Math.min(index, adapter.getCount()) - 1);
        rebuild();
    }

    private void rebuild() {
        // Every card view is dropped and built again; a swiped card still animating is not in
        // cards, so it stays until its own end action removes it.
        for (CardContainer card : cards)
            removeView(card.getCard());
        cards.clear();
        index = Math.min(index, adapter.getCount());
        // Fills up to VISIBLE_CARDS while adapter items remain: with count 4 and index 2 only two
        // cards are added.
        while (cards.size() < VISIBLE_CARDS && index + cards.size() < adapter.getCount())
            addCard();
    }

    /**
     * Adds the card that follows the last one shown, under all the others.
     */
    private void addCard() {
        // The new card follows the last one shown: with index 3 and two cards shown, it is
        // position 5.
        int position = index + cards.size();
        View view = adapter.getView(position, null, this);
        cards.add(new CardContainer(view, position, leftImageId, rightImageId));
        // Inserting at child index 0 draws the view under all the others, so the first card in the
        // list, the top card, is drawn last and stays on top.
        addView(view, 0);
    }

    private void swipeTopCard(boolean right, int duration) {
        if (cards.isEmpty())
            return;
        // The list and index change before the animation starts, so getTopCard and getAdapterIndex
        // already give the next card while the old one flies out.
        final CardContainer top = cards.remove(0);
        index++;
        // One card is appended to refill the stack, only while adapter items remain after the last
        // one shown.
        if (index + cards.size() < adapter.getCount())
            addCard();
        // The old view stays in the layout during the animation and is removed only in the end
        // action.
        top.swipeOut(right, duration, new Runnable() {
            @Override
            public void run() {
                removeView(top.getCard());
            }
        });
        // The callback fires right away, not when the animation ends.
        if (callback != null) {
            if (right)
                callback.cardSwipedRight(top.getId());
            else
                callback.cardSwipedLeft(top.getId());
        }
    }

    /**
     * The deck takes every touch while it shows a card, so its children never get them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !cards.isEmpty();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Offsets from the down point in screen coordinates; on ACTION_DOWN they use the previous
        // gesture's point but are not used there.
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        // A drag must pass a third of the deck's width to end as a swipe: on a 1080-pixel-wide
        // deck that is 360 pixels.
        float threshold = getWidth() / 3f;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = getTopCard();
                if (touched == null)
                    return false;
                downX = event.getRawX();
                downY = event.getRawY();
                moved = false;
                // Without a callback every card can be dragged; the choice is fixed for the whole
                // gesture.
                dragEnabled = callback == null || callback.isDragEnabled(touched.getId());
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the slop is passed, moved stays true, so coming back near the down point
                // does not turn the gesture into a tap.
                if (Math.hypot(dx, dy) > touchSlop)
                    moved = true;
                // If a swipe made in code replaced the top card mid-gesture, the touched card is
                // no longer on top and is not moved.
                if (moved && dragEnabled && touched == getTopCard())
                    touched.drag(dx, dy, threshold);
                break;
            case MotionEvent.ACTION_UP:
                if (touched != getTopCard())
                    break;
                // A gesture that never passed the slop is a tap; a horizontal drag past the
                // threshold swipes toward the side of dx, positive meaning right; anything else
                // sends the card back.
                if (!moved)
                    tapped(event.getRawX(), event.getRawY());
                else if (dragEnabled && Math.abs(dx) > threshold)
                    swipeTopCard(dx > 0, SWIPE_DURATION);
                else
                    touched.reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touched == getTopCard())
                    touched.reset();
                break;
        }
        return true;
    }

    private void tapped(float x, float y) {
        if (callback == null)
            return;
        // The profile image is checked first, so where it overlaps the pager only mbClickedProfile
        // fires; a tap on neither view reports nothing.
        if (isInside(touched.getCard().findViewById(profileImageId), x, y))
            callback.mbClickedProfile();
        else if (isInside(touched.getCard().findViewById(pagerId), x, y))
            callback.mbClickedPager(x, y);
    }

    /**
     * True when the screen point x, y falls on the view.
     */
    private boolean isInside(View view, float x, float y) {
        // A missing view, or one not shown, never counts as hit.
        if (view == null || !view.isShown())
            return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The ranges are half-open: a view at x 100 with width 50 takes 100 up to but not
        // including 150.
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    /**
     * What the deck reports: swipes with the card's adapter position, and taps.
     */
    public interface SwipeDeckCallback {

        /**
         * Given the id of the swiped card's container, called as soon as the swipe starts.
         */
        void cardSwipedLeft(long position);

        void cardSwipedRight(long position);

        /**
         * Asked once per gesture on ACTION_DOWN with the touched card's id; false still allows a
         * tap but never a drag or swipe.
         */
        boolean isDragEnabled(long position);

        /**
         * Given the tap's raw screen coordinates.
         */
        void mbClickedPager(float x, float y);

        void mbClickedProfile();
    }
}
