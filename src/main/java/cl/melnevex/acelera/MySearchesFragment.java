/*
 * Shows the signed-in user's saved searches in a list loaded from the REST service, and lets the
 * user open a search, delete one or start a new one. onCreateView inflates the layout, wires the
 * new-search button, starts getData, then attaches the tap and long-press listeners. getData's
 * callback fills the shared search_data list and builds the adapter over it. A tap opens
 * HomeFragment with the search id, or a notice dialog when that search has zero results. A long
 * press asks for confirmation, calls the server's remove endpoint and, when the server reports
 * success, drops the row locally through removeItemFromList; every screen change replaces
 * container_main and is added to the back stack.
 */
package cl.melnevex.acelera;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.SearchList;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.feedBack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MySearchesFragment extends Fragment {

    private static final String TAG = "MySearchesFragment";
    FloatingActionButton buttonNewSearch;
    SearchAdapter adapter;
    ListView listView;
    /**
     * Shared by every part of the fragment: the fetch callback overwrites its contents, both click
     * handlers index into it by list position, and the adapter is built over this same instance,
     * so a removal through it is what the list shows after notification.
     */
    final SearchList search_data = new SearchList();
    ProgressBar progressBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_searches, container, false);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

        buttonNewSearch = (FloatingActionButton) view.findViewById(R.id.buttonNewSearch);
        // Opens SearchFragment in container_main; the back stack entry lets Back return to this
        // list.
        buttonNewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SearchFragment searchFragment = new SearchFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack
                transaction.replace(R.id.container_main, searchFragment);
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.commit();
            }
        });

        // listView is assigned only after this call; the enqueued callback that sets its adapter
        // runs when the request completes, after onCreateView has finished.
        getData();

        //Create a ListView of the user's searches
        listView = (ListView) view.findViewById(R.id.listViewSearches);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // A search whose result count is 0 shows the "no matches" dialog instead of
                // navigating; otherwise the search at the same position supplies its id below.
                if(search_data.getResultados().get(position).getResultados()==0)
                    showDialog();
                else{
                    Bundle args = new Bundle();

                    // HomeFragment receives the search id under the key "idbusqueda".
                    args.putInt("idbusqueda", search_data.get(position).getIdbusqueda());

                    Fragment targetFragment = new HomeFragment();
                    targetFragment.setArguments(args);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.container_main, targetFragment);

                    // Commit the transaction
                    transaction.commit();
                }
            }
        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                removeItem(position);
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire for the same gesture.
                return true;
            }
        });


        return view;
    }


    /**
     * Gets data from REST and fill searches list
     */
    public void getData(){

        APIService mAPIService = ApiUtils.getAPIService();

        UserInfo user = UserInfo.getInstance();

        // Sends the singleton's token and user id; until a successful response arrives there is no
        // adapter, and no rows to tap or long-press.
        Call<SearchList> call = mAPIService.getSearches(user.getToken(),user.getID());

        call.enqueue(new Callback<SearchList>() {
            @Override
            public void onResponse(Call<SearchList> call, final Response<SearchList> response) {
                // Only a successful status updates the list; for any other status code nothing in
                // this callback changes the view.
                if(response.isSuccessful()) {
                    try {
                        // If the fragment is detached, getActivity() returns null and the call
                        // throws; the catch below logs that and hides the spinner.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Copies the server's results into the existing search_data
                                // instead of replacing the object, since the final reference is
                                // what the click handlers and the adapter read.
                                search_data.setResultados(response.body().getResultados());

                                adapter = new SearchAdapter(getActivity(), R.layout.row_search, search_data);

                                listView.setAdapter(adapter);

                                progressBar.setVisibility(View.INVISIBLE);

                            }
                        });
                    }catch (Exception e){
                        Log.w(TAG,"Resultados recibidos fuera de contexto");
                        progressBar.setVisibility(View.INVISIBLE);
                    }


                }
            }

            @Override
            public void onFailure(Call<SearchList> call, Throwable t) {
                // Network or conversion failure: the list stays empty and only the spinner is
                // hidden.
                Log.w("", "Error");
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Remove the selected item from list and server cache
     * @param position
     */
    private void removeItem(final int position){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Borrar");
        alertDialogBuilder.setMessage("¿Seguro que desea eliminar esta búsqueda?");

        alertDialogBuilder.setPositiveButton("Sí",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        APIService mAPIService = ApiUtils.getAPIService();
                        UserInfo user = UserInfo.getInstance();

                        // position was captured when the dialog was opened; the id is read from
                        // search_data when the user confirms.
                        Call<feedBack> call = mAPIService.removeSearch(UserInfo.getInstance().getToken(),search_data.get(position).getIdbusqueda());

                        call.enqueue(new Callback<feedBack>() {
                            @Override
                            public void onResponse(Call<feedBack> call, final Response<feedBack> response) {
                                if(response.isSuccessful()) {
                                    // The local row is removed only when the server answers with
                                    // exito true; any other answer leaves the list unchanged.
                                    if(response.body().getExito()){
                                        removeItemFromList(position);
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

        alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Remove item from app list
     * @param position
     */
    protected void removeItemFromList(int position) {
        // Removes by position from the same SearchList the adapter was built with, then notifies
        // the adapter so the ListView redraws without a new fetch.
        search_data.remove(position);
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
    }


    /**
     * Informs the user that a search has no matches yet; it is used by the tap handler when the
     * result count is 0.
     */
    private void showDialog(){

        final AlertDialog helpDialog = new AlertDialog.Builder(getActivity())
                .setTitle("¡Ups! No hay coincidencias")
                .setMessage("Pero... ¡trabajaremos para encontrar el mejor resultado para ti y te avisaremos!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Center the title and message once the dialog is shown
        helpDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog) {

                // The dialog's views exist only once it is shown, which is why these lookups run
                // in onShow; the null checks skip centering when a layout lacks either id.
                TextView title = (TextView) helpDialog.findViewById(R.id.alertTitle);
                if (title != null) {
                    title.setGravity(Gravity.CENTER);
                }
                TextView message = (TextView) helpDialog.findViewById(android.R.id.message);

                if (message != null) {
                    message.setGravity(Gravity.CENTER);
                }
            }
        });

        helpDialog.show();
    }
}
