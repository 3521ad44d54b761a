/*
 * Shows the user's chat contacts with sellers and keeps them current from the socket and the local
 * message store. onCreateView reads the optional user, car and nick arguments, registers as a
 * ChatConnection observer, binds data to the ListView and requests the room list. Each userList
 * reply keeps only sellers, adds the last message, unread flag and date from ChatDBManager, sorts
 * newest first and swaps the rows in; a matching car argument opens that chat once. Observer
 * updates and onResume refresh the same rows from the database, and onDestroyView removes the
 * observer and the socket listeners.
 */
package cl.melnevex.acelera.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cl.melnevex.acelera.R;
import cl.melnevex.acelera.models.Buyer;
import cl.melnevex.acelera.models.BuyerList;

import com.google.gson.GsonBuilder;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatSellersFragment extends Fragment implements ChatObserver {
    ChatContactAdapter adapterChat;
    ListView listView;
    /**
     * The adapter reads this list, so it is replaced or re-sorted only from code running on the UI
     * thread.
     */
    List<Contact> data = new ArrayList<Contact>();
    /**
     * Reused across replies: cleared and refilled on the socket thread.
     */
    BuyerList sellers = new BuyerList();

    /**
     * -1 means no chat to open; a car id from the arguments opens that car's chat on the first
     * reply that contains it.
     */
    int idauto = -1;
    int idusuario = -1;
    String nick = "";
    static final String TAG = "ChatSellersFragment";
    /**
     * A new room on the server triggers a fresh room request, whose userList reply rebuilds the
     * list.
     */
    private Emitter.Listener callbackNewRoom = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w(TAG, "newRoom");
            ChatConnection
                    .getInstance()
                    .socket.emit("obtenerPiezas");
        }
    };

    /**
     * Rebuilds data from the userList reply. The list swap and the adapter refresh are posted to
     * the UI thread, where the ListView reads data.
     */
    private Emitter.Listener callbackUserList = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Buyer[] buyers = (new GsonBuilder()).create().fromJson(args[0].toString(), Buyer[].class);
                Intent i = null;

                // The intent exists only when a car id was passed, and the match below checks the
                // same condition before using it.
                if (idauto != -1) i = new Intent(getActivity(), ChattingActivity.class);
                sellers.getResultados().clear();

                // Only entries whose tipo is exactly vendedor are kept.
                for (Buyer b : buyers) {
                    if (b.getTipo().equals("vendedor")) sellers.getResultados().add(b);
                }
                int size = sellers.getResultados().size();
                boolean launch = false;
                ChatDBManager chatDBManager = ChatDBManager.getInstance();
                final List<Contact> rows = new ArrayList<Contact>();
                for (int i2 = 0; i2 < size; i2++) {
                    Buyer seller = sellers.getResultados().get(i2);
                    // The room key is car id, hyphen, user id; car 12 and user 7 give 12-7, the
                    // key used for every ChatDBManager lookup below.
                    String room = String.format("%s-%s", seller.getIdauto(), seller.getIdusuario());

                    // The launch intent takes its user id and room from the arguments, and its
                    // avatar and nick from the matching seller; if several sellers share the car,
                    // the last one's avatar and nick win.
                    if (idauto != -1 && seller.getIdauto() == idauto) {
                        i.putExtra("ID_USER", idusuario);
                        i.putExtra("ID_CAR", idauto);
                        i.putExtra("ROOM", String.format("%s-%s", idauto, idusuario));
                        i.putExtra("AVATAR", String.format("%s%s", ChatConnection.URL_CHAT_MEDIA, seller.getImagen()));
                        i.putExtra("NICK", seller.getUsuario());
                        launch = true;
                    }

                    rows.add(new Contact(
                            seller.getIdusuario(),
                            seller.getIdotrousuario(),
                            seller.getUsuario(),
                            String.format("%s%s", ChatConnection.URL_CHAT_MEDIA, seller.getImagen()),
                            chatDBManager.lastMessage(room),
                            seller.getIdauto(),
                            true,
                            chatDBManager.hasUnread(room),
                            room,
                            chatDBManager.lastMessageDate(room)

                    ));
                }
                // Descending by date text, so rooms with no messages have an empty date, which
                // sorts lowest and lands at the end.
                Collections.sort(rows, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        return rhs.lastMessageDate.compareTo(lhs.lastMessageDate);
                    }
                });
                // rows is built apart from data, so data is only touched in the posted swap; a
                // detached fragment skips the swap entirely.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            data.clear();
                            data.addAll(rows);
                            adapterChat.notifyDataSetChanged();
                        }
                    });
                }
                if (idauto != -1 && launch) {
                    getActivity().startActivity(i);
                    // Reset so later userList replies, which follow every new room, do not open
                    // the chat again.
                    idauto = -1;
                }

            } catch (Exception e) {
                System.out.print("");
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_sellers, container, false);

        listView = view.findViewById(R.id.list_view_sellers_chat);

        // All three arguments are optional; missing ones keep -1 and empty defaults.
        Bundle b = this.getArguments();
        if (b != null) {
            idusuario = b.getInt("ID_USER", -1);
            idauto = b.getInt("ID_CAR", -1);
            nick = b.getString("NICK", "");
        }

        // Attached before loading so database-driven refreshes reach this view.
        ChatConnection.getInstance().attach(this);

        adapterChat = new ChatContactAdapter(getActivity(), R.layout.row_chat_list, data);

        listView.setAdapter(adapterChat);
        loadData();
        return view;
    }

    /**
     * While the socket is still connecting, the list is requested once it connects.
     */
    private void loadData() {
        ChatConnection chatConnection = ChatConnection.getInstance();
        if (chatConnection.isConnected()) {
            chatConnection.socket.emit("obtenerPiezas");
            chatConnection.socket.on("userList", callbackUserList);
            chatConnection.socket.on("notificarNuevaPieza", callbackNewRoom);
        } else if (chatConnection.socket != null) {
            // once removes itself after the first connect, and the retry then takes the connected
            // branch; with no socket at all, nothing is requested.
            chatConnection.socket.once("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    loadData();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatDBManager chatDBManager = ChatDBManager.getInstance();

        for (Contact info : data) {
            info.setAdditionalInfo(chatDBManager.lastMessage(info.room));
            info.setUnreadMessages(chatDBManager.hasUnread(info.room));
        }
        adapterChat.notifyDataSetChanged();
        listView.setAdapter(adapterChat);
    }


    /**
     * Called by ChatConnection on the socket thread. Refreshes every contact from the local
     * database and re-sorts by last message date, on the UI thread where the ListView reads data.
     */
    @Override
    public void update(Object... args) {
        if (isAdded()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Three database reads run on the UI thread for each contact, so the cost
                    // grows with the number of rooms.
                    ChatDBManager chatDBManager = ChatDBManager.getInstance();

                    for (Contact info : data) {
                        info.setAdditionalInfo(chatDBManager.lastMessage(info.room));
                        info.setUnreadMessages(chatDBManager.hasUnread(info.room));
                        info.setLastMessageDate(chatDBManager.lastMessageDate(info.room));
                    }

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

    /**
     * Removes the userList and new-room listeners.
     */
    @Override
    public void disconnect() {
        // A null socket throws inside the try, and the error is only printed.
        try {
            ChatConnection.getInstance().socket.off("userList", callbackUserList);
            ChatConnection.getInstance().socket.off("notificarNuevaPieza", callbackNewRoom);
        } catch (Exception e) {
            System.out.print("Hubo un problema desconectando el chat");
        }

    }
}
