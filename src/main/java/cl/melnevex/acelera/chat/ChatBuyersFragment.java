/*
 * Lists chats with users of type "comprador" in a ListView, and a horizontal row built from the
 * interesesSinChat reply; both are filled from socket replies. onCreateView reads the optional
 * car, user and nick arguments and registers this fragment as a ChatConnection observer. It then
 * wires one adapter to data and one to contactsTop, and loadData asks the server for both lists.
 * The replies arrive in callbackUserList and callbackIntereses on the socket thread and are copied
 * into the adapter lists on the UI thread. update and onResume refresh each row's last message and
 * unread mark from ChatDBManager, and onDestroyView removes the observer and both listeners.
 */
package cl.melnevex.acelera.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import cl.melnevex.acelera.R;
import cl.melnevex.acelera.models.Buyer;
import cl.melnevex.acelera.models.BuyerList;
import cl.melnevex.acelera.models.Interested;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatBuyersFragment extends Fragment implements ChatObserver{
    static final String TAG = "ChatBuyersFragment";
    Context context;
    public ContactAdapter adapter;
    public ChatContactAdapter adapterChat;
    /**
     * Backing list of the ListView adapter; it is only replaced or reordered on the UI thread, and
     * each row keeps its room id so later refreshes can look up its messages.
     */
    List<Contact> data = new ArrayList<>();
    /**
     * Backing list of the horizontal RecyclerView adapter, refilled from each interesesSinChat
     * reply.
     */
    List<Contact> contactsTop = new ArrayList<>();
    BuyerList buyers = new BuyerList();
    BuyerList sellers = new BuyerList();
    ProgressBar progressBar;
    RecyclerView recyclerView;
    ListView listView;
    Interested[] interested;
    /**
     * -1 means no chat to open; after the matching chat has been opened it is set back to -1, so
     * later userList replies do not open it again.
     */
    int idauto = -1;
    int idusuario = -1;
    String nick = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_buyer, container, false);
        context = getActivity();
        listView = (ListView) v.findViewById(R.id.list_view_buyers_chat);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_chats);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        // Arguments are absent when the activity had no car id, so the -1 and empty defaults stay.
        Bundle extras = getArguments();
        if (extras != null) {
            idusuario = extras.getInt("ID_USER", -1);
            idauto = extras.getInt("ID_CAR", -1);
            nick = extras.getString("NICK", "");
        }

        ChatConnection cs = ChatConnection.getInstance();
        // From here on, each new chat message also calls update; the observer is removed again in
        // onDestroyView.
        cs.attach(this);

        adapter = new ContactAdapter(getActivity(), contactsTop);
        recyclerView.setAdapter(adapter);

        adapterChat = new ChatContactAdapter(getActivity(), R.layout.row_chat_list, data);
        listView = (ListView) v.findViewById(R.id.list_view_buyers_chat);
        listView.setAdapter(adapterChat);
        // Runs after both adapters exist, because the replies it triggers write through them.
        loadData();

        return v;
    }


    private void loadData() {
        ChatConnection chatConnection = ChatConnection.getInstance();
        // While the socket is still connecting (MainActivity opens this screen from a chat notice
        // right after starting it), both lists are requested once it connects.
        if (chatConnection.isConnected()) {
            // emit returns the socket, so on adds the reply listener to that same socket; the
            // listeners are fields, so disconnect can remove these exact objects with off.
            chatConnection.socket.emit("obtenerIntereses").on("interesesSinChat", callbackIntereses);
            chatConnection.socket.emit("obtenerPiezas").on("userList", callbackUserList);
        } else if (chatConnection.socket != null) {
            // once drops this listener after its first run, so a later reconnect does not send the
            // requests again from here; with no socket at all, nothing is requested.
            chatConnection.socket.once("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    loadData();
                }
            });
        }
    }


    /**
     * Handles the userList reply, where args[0] is a JSON array of Buyer entries. Only entries
     * with tipo "comprador" become rows, sorted with the newest last message first, and the chat
     * for the car passed in is opened when its room is among them.
     */
    private Emitter.Listener callbackUserList = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Gson gson = new GsonBuilder().create();
                // Any failure from here on, such as bad JSON or a missing field, is caught below
                // and ignored; a failure before the UI post leaves data and the ListView
                // unchanged.
                Buyer[] b = gson.fromJson(args[0].toString(), Buyer[].class);
                Intent i = null;

                // The intent exists only when a car id was passed in; it is used only if the room
                // of that car and user is found.
                if (idauto != -1) {
                    i = new Intent(getActivity(), ChattingActivity.class);
                }
                int c = b.length;

                //extraer compradores
                buyers.getResultados().clear();
                for (int n = 0; n < c; n++) {
                    if (b[n].getTipo().equals("comprador")) {
                        buyers.getResultados().add(b[n]);
                    }
                }

                int l = buyers.getResultados().size();
                ChatDBManager db = ChatDBManager.getInstance();
                final List<Contact> rows = new ArrayList<>();
                boolean abrir = false;
                for (int n = 0; n < l; n++) {
                    Buyer comprador = buyers.getResultados().get(n);
                    // Room id is the car id, a dash, then the user id; car 12 and user 5 give
                    // "12-5", the key passed to ChatDBManager for the last message, unread flag
                    // and date below.
                    String room = String.format("%s-%s", comprador.getIdauto(), comprador.getIdusuario());
                    int idcomprador = comprador.getIdotrousuario();
                    //Si se indicó un auto, abrir directamente su chat: la pieza idauto-idusuario
                    if ((idauto != -1) && room.equals(String.format("%s-%s", idauto, idusuario))) {
                        i.putExtra("ID_USER", idusuario);
                        i.putExtra("ID_OTHER_USER", idcomprador);
                        i.putExtra("ID_CAR", idauto);
                        i.putExtra("ROOM", String.format("%s-%s", idauto, idusuario));
                        i.putExtra("AVATAR", String.format("%s%s", ChatConnection.URL_CHAT_MEDIA, comprador.getImagen()));
                        i.putExtra("NICK", comprador.getUsuario());
                        abrir = true;
                    }

                    // Last message, unread flag and date come from the local ChatDBManager, not
                    // from the reply; the stored room lets onResume and update refresh the row
                    // later.
                    rows.add(new Contact(comprador.getIdusuario(), comprador.getIdotrousuario(), comprador.getUsuario(), String.format("%s%s", ChatConnection.URL_CHAT_MEDIA, comprador.getImagen()), db.lastMessage(room), comprador.getIdauto(), true, db.hasUnread(room),room
                            ,db.lastMessageDate(room)));
                }
                // rhs is compared with lhs, so the order is descending by date and the most recent
                // chat comes first.
                Collections.sort(rows, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        return rhs.lastMessageDate.compareTo(lhs.lastMessageDate);
                    }
                });
                // Socket callbacks run off the UI thread; the list the ListView reads and the
                // views are only touched through runOnUiThread and only while attached.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            data.clear();
                            data.addAll(rows);
                            adapterChat.notifyDataSetChanged();
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                // The chat opens after the rows are posted, and idauto is cleared so only the
                // first reply containing its room opens it.
                if (idauto != -1 && abrir) {
                    getActivity().startActivity(i);
                    idauto = -1;
                }

            } catch (Exception e) {
                System.out.print("");
            }

        }
    };

    /**
     * Handles the interesesSinChat reply, where args[0] is a JSON array of Interested entries;
     * each becomes a contact with no room, no message and a null date.
     */
    private Emitter.Listener callbackIntereses = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
                Gson gson = new GsonBuilder().create();
                interested = gson.fromJson(args[0].toString(), Interested[].class);
                final List<Contact> top = new ArrayList<>();
                final int interestedCount=interested.length;

            for (Interested i : interested) {
                    try{
                        // An entry that fails to convert is skipped and the rest are still added;
                        // these contacts live only in contactsTop, which update and onResume do
                        // not touch.
                        top.add(new Contact(i.getIdotrousuario(),i.getIdotrousuario(), i.getUsuario(), i.getImagen(), "", i.getIdauto(), false, false, "",null ));
                }catch (Exception ex){
                    System.out.print(interestedCount);
                }
                }

                // The list the row's adapter reads is swapped on the UI thread, as in userList.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactsTop.clear();
                            contactsTop.addAll(top);

                            // The row is hidden when the server sent no entries; interestedCount
                            // counts entries received, not those added.
                            if(interestedCount==0){
                                recyclerView.setVisibility(View.GONE);
                            }else {
                                recyclerView.setVisibility(View.VISIBLE);
                            }

                            adapter.notifyDataSetChanged();
                            // Setting each adapter again after notifying makes its list rebind all
                            // rows.
                            recyclerView.setAdapter(adapter);
                            adapterChat.notifyDataSetChanged();
                            listView.setAdapter(adapterChat);

                        }
                    });
                }
            }
    };

    @Override
    public void onResume() {
        super.onResume();
        ChatDBManager dba = ChatDBManager.getInstance();

        for (Contact contact : data){

            contact.setAdditionalInfo(dba.lastMessage(contact.room));
            contact.setUnreadMessages(dba.hasUnread(contact.room));

        }

        adapterChat.notifyDataSetChanged();
        listView.setAdapter(adapterChat);

    }

    @Override
    public void update(Object... args) {
        // Called on the socket thread; the list the ListView reads is refreshed and sorted on the
        // UI thread, as in userList.
        if(isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatDBManager dba = ChatDBManager.getInstance();
                    for (Contact contact : data){
                        //Actualizando información adicional "último mensaje"
                        contact.setAdditionalInfo(dba.lastMessage(contact.room));
                        //Si hay mensajes no leidos
                        contact.setUnreadMessages(dba.hasUnread(contact.room));
                        contact.setLastMessageDate(dba.lastMessageDate(contact.room));
                    }
                    //Ordenar por fecha el último mensaje
                    Collections.sort(data, new Comparator<Contact>() {
                        @Override
                        public int compare(Contact lhs, Contact rhs) {
                            return rhs.lastMessageDate.compareTo(lhs.lastMessageDate);
                        }
                    });
                    adapterChat.notifyDataSetChanged();
                    listView.setAdapter(adapterChat);
                }
            });
        }
        }

    /**
     * The observer and the socket listeners added in onCreateView go with its view, so a later
     * view or chat screen does not add a second set beside them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ChatConnection.getInstance().detach(this);
        disconnect();
    }

    @Override
    public void disconnect() {
        try {
            Log.w("ChatConnection", "ChatBuyersFragment");
            ChatConnection cs = ChatConnection.getInstance();
            cs.socket.off("interesesSinChat", callbackIntereses);
            cs.socket.off("userList", callbackUserList);
        }catch (Exception e){
            System.out.print("Ocurrió un problema desconectando el chat");
        }
    }
}
