/*
 * Posts a local notification for each FCM message. The per-message ID comes from the clock, and
 * the message's "tipo" selects one of three builder methods. Every builder shares one group key,
 * creates the two channels on Android O and later, and posts two things: the per-message
 * notification under its own ID, and, on Android N and later, a group summary under the fixed ID
 * 0. Tapping a notification opens MainActivity or ChattingActivity with extras taken from the
 * message data. Whether a sound plays depends on boolean settings in the default
 * SharedPreferences, and each setting defaults to on.
 */
package cl.melnevex.acelera.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cl.melnevex.acelera.MainActivity;
import cl.melnevex.acelera.R;
import cl.melnevex.acelera.chat.ChattingActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Dispatches incoming FCM messages by their "tipo" data value: 1 is new search results, 2 is a
 * chat message, and anything else with a notification part gets a generic notification.
 */
public class FirebaseNotification extends FirebaseMessagingService {

    //This class is for the push notification handler
    private static String TAG = "FirebaseNotification";
    NotificationManager notificationManager;
    /**
     * This is set at the start of each message and read by the builder methods both as the notify
     * ID and as the request code of the per-message PendingIntent.
     */
    int singleNotificationId;
    /**
     * This holds the current message's tipo and is read by launchNotificationSearch, which
     * forwards it as the "tipo" extra.
     */
    int type;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // This is reassigned before dispatch so that each message's notification gets its own ID
        // and does not replace the previous one.
        singleNotificationId = getNewID();
        try {
            // A missing key yields null, and a null or non-numeric value makes the parse throw.
            // For example, "2" gives 2, while "abc" or an absent key falls to 0, which means the
            // default branch.
            type = Integer.valueOf(remoteMessage.getData().get("tipo"));
        }catch (Exception e){
            type = 0;
        }

