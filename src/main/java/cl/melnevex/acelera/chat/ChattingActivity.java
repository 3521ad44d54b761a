/*
 * Shows one chat room from the local database and sends new messages over the shared
 * ChatConnection socket. onCreate reads the room, avatar and nick extras, wires the list and the
 * send button, attaches itself as a ChatObserver and loads the room. Each update from the
 * connection moves to the UI thread and calls refresh, which rereads the whole room rather than
 * appending one message. The activity detaches in onDestroy, so attach and detach must stay
 * paired.
 */
package cl.melnevex.acelera.chat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cl.melnevex.acelera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation: the stored messages of the "ROOM" extra, a field to write and a send button.
 * Sent messages come back from the server through ChatConnection, which ChatDBManager stores;
 * this screen then reloads the room.
 */
public class ChattingActivity extends AppCompatActivity implements ChatObserver {
    RecyclerView recyclerView;
    EditText editTextMessage;
    Button buttonSend;
    ChattingAdapter adapter;
    List<ChatEntry> items = new ArrayList<ChatEntry>();
    String room;
    String avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);

        // room keys both the database reads and the emitted message, and it is null when the extra
        // is absent.
        room = getIntent().getStringExtra("ROOM");
        avatar = getIntent().getStringExtra("AVATAR");
        getSupportActionBar().setTitle(getIntent().getStringExtra("NICK"));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewChat);
        editTextMessage = (EditText) findViewById(R.id.editTextMessage);
        buttonSend = (Button) findViewById(R.id.buttonSend);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation anchored at the bottom, next to the
        // input field.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps this list, so refresh only has to refill it.
        adapter = new ChattingAdapter(this, items);
        recyclerView.setAdapter(adapter);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editTextMessage.getText().toString();
                // Null or zero-length text sends nothing, but whitespace-only text is not empty
                // and is sent.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                ChatConnection chatConnection = ChatConnection.getInstance();
                if (chatConnection.isConnected()) {
                    chatConnection.emit("nuevoMensaje", room, text);
                    // The field is cleared only when connected, so text typed while offline stays
                    // for another try.
                    editTextMessage.setText("");
                } else {
                    Toast.makeText(ChattingActivity.this, "No hay conexión con el chat..", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Stays attached until onDestroy, so updates keep reloading the room while the screen is
        // in the background.
        ChatConnection.getInstance().attach(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        ChatConnection.getInstance().detach(this);
        super.onDestroy();
    }

    /**
     * Marks the room read and reloads it from the local database.
     */
    private void refresh() {
        ChatDBManager db = ChatDBManager.getInstance();
        db.setAsRead(room);
        // Clearing and refilling the same list object the adapter holds, then notifying it,
        // redraws everything; assigning a new list to items would leave the adapter on the old
        // one.
        items.clear();
        items.addAll(db.getChatFrom(room, avatar));
        adapter.notifyDataSetChanged();
        if (items.size() > 0) {
            // Jumps to the newest entry, e.g. index 4 of 5 entries; the size check avoids asking
            // for position -1 in an empty room.
            recyclerView.scrollToPosition(items.size() - 1);
        }
    }

    /**
     * Runs on the socket thread after ChatDBManager (attached first) stored the message.
     */
    @Override
    public void update(Object... args) {
        // Views may be touched only on the main thread, so the reload is posted there instead of
        // running on the socket thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void disconnect() {

    }
}
