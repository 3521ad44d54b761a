/*
 * Array adapter for a spinner whose first entry is shown gray in the drop-down and cannot be
 * chosen there, while every later entry is black and selectable.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class spinnerAdapter extends ArrayAdapter<String>{

    spinnerAdapter(Context context, int resId) {
        super(context, resId);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View mView = super.getDropDownView(position, convertView, parent);
        TextView mTextView = (TextView) mView;
        if (position == 0) {
            mTextView.setTextColor(Color.GRAY);
        } else {
            mTextView.setTextColor(Color.BLACK);
        }
        return mView;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
