// Stand-in for the material range bar library (com.appyvet.materialrangebar), written for this
// project from the app's calls only.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two pins over the ticks tickStart..tickEnd (step tickInterval, read from the layout).
 * Dragging moves the nearer pin to the nearest tick and reports the new range to the listener.
 */
public class RangeBar extends View {

    /** Told the pin indices and values whenever a pin lands on a new tick. */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart;
    private float tickInterval;
    private int tickCount;
    private int leftIndex;
    private int rightIndex;
    private boolean draggingLeft;
    private OnRangeBarChangeListener listener;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        tickStart = a.getFloat(R.styleable.RangeBar_tickStart, 0);
        float tickEnd = a.getFloat(R.styleable.RangeBar_tickEnd, 5);
        tickInterval = a.getFloat(R.styleable.RangeBar_tickInterval, 1);
        a.recycle();
        tickCount = Math.round((tickEnd - tickStart) / tickInterval) + 1;
        leftIndex = 0;
        rightIndex = tickCount - 1;
        float density = getResources().getDisplayMetrics().density;
        radius = 10 * density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(3 * density);
        activePaint.setColor(0xFF1976D2);
        activePaint.setStrokeWidth(3 * density);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Indices are stored without any bounds check, so out-of-range or crossed pins are kept as
     * given, unlike the library's RangeBar, which throws IllegalArgumentException for indices
     * outside its ticks.
     */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        leftIndex = leftPinIndex;
        rightIndex = rightPinIndex;
        changed();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public String getLeftPinValue() {
        return valueAt(leftIndex);
    }

    public String getRightPinValue() {
        return valueAt(rightIndex);
    }

    private String valueAt(int index) {
        float value = tickStart + index * tickInterval;
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
        }
    }

    private float xOf(int index) {
        float width = getWidth() - 2 * radius;
        return radius + (tickCount > 1 ? width * index / (tickCount - 1) : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (4 * radius), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    /**
     * Draws only the bar, its active stretch and two plain circles, with no tick marks or value
     * labels, unlike the library, which draws ticks and pins that show their values.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(xOf(0), y, xOf(tickCount - 1), y, linePaint);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, activePaint);
        canvas.drawCircle(xOf(leftIndex), y, radius, activePaint);
        canvas.drawCircle(xOf(rightIndex), y, radius, activePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - 2 * radius;
        int index = width <= 0 ? 0 : Math.round((event.getX() - radius) / width * (tickCount - 1));
        index = Math.max(0, Math.min(tickCount - 1, index));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                draggingLeft = Math.abs(event.getX() - xOf(leftIndex)) < Math.abs(event.getX() - xOf(rightIndex))
                        || (leftIndex == rightIndex && event.getX() < xOf(leftIndex));
                // Falls through: a tap moves the pin too.
            case MotionEvent.ACTION_MOVE:
                // A pin stops at the other one rather than passing it.
                if (draggingLeft && Math.min(index, rightIndex) != leftIndex) {
                    leftIndex = Math.min(index, rightIndex);
                    changed();
                } else if (!draggingLeft && Math.max(index, leftIndex) != rightIndex) {
                    rightIndex = Math.max(index, leftIndex);
                    changed();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
