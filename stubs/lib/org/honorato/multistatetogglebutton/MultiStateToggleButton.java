// Stand-in for the multi-state toggle button library (org.honorato.multistatetogglebutton),
// written for this project from the app's calls only.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A row of buttons of which at most one is chosen. The labels come from the layout's
 * android:entries array; the value is the chosen button's index, or -1 when none is.
 */
public class MultiStateToggleButton extends LinearLayout {

    private int value = -1;

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) {
            setElements(entries);
        }
    }

    public void setElements(CharSequence[] elements) {
        removeAllViews();
        for (int i = 0; i < elements.length; i++) {
            final int index = i;
            Button button = new Button(getContext());
            button.setText(elements[i]);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(index);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setValue(-1);
    }

    public int getValue() {
        return value;
    }

    /**
     * Tells no listener of the change, unlike the library's toggle button, which reports changes
     * through an OnValueChangedListener that this stub has no way to set.
     */
    public void setValue(int value) {
        this.value = value;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == value);
            getChildAt(i).setAlpha(i == value ? 1f : 0.5f);
        }
    }
}
