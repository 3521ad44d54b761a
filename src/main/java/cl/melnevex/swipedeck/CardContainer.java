/*
 * Wraps one adapter-made card view for the swipe deck. drag is called while the card follows the
 * finger, and then reset returns the card or swipeOut throws it off with an end callback. Each
 * step updates translation, rotation and the left and right overlay images together.
 */
package cl.melnevex.swipedeck;

import android.view.View;

/**
 * One card of the SwipeDeck: the card view made by the adapter and its adapter position. It moves
 * the card while it is dragged and shows the left or right image by the drag direction.
 */
public class CardContainer {

    private View card;
    private long id;
    private View leftImage;
    private View rightImage;

    CardContainer(View card, long id, int leftImageId, int rightImageId) {
        this.card = card;
        this.id = id;
        // findViewById returns null when the card has no such child, and setImageAlpha skips null
        // images, so both overlays are optional.
        leftImage = card.findViewById(leftImageId);
        rightImage = card.findViewById(rightImageId);
        // Starts with both overlays hidden.
        showImages(0);
    }

    public View getCard() {
        return card;
    }

    /**
     * The adapter position of this card.
     */
    public long getId() {
        return id;
    }

    /**
     * Moves the card by dx, dy and shows the image of that side, fully at the threshold.
     */
    void drag(float dx, float dy, float threshold) {
        card.setTranslationX(dx);
        card.setTranslationY(dy);
        // Rotation grows with the drag relative to the card width, e.g. 150 px on a 300 px card
        // tilts 7.5 degrees; Math.max(1, ...) avoids dividing by zero before layout gives a width.
        card.setRotation(15 * dx / Math.max(1, card.getWidth()));
        // The ratio is clamped to -1..1, e.g. a threshold of 200 and dx of -100 give -0.5, which
        // shows the left image at half opacity and hides the right one.
        showImages(Math.max(-1, Math.min(1, dx / threshold)));
    }

    /**
     * Animates the card back to its place and hides both images.
     */
    void reset() {
        card.animate().translationX(0).translationY(0).rotation(0).setDuration(200);
        showImages(0);
    }

    /**
     * Animates the card out of the deck to one side, then runs end.
     */
    void swipeOut(boolean right, int duration, Runnable end) {
        // Moving twice the card width to that side clears the card from its resting spot;
        // withEndAction runs end once the animation finishes.
        float x = (right ? 2 : -2) * card.getWidth();
        card.animate().translationX(x).rotation(right ? 30 : -30).setDuration(duration).withEndAction(end);
    }

    /**
     * A negative amount shows the left image, a positive one the right image, 0 hides both.
     */
    private void showImages(float amount) {
        setImageAlpha(leftImage, -amount);
        setImageAlpha(rightImage, amount);
    }

    private void setImageAlpha(View image, float alpha) {
        if (image == null)
            return;
        // A negative alpha is clamped to 0 and that image is made invisible, so only the image on
        // the dragged side shows.
        image.setAlpha(Math.max(0, alpha));
        image.setVisibility(alpha > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
