/*
 * Adapts a SaleList to a ListView, using the row layout the caller passes in and building each row
 * from one Sale. Rows are recycled through convertView, and every field is set again on each call,
 * so a reused row never keeps an older sale's photo, model or price.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.melnevex.acelera.models.Sale;
import cl.melnevex.acelera.models.SaleList;

import java.util.Locale;

/**
 * Rows of MySalesFragment: photo, model and price of each Sale. It reads the SaleList live, so
 * removing an entry there and notifying is enough to update the list.
 */
public class SaleAdapter extends BaseAdapter {

    private Context context;
    private int layoutResourceId;
    private SaleList data;

    public SaleAdapter(Context context, int layoutResourceId, SaleList data) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an entry before it is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Inflated with attachToRoot false because the ListView adds the row to itself.
            row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
        }
        Sale sale = data.get(position);

        ImageView imageCar = (ImageView) row.findViewById(R.id.imageCar);
        // Glide replaces any earlier load on a recycled ImageView, so an old sale's image does not
        // land in this row.
        GlideApp.with(context)
                .load(sale.getImagen())
                .placeholder(R.drawable.placeholder2)
                .into(imageCar);

        TextView textViewModel = (TextView) row.findViewById(R.id.textViewModel);
        textViewModel.setText(sale.getModelo());

        // Same grouping as the car screens: 4500000 becomes "$4.500.000".
        TextView textViewPrice = (TextView) row.findViewById(R.id.textViewPrice);
        textViewPrice.setText("$" + String.format(Locale.getDefault(), "%,d", sale.getPrecio()).replace(",", "."));

        return row;
    }
}
