/*
 * Keeps one shared socket.io connection to the chat server and passes incoming chat messages to
 * registered observers. init must run first: it stores the context used for the saved timestamp
 * and opens the socket. On connect, the user is announced with connectUser, and once the server
 * acknowledges, messages newer than the saved timestamp are requested. Each newChatMessage event
 * calls update on the observers and then moves the timestamp to the current time. disconnect
 * closes the socket, tells each observer to drop its own listeners and clears the socket field.
 */
package cl.melnevex.acelera.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cl.melnevex.acelera.models.UserInfo;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatConnection {
    private static String TAG = "ChatConnection";
    /**
     * Read from a JVM system property, falling back to the default address when the property is
     * unset.
     */
    public static final String URL_CHAT_SERVER = System.getProperty("acelera.chat.url", "https://chat.example");
    public static final String URL_CHAT_MEDIA = "https://media.example/galeria/";
    private static ChatConnection instance;
    private static Context context;
    public Socket socket;
    // Attached and detached on the UI thread while the socket thread walks it to notify.
    private List<ChatObserver> observers = new CopyOnWriteArrayList<ChatObserver>();
    public boolean onLine=false;

    /**
     * Created on the first call and reused afterwards, so all callers share the same socket and
     * observer list.
     */
    public static ChatConnection getInstance() {
        if (instance == null) {
            instance = new ChatConnection();
        }
        return instance;
    }

    /**
     * forceNew makes IO.socket open a separate connection instead of reusing one for the same
     * address, and reconnection lets the client retry after drops.
     */
    public void init(Context context) {
        ChatConnection.context = context;
        try {
            IO.Options opts = new IO.Options();
            opts.reconnection = true;
            opts.timeout = -1;
            opts.forceNew = true;
            // A socket not yet connected (MainActivity started again before it connected) is
            // closed, not left reconnecting beside the new one.
            if (socket != null) {
                socket.disconnect();
            }
            socket = IO.socket(URL_CHAT_SERVER, opts);
            // Both handlers are added to each new socket, since the listeners of a closed socket
            // do not carry over.
            socket.on("newChatMessage", onNewMessage);
            socket.on("connect", onConnect);
            socket.connect();
            Log.i(TAG,"init");
        } catch (URISyntaxException e) {
            Log.e(TAG,"init");
        }
    }

    /**
     * socket is null before init and after disconnect, and both cases report false here.
     */
    public boolean isConnected(){
        if(socket!=null) {
            Log.i(TAG, "isConnected");
            return socket.connected();
        }else{
            Log.i(TAG, "NOT isConnected");
            return false;
        }
    }

    public void disconnect() {
        try {
            socket.disconnect();
            socket.off("newChatMessage", onNewMessage);
            Log.i(TAG,"disconnect ");

        }catch(Exception e){
            Log.e(TAG,"disconnect");
        }
        for(ChatObserver item:observers)
            if(item!=null) {
                item.disconnect();
            }
        // With the field cleared, isConnected returns false and the fragment's loadData skips its
        // requests until init runs again.
        this.socket=null;
    }

    public void emit(String command,Object... args){
        Log.i(TAG,"emit "+command);
        socket.emit(command,args);
    }

    /**
     * The stored time is in milliseconds and is sent in whole seconds: 90,500 ms is sent as 90,
     * and with nothing stored, 0 is sent.
     */
    public void getLatestMessages() {
        long lastTimestamp = getLastTimestamp();
        Log.i(TAG,"emit obtenerMensajesAntiguos "+lastTimestamp/1000);
        socket.emit("obtenerMensajesAntiguos",lastTimestamp / 1000);
    }

/*  Observers */
    public void attach(ChatObserver obs){
        observers.add(obs);
        Log.i(TAG,"attach "+obs.getClass());
    }
    public void detach(ChatObserver obs){
        observers.remove(obs);
    }
    /**
     * When called from onNewMessage, this runs on the thread that delivered the socket event, so
     * each update must move its UI work to the UI thread itself.
     */
    public void notifyAllObservers(Object... args){
        try {
            for (ChatObserver item : observers)
                if (item != null) {
                    item.update(args);
                    Log.i(TAG, "notifyAllObservers " + item.getClass());
                }
        }catch(Exception e){
        }
    }
    public void removeAllObservers(){
        observers.clear();
        Log.i(TAG,"removeAllObservers ");
    }


/*  SharedPreferences ChatTimestamps */
    private void saveTimestamp() {
        // Needs the context stored by init, so it can only run after init.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        // commit writes synchronously before returning.
        ed.putLong("LAST_CHAT_RECEIVED_TIME", (new Date()).getTime());
        ed.commit();
        Log.i(TAG,"saveTimestamp");
    }

    private long getLastTimestamp() {
        long lastReceivedTime;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        lastReceivedTime = sp.getLong("LAST_CHAT_RECEIVED_TIME", 0);
        Log.i(TAG,"getLastTimestamp");
        return (lastReceivedTime);
    }

/*  Callbacks*/
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            notifyAllObservers(args);
            // The fetch mark advances when a message arrives, not when the fetch is requested, so
            // messages not yet delivered when the connection drops are requested again.
            saveTimestamp();
            Log.i(TAG,"onNewMessage ");
        }
    };

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i(TAG,"onConnect");
            UserInfo usr = UserInfo.getInstance();
            usr.getToken();
            onLine = true;
            try {
                Log.i(TAG,"emit connectUser");
                // The Ack runs when the server answers connectUser, and older messages are
                // requested only after that answer.
                socket.emit("connectUser", usr.getFirstName(),usr.getToken(), new Ack() {
                    @Override
                    public void call(Object... args) {
                        Log.i(TAG,"Ack connectUser");
                        getLatestMessages();
                    }
                });
            }catch(NullPointerException e){
                Log.e(TAG,"onConnect");
            }
        }
    };
}