        switch (type){
            case 1:
                // If the notification part or any key is missing, or an ID is not numeric, the
                // exception is caught here and only a log line results, with nothing posted.
                try {
                    String message = remoteMessage.getNotification().getBody();
                    int idSearch = Integer.parseInt(remoteMessage.getData().get("idbusqueda"));
                    Log.w("notandroid", String.valueOf(idSearch));
                    launchNotificationSearch(message, idSearch);
                } catch (Exception e) {
                    Log.e(TAG, "Error en el formato de la notificación");
                }
                break;
            case 2:
                try {
                    String message = remoteMessage.getNotification().getBody();
                    String title = remoteMessage.getNotification().getTitle();
                    // Both IDs must parse as ints; they later form the chat room name.
                    int idCar = Integer.parseInt(remoteMessage.getData().get("idauto"));
                    int idUser = Integer.parseInt(remoteMessage.getData().get("idusuario"));
                    String nick = remoteMessage.getData().get("nombre");
                    launchNotificationNewChat(idCar, idUser, message, title, nick);
                } catch (Exception e) {
                    Log.e(TAG, "Error en el formato de la notificación");
                }
                break;
            default:
                // A data-only message (no notification part) posts nothing.
                if (remoteMessage.getNotification() != null) {
                    String messageBody = remoteMessage.getNotification().getBody();
                    // This shows the notification body with no extras for navigation.
                    launchNotificationDefault(messageBody);
                }
                break;
        }
    }



    /**
     * This handles new-search-results messages: the tap opens MainActivity carrying the search ID
     * and the type so that it can show those results.
     */
    private void launchNotificationSearch( String body, int idBusqueda){
        Log.w("notandroid launchNot",String.valueOf(idBusqueda));
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_azul);
        // All three builder methods use this same key, so search, chat and default notifications
        // fall into one group under a single summary.
        String NOTIFICATION_GROUP_KEY = "bundle_notification_" +  0;

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("idbusqueda", idBusqueda);
        intent.putExtra("tipo", type);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every MainActivity summary intent resolve
        // to the same PendingIntent, because extras do not count toward identity. The latest
        // summary's extras therefore replace the earlier ones, so the newest idbusqueda wins.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntentWithParentStack(intent);

        // Channels are only needed on O and later. The check counts all channels and registers
        // both IDs together, so both exist before the builders reference them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Notification Channel
            if (notificationManager.getNotificationChannels().size() < 2) {
                notificationManager.createNotificationChannel(new NotificationChannel("bundle_channel_id", "bundle_channel_name", NotificationManager.IMPORTANCE_LOW));
                notificationManager.createNotificationChannel(new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        NotificationCompat.Builder bundleNotificationCompatBuilder = null;
        // The summary is built only on N and later and otherwise stays null; the notify call below
        // tests for that null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bundleNotificationCompatBuilder =
                    new NotificationCompat.Builder(this, "bundle_channel_id")
                            .setGroup(NOTIFICATION_GROUP_KEY)
                            .setGroupSummary(true)
                            .setContentTitle("Acelera")
                            .setColor(getResources().getColor(R.color.blue))
                            .setContentText(body)
                            .setColorized(true)
                            .setLargeIcon(icon)
                            .setSmallIcon(getNotificationIcon())
                            .setContentIntent(pendingIntent);
        }


        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("notification","Single notification clicked");
        notificationIntent.putExtra("notification_id",singleNotificationId);
        notificationIntent.putExtra("idbusqueda",idBusqueda);
        notificationIntent.putExtra("tipo", type);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the per-message ID as the request code gives each notification a distinct
        // PendingIntent, so its idbusqueda is not overwritten by later messages.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, singleNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"channel_id")
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentTitle("Nuevos resultados")
                .setContentText(body + idBusqueda)
                .setSmallIcon(getNotificationIcon())
                .setColor(getResources().getColor(R.color.blue))
                .setColorized(true)
                .setGroupSummary(false)
                .setContentIntent(notificationPendingIntent);
        // "sound_result" counts as on until the user saves false for it.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // From Android O on, the channel decides the sound and this builder setting has no effect.
        if (sharedPreferences.getBoolean("sound_result", true)) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // The per-message notification stacks under its own ID, while the summary always uses ID
        // 0, so each new summary replaces the single existing one rather than adding another.
        notificationManager.notify(singleNotificationId, notificationBuilder.build());
        if (bundleNotificationCompatBuilder != null) {
            notificationManager.notify(0, bundleNotificationCompatBuilder.build());
        }

    }

    /**
     * This handles chat messages: the tap opens ChattingActivity with the sender, car, room and
     * nick, so the conversation can be opened directly.
     */
    private void launchNotificationNewChat(int idCar, int idUser, String body, String title, String nick){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String NOTIFICATION_GROUP_KEY = "bundle_notification_" +  0;


        Intent intent = new Intent(this, ChattingActivity.class);
        intent.putExtra("ID_USER", idUser);
        intent.putExtra("ID_CAR", idCar);
        // The room name joins the car ID and the user ID with a dash; for example, car 15 and user
        // 7 give "15-7". The per-message intent below builds the same value.
        intent.putExtra("ROOM",idCar + "-" + idUser);
        intent.putExtra("AVATAR", "");
        intent.putExtra("NICK", nick);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // This is a separate PendingIntent from the MainActivity summaries because the target
        // component differs, but it is still shared by all chat summaries, so the latest chat's
        // extras win.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntentWithParentStack(intent);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Notification Channel
            if (notificationManager.getNotificationChannels().size() < 2) {
                notificationManager.createNotificationChannel(new NotificationChannel("bundle_channel_id", "bundle_channel_name", NotificationManager.IMPORTANCE_LOW));
                notificationManager.createNotificationChannel(new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        NotificationCompat.Builder bundleNotificationCompatBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bundleNotificationCompatBuilder =
                    new NotificationCompat.Builder(this, "bundle_channel_id")
                            .setGroup(NOTIFICATION_GROUP_KEY)
                            .setGroupSummary(true)
                            .setContentTitle("Acelera")
                            .setColor(getResources().getColor(R.color.blue))
                            .setColorized(true)
                            .setContentText(body)
                            .setSmallIcon(getNotificationIcon())
                            .setContentIntent(pendingIntent);
        }


        Intent notificationIntent = new Intent(this, ChattingActivity.class);
        notificationIntent.putExtra("notification","Single notification clicked");


        notificationIntent.putExtra("notification_id",singleNotificationId);
        notificationIntent.putExtra("ID_USER", idUser);
        notificationIntent.putExtra("ID_CAR", idCar);
        notificationIntent.putExtra("ROOM",idCar + "-" + idUser);
        notificationIntent.putExtra("AVATAR", "");
        notificationIntent.putExtra("NICK", nick);


        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The per-message request code keeps each chat notification opening its own room.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, singleNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(getApplicationContext());
        stackBuilder2.addNextIntentWithParentStack(notificationIntent);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"channel_id")
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentTitle("Chat")
                .setContentText(body)
                .setColor(getResources().getColor(R.color.blue))
                .setColorized(true)
                .setSmallIcon(getNotificationIcon())
                .setGroupSummary(false)
                .setContentIntent(notificationPendingIntent);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Chat sound is controlled by "sound_chat", which defaults to on.
        if (sharedPreferences.getBoolean("sound_chat", true)) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // This follows the same ID scheme as the search case: a unique ID per message, with the
        // summary replaced under ID 0.
        notificationManager.notify(singleNotificationId, notificationBuilder.build());
        if (bundleNotificationCompatBuilder != null) {
            notificationManager.notify(0, bundleNotificationCompatBuilder.build());
        }
    }

    /**
     * This is the fallback for other message types. The tap opens MainActivity without search or
     * chat extras.
     */
    private void launchNotificationDefault(String body){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_azul);
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String NOTIFICATION_GROUP_KEY = "bundle_notification_" +  0;

        // This has the same component and request code as the search summary's intent, so with
        // FLAG_UPDATE_CURRENT it replaces that PendingIntent's extras with none.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Notification Channel
            if (notificationManager.getNotificationChannels().size() < 2) {
                notificationManager.createNotificationChannel(new NotificationChannel("bundle_channel_id", "bundle_channel_name", NotificationManager.IMPORTANCE_LOW));
                notificationManager.createNotificationChannel(new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        NotificationCompat.Builder bundleNotificationCompatBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bundleNotificationCompatBuilder =
                    new NotificationCompat.Builder(this, "bundle_channel_id")
                            .setGroup(NOTIFICATION_GROUP_KEY)
                            .setGroupSummary(true)
                            .setContentTitle("Acelera")
                            .setColor(getResources().getColor(R.color.blue))
                            .setColorized(true)
                            .setContentText(body)
                            .setLargeIcon(icon)
                            .setSmallIcon(getNotificationIcon())
                            .setContentIntent(pendingIntent);
        }


        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("notification","Single notification clicked");
        // Only the notification marker and the ID are attached, so MainActivity receives no tipo
        // or idbusqueda from this tap.
        notificationIntent.putExtra("notification_id",singleNotificationId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, singleNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"channel_id")
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentTitle("")
                .setContentText(body)
                .setColor(getResources().getColor(R.color.blue))
                .setColorized(true)
                .setSmallIcon(getNotificationIcon())
                .setGroupSummary(false)
                .setContentIntent(notificationPendingIntent);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The sound here is controlled by the same "sound_chat" setting that the chat notification
        // reads.
        if (sharedPreferences.getBoolean("sound_chat", true)) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        notificationManager.notify(singleNotificationId, notificationBuilder.build());
        if (bundleNotificationCompatBuilder != null) {
            notificationManager.notify(0, bundleNotificationCompatBuilder.build());
        }
    }


    /**
     * The method casts the clock to int, keeping its low 32 bits, and then masks to 28 bits, so
     * results lie between 0 and 268435455 and are never negative. Values repeat every 2^28 ms,
     * which is about 74.6 hours, and two messages in the same millisecond get equal IDs, so the
     * second notification replaces the first.
     */
    private int getNewID() {
        return ((int) System.currentTimeMillis() & 0xfffffff);
    }

    /**
     * This returns the one small icon that every notification and summary uses.
     */
    private int getNotificationIcon() {
        return R.drawable.ic_notifications;
    }


}
