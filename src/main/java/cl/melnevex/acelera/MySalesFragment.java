/*
 * Shows the current user's published cars and lets the user open, add or delete one. onCreateView
 * sets up the new-sale button and the list listeners, and calls getData, which fills sales_data
 * from getSales and binds a new adapter. A tap opens CarViewFragment for that car. A long press
 * asks for confirmation and calls removeCar; when the server reports success, the row is dropped
 * and a dialog leads to FeedBackDeleteActivity. The list rows, the click handlers and the deletion
 * all index into the same sales_data object, so a list position always points into it.
 */
package cl.melnevex.acelera;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.SaleList;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.feedBack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MySalesFragment extends Fragment {
    SaleAdapter adapter;
    ListView listView;
    FloatingActionButton buttonNewSale;
    ProgressBar progressBar;

    /**
     * One list object for the fragment's lifetime; the adapter receives this same object, so
     * setResultados and remove change what the list shows.
     */
    final SaleList sales_data = new SaleList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sales, container, false);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        buttonNewSale = (FloatingActionButton) rootView.findViewById(R.id.buttonNewSale);
        buttonNewSale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Publicar nueva... lanzar fragment
                Fragment fragment = new CarNewFragment();

                // Replaces the whole content area in the activity's container_main; the back stack
                // entry lets Back return to this list.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_main, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // The request is only queued here; its callback comes later, after listView is assigned at
        // 557.
        getData();

        listView = (ListView) rootView.findViewById(R.id.listViewSales);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment fragment = new CarViewFragment();

                Bundle bundle = new Bundle();
                // position indexes sales_data's results; ID carries that car's idauto, and
                // IMAGE_URL carries its image.
                bundle.putInt("ID", sales_data.getResultados().get(position).getIdauto());
                bundle.putString("IMAGE_URL", sales_data.getResultados().get(position).getImagen());
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.container_main, fragment);
                fragmentTransaction.commit();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning true consumes the long press, so the normal item click does not fire
                // as well.
                removeItem(position);

                return true;
            }
        });

        return rootView;
    }

    /**
     * Each successful answer replaces the list contents and binds a new adapter, so calling it
     * again refreshes the list.
     */
    public void getData() {
        APIService service = ApiUtils.getAPIService();
        UserInfo user = UserInfo.getInstance();

        service.getSales(user.getToken(), user.getID()).enqueue(new Callback<SaleList>() {
            @Override
            public void onResponse(Call<SaleList> call, final Response<SaleList> response) {
                // The user may have left the list before the answer arrived.
                if (getActivity() == null) return;
                if (response.isSuccessful()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The shared list is filled before the adapter is built over it.
                            sales_data.setResultados(response.body().getResultados());
                            adapter = new SaleAdapter(getActivity(), R.layout.row_sale, sales_data);
                            // An exception from setAdapter is caught and dropped, and the progress
                            // bar is still hidden.
                            try {
                                listView.setAdapter(adapter);
                            }
                            catch (Exception e) {}

                            // The bar is hidden only after a successful answer; on a failure or an
                            // error status it stays visible.
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<SaleList> call, Throwable t) {
                Log.w("", "Error");
            }
        });
    }

    /**
     * position is captured at the long press and used only after confirmation, so the list must
     * not change in between or a different car is targeted.
     */
    private void removeItem(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("¡Cuidado!");
        builder.setMessage("¿Estás seguro que quieres eliminar tu publicación?");
        builder.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                APIService service = ApiUtils.getAPIService();
                UserInfo.getInstance();
                // Sends the idauto of the row at the captured position together with the user's
                // token.
                service.removeCar(UserInfo.getInstance().getToken(), sales_data.get(position).getIdauto()).enqueue(new Callback<feedBack>() {
                    @Override
                    public void onResponse(Call<feedBack> call, Response<feedBack> response) {
                        // The user may have left the screen before the answer arrived.
                        if (getActivity() == null) return;
                        if (response.isSuccessful()) {
                            feedBack fb = response.body();
                            // The row is removed, and the success dialog shown, only when the
                            // server reports getExito() as true.
                            if (fb.getExito()) {
                                // Eliminar el item de la lista
                                removeItemFromList(position);
                                showFeedback();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<feedBack> call, Throwable t) {
                        Log.w("", "Error");
                    }
                });
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The dialog cannot be cancelled, so the user has to press OK, which opens
     * FeedBackDeleteActivity.
     */
    private void showFeedback() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("¡Éxito!");
        builder.setMessage("Hemos eliminado tu publicación").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(getActivity(), FeedBackDeleteActivity.class);
                startActivity(intent);
            }
        });
        builder.show();

    }

    /**
     * Removes the row from the shared list first, so the adapter sees one item fewer when
     * notified.
     */
    protected void removeItemFromList(int position) {
        sales_data.remove(position);
        adapter.notifyDataSetChanged();
        // O super lento, pero parece forzar el cambio de lista
        adapter.notifyDataSetInvalidated();
    }

}
