/*
 * A ViewPager whose swiping can be switched off through setPagingEnabled. While disabled it
 * neither consumes touches nor intercepts them from its children, so pages change only through
 * setCurrentItem, as CustomViewPagerAdapter's doAction does.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    /**
     * Starts true in the constructor, so paging works until it is turned off.
     */
    private boolean enabled;
    private Context context;
    private int CLICK_ACTION_THRESHOLD = 200;
    private float startX;
    private float startY;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.enabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.enabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.enabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            // Returning false lets child views keep receiving the touch stream.
            return false;
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Counts a gesture as a click when it moved at most 200 px on each axis, e.g. dx 150 and dy 30
     * pass, while dx 250 does not.
     */
    private boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(endY - startY);
        if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
            return false;
        }
        return true;
    }
}
