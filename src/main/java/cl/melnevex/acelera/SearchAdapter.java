/*
 * Adapts a SearchList to a ListView with the row layout the caller chooses, one row per Search.
 * Rows are reused through convertView, and both text views are set on every call, so a recycled
 * row shows only the current search.
 */
package cl.melnevex.acelera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cl.melnevex.acelera.models.Search;
import cl.melnevex.acelera.models.SearchList;

/**
 * Rows of MySearchesFragment: the text of each saved Search and how many cars it matches. It
 * reads the SearchList live, so removing an entry there and notifying is enough.
 */
public class SearchAdapter extends BaseAdapter {

    private Context context;
    private int layoutResourceId;
    private SearchList data;

    public SearchAdapter(Context context, int layoutResourceId, SearchList data) {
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
            row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
        }
        Search search = data.get(position);

        TextView textViewSearch = (TextView) row.findViewById(R.id.textViewSearch);
        textViewSearch.setText(search.getTexto());

        TextView textViewResults = (TextView) row.findViewById(R.id.textViewResults);
        // getResultados is joined as it is, e.g. 12 shows "12 resultados", and 1 also gets the
        // plural.
        textViewResults.setText(search.getResultados() + " resultados");

        return row;
    }
}
