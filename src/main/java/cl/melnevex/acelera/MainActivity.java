/*
 * Runs the main screen, which keeps a bottom menu in container_menu and the selected content
 * fragment in container_main. onCreate asks for storage and camera permissions and calls init.
 * init connects the shared chat connection, registers this activity as its observer, sets up the
 * top bar, and on first creation commits the menu and the home content. Launch extras can then
 * open a chat (tipo 2) or push a search result view (tipo 1). Menu taps come back through menu(),
 * and setActive only changes which entry is highlighted; the field current records that entry for
 * both. The unread chat badge is recomputed from the database on resume and raised by one on each
 * observer update.
 */
package cl.melnevex.acelera;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cl.melnevex.acelera.chat.ChatActivity;
import cl.melnevex.acelera.chat.ChatConnection;
import cl.melnevex.acelera.chat.ChatDBManager;
import cl.melnevex.acelera.chat.ChatObserver;
import cl.melnevex.acelera.chat.ChattingActivity;
import cl.melnevex.acelera.chat.ChattingDBHelper;
import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.helpers.Utils;
import cl.melnevex.acelera.models.Profile;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements MenuBridge, ChatObserver {
    private static String TAG = "MainActivity";

    /**
     * Latest MenuFragment built by init, menu or setActive; it is reassigned even when the
     * transaction does not install it.
     */
    Fragment menuHL;
    /**
     * Four content fragments, indexed in the same order as MenuFragment's entries: home, sales,
     * searches, settings. init builds new instances each time it runs, so a recreated activity
     * holds new ones.
     */
    Fragment fragments[];
    ImageView profileButton;
    ConstraintLayout chatButton;
    TextView textViewChat;
    Context context;

    ImageButton imageLogo;
    /**
     * Search id from a tipo 1 launch, -1 otherwise; it is still -1 when init reads it at 229,
     * because the extras are read after init.
     */
    int idbusqueda = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        context = this;
        // The request is fired without waiting, and the screen is built while the system dialog is
        // shown; the request code is 1.
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA },
                1);

        // init must run before the extras are handled: setActive and the tipo 1 transaction need
        // the menu and content fragments it commits.
        init(savedInstanceState);

        getPreferences();

        UserInfo.getInstance().getToken();
        Bundle extras = getIntent().getExtras();
        // A recreated activity keeps its launching intent, but the chat screen it opened and the
        // HomeFragment it pushed are already there, so the extras are acted on only at first
        // creation.
        if (extras!=null && savedInstanceState == null){
            // A missing tipo gives -1, so neither branch runs and the home fragment from init
            // stays.
            int tipo = extras.getInt("tipo", -1);
            Log.w("notandroid", "Tipo: "+tipo);
            if (tipo == 2){
                // Es de un mensaje del chat
                int idusuario = extras.getInt("idusuario", -1);
                int idauto = extras.getInt("idauto", -1);
                String nick = extras.getString("nick", "");
                Intent in = new Intent(this, ChatActivity.class);
                in.putExtra("idusuario", idusuario);
                in.putExtra("idauto", idauto);
                in.putExtra("nick", nick);
                startActivity(in);

            } else if (tipo == 1){
                // Es de una notificacion
                idbusqueda = extras.getInt("idbusqueda");
                Log.w("notandroid", "Main0: "+idbusqueda);
                Bundle bundle = new Bundle();
                bundle.putInt("idbusqueda", idbusqueda);
                HomeFragment fragment = new HomeFragment();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // On the back stack, so Back returns to the HomeFragment committed in init.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.container_main, fragment);
                fragmentTransaction.commit();
                // Highlights menu entry 2, the searches entry, while the content shown is a
                // HomeFragment.
                setActive(2);
            }
        }
    }

    /**
     * A new intent delivered to this running instance is always handled as a search notification,
     * whatever its tipo; the local idbusqueda shadows the field, which stays unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without idbusqueda gives -1 to the HomeFragment.
        int idbusqueda = intent.getIntExtra("idbusqueda", -1);
        Log.w("notandroid", "onNewIntent: "+idbusqueda);
        Bundle bundle = new Bundle();
        bundle.putInt("idbusqueda", idbusqueda);
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.container_main, fragment);
        fragmentTransaction.commit();
        setActive(2);
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 123456:
                if (grantResults.length > 0) {
                    int camera = grantResults[0];
                }
                break;
        }
    }

    /**
     * Copies the server's notification settings into the default SharedPreferences, under the keys
     * sound_chat, sound_result and sync_frequency.
     */
    private void getPreferences(){
        String token = UserInfo.getInstance().getToken();
        ApiUtils.getAPIService().getPrefNotifications(token).enqueue(new Callback<preferences>() {
            @Override
            public void onResponse(Call<preferences> call, Response<preferences> response) {
                // An error status, such as an expired token, has no body: as on failure, the
                // settings already stored are kept.
                if (!response.isSuccessful()) {
                    return;
                }
                preferences pres = response.body();
                SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = setting.edit();

                editor.putBoolean("sound_chat", pres.getMensajes());
                editor.putBoolean("sound_result", pres.getBusquedas());
                // The frequency is stored as a string, so a getCadacuanto of 30 becomes "30".
                editor.putString("sync_frequency", String.valueOf(pres.getCadacuanto()));
                // commit writes synchronously, so the values are on disk when the callback
                // returns.
                editor.commit();

            }

            @Override
            public void onFailure(Call<preferences> call, Throwable t) {
                // On failure the throwable's message is shown, and the stored settings are left as
                // they are.
                Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Steps run in this order: chat connection, user data, top bar, views, fragments, click
     * listeners.
     */
    private void init(Bundle savedInstanceState) {
        // Chat connection
        final ChatConnection ws = ChatConnection.getInstance();
        // The connection is a singleton that outlives this activity. A recreated activity reuses a
        // live connection and only registers itself as an observer again; onDestroy unregisters
        // the old one.
        if(!ws.isConnected()) {
            ws.init(getApplicationContext());
        }
        ws.attach(this);

        final UserInfo user = UserInfo.getInstance();
        // loadData must run before the profile click listener, which reads user.getID().
        user.loadData(this);

        // Topbar init
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setElevation(0);
        // setDisplayOptions replaces the whole set of display flags, so only DISPLAY_SHOW_CUSTOM
        // stays on after the setters above.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        View view = getLayoutInflater().inflate(R.layout.custombar, null);
        bar.setCustomView(view);

        // The cast expects the custom view's parent to be the Toolbar behind the action bar;
        // zeroing its padding and insets lets the custom bar span the full width.
        Toolbar parent = (Toolbar) view.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        new ChattingDBHelper(this);

        profileButton = (ImageView)findViewById(R.id.profile_image_small);
        chatButton = (ConstraintLayout) findViewById(R.id.chatButton);
        textViewChat = (TextView)findViewById(R.id.textViewChat);
        imageLogo = (ImageButton) findViewById(R.id.imageLogo);

        imageLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Menu fragment init
        fragments = new Fragment[4];
        fragments[0] = new HomeFragment();
        fragments[1] = new MySalesFragment();
        fragments[2] = new MySearchesFragment();
        fragments[3] = new SettingsFragment();

        // On recreation the FragmentManager restores the menu and content fragments by itself;
        // committing them again would put a second set on top.
        if (savedInstanceState == null) {
            // COMIENZA POR ACA...
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            menuHL = new MenuFragment();
            Bundle args = new Bundle();
            // Entry 0 (home) is highlighted, but current stays -1, so the first menu or setActive
            // call always rebuilds the menu.
            args.putInt("PRESSED",0);
            menuHL.setArguments(args);
            fragmentTransaction.replace(R.id.container_menu, menuHL);

            Bundle bundle = new Bundle();
            bundle.putInt("idbusqueda", idbusqueda);
            fragments[0].setArguments(bundle);

            fragmentTransaction.replace(R.id.container_main, fragments[0]);
            fragmentTransaction.commit();
        }

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("ID", user.getID());
                startActivity(intent);
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connection state is checked at tap time, not when the listener is set.
                if (ws.isConnected()) {
                    Intent intent = new Intent(context, ChatActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(context, "No hay conexión con el chat..", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs each time the screen becomes visible: it refreshes the profile picture and opens any
     * chat room left pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ChatConnection ws = ChatConnection.getInstance();

        getUserInfo();

        ws.isConnected();

        // recoverRoom also clears the stored room, so a pending room opens only once.
        String room = recoverRoom();
        if (!TextUtils.isEmpty(room)) {
            // Lanzar el chat en esa room
            Intent intent = new Intent(context, ChattingActivity.class);
            intent.putExtra("ID", 6);
            intent.putExtra("ROOM", room);
            intent.putExtra("AVATAR", "");
            context.startActivity(intent);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Every notification this app has posted is cancelled whenever the activity stops.
        cancelAllNotification(getApplicationContext());
    }

    /**
     * Static, so it needs only a Context and no activity instance.
     */
    public static void cancelAllNotification(Context ctx){
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancelAll();
    }

    @Override
    protected void onDestroy() {
        // Detaching before super.onDestroy stops the singleton connection from calling update on a
        // destroyed activity, and lets it release this instance.
        ChatConnection.getInstance().detach(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The badge is rebuilt from the database on each resume, which discards increments made by
        // addChatCounter.
        updateChatCounter();
    }

    /**
     * Reads and clears CHAT_ROOM in one pass; it returns "" when nothing is stored.
     */
    private String recoverRoom() {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String room = setting.getString("CHAT_ROOM", "");
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("CHAT_ROOM", "");
        editor.commit();

        return room;
    }

    /**
     * Shows the unread count: 0 gives a hidden "0", 42 gives "42", 150 gives "99+". Setting "0"
     * even when hidden matters, because addChatCounter parses the text.
     */
    private void updateChatCounter() {
        ChatDBManager db = ChatDBManager.getInstance();
        int unread = db.getUnreadCount();
        if (unread == 0) {
            textViewChat.setText("0");
            textViewChat.setVisibility(View.INVISIBLE);
        }
        else {
            if (unread > 99) {
                textViewChat.setText("99+");
            }
            else {
                textViewChat.setText(unread + "");
            }
            textViewChat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Raises the badge by one without querying the database. For example "98" becomes "99", "99"
     * becomes "99+", and "99+" stays as it is. The parse relies on the text being a number or
     * "99+", as updateChatCounter leaves it.
     */
    private void addChatCounter() {
        int visibleNumber = 0;
        String current = textViewChat.getText().toString();

        if (!current.equals("99+")) {
            visibleNumber = Integer.parseInt(current);
            ++visibleNumber;
            textViewChat.setVisibility(View.VISIBLE);
            if (visibleNumber > 99) {
                textViewChat.setText("99+");
            }
            else {
                textViewChat.setText(visibleNumber + "");
            }
        }
        chatButton.setVisibility(View.VISIBLE);
    }

    /**
     * Index of the highlighted menu entry, -1 before the first menu or setActive call. Both
     * methods use it to skip rebuilding the menu when the entry is unchanged.
     */
    int current = -1;

    /**
     * Del MenuBridge.
     * Sirve para cambiar el fragment highlighted del menu
     * @param ID
     */
    @Override
    public void menu(int ID) {
        // Ocultar teclado
        Utils.hideKeyboard(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A fresh MenuFragment is built each call, but it is installed only when the index
        // changes.
        menuHL = new MenuFragment();
        Bundle args = new Bundle();
        args.putInt("PRESSED",ID);
        menuHL.setArguments(args);

        if (current!=ID){
            fragmentTransaction.replace(R.id.container_menu, menuHL);
            current = ID;
        }
        // The content is always replaced, even for the current index, so tapping the same entry
        // again pushes another back stack entry. ID must be 0 to 3.
        fragmentTransaction.replace(R.id.container_main, fragments[ID]);

        // Both replacements share one back stack entry, so Back restores the previous menu
        // highlight and the previous content together.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Del MenuBridge.
     * Sirve para cambiar el fragment highlighted del menu
     * @param ID
     */
    @Override
    public void setActive(int ID) {
        // Changes only the highlight: the content is untouched and nothing goes on the back stack,
        // so Back does not undo it.
        Utils.hideKeyboard(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        menuHL = new MenuFragment();
        Bundle args = new Bundle();
        args.putInt("PRESSED",ID);
        menuHL.setArguments(args);
        if (current!=ID){
            fragmentTransaction.replace(R.id.container_menu, menuHL);
            current = ID;
        }

        fragmentTransaction.commit();
    }

    // Inherits from ChatObserver
    @Override
    public void update(Object... objects) {
        // The connection may call update off the main thread, so the view changes are posted to
        // the UI thread; each call adds one to the badge, and the arguments are not used.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatButton.setVisibility(View.VISIBLE);
                addChatCounter();
            }
        });
    }

    // Inherits from ChatObserver
    @Override
    public void disconnect() {

    }

    /**
     * Fetches the user's profile on each onStart and loads its image, cropped to a circle, into
     * the top bar button.
     */
    private void getUserInfo() {
        APIService service = ApiUtils.getAPIService();
        UserInfo user = UserInfo.getInstance();
        service.getProfile(user.getToken(), user.getID()).enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {
                // Error responses are ignored, and the placeholder or the previous image stays.
                if (response.isSuccessful()) {
                    Profile profile = response.body();
                    GlideApp.with(context).load(profile.getImagen()).circleCrop().placeholder(R.drawable.placeholder2).into(profileButton);
                }
            }

            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                Log.w(TAG,"onFailure getUserInfo");
            }
        });
    }
}
