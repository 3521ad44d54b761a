// Stand-in for the over-scroll decorator library (me.everything.android.ui.overscroll), written
// for this project from the app's calls only.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Gives a scroll view an elastic edge: dragging past the top or bottom pulls the view along
 * (damped) and it springs back when released.
 */
public class OverScrollDecoratorHelper {

    private static final float DAMPING = 0.4f;

    /**
     * Returns nothing, whereas the library's setUpOverScroll returns an IOverScrollDecor for the
     * caller to keep.
     */
    public static void setUpOverScroll(ScrollView scrollView) {
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            float lastY;
            float offset;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().cancel();
                        offset = v.getTranslationY() / DAMPING;
                        lastY = event.getRawY();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float dy = event.getRawY() - lastY;
                        lastY = event.getRawY();
                        boolean atEdge = (dy > 0 && !v.canScrollVertically(-1)) || (dy < 0 && !v.canScrollVertically(1));
                        if (offset == 0 && !atEdge) {
                            return false;
                        }
                        float next = offset + dy;
                        // Dragging back past the resting place ends the over-scroll.
                        offset = offset != 0 && Math.signum(next) != Math.signum(offset) ? 0 : next;
                        v.setTranslationY(offset * DAMPING);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (offset != 0) {
                            offset = 0;
                            v.animate().translationY(0).setDuration(250).start();
                        }
                        return false;
                }
                return false;
            }
        });
    }
}
