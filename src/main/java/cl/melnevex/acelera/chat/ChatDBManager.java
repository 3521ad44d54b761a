/*
 * Stores chat messages in a local SQLite table, chatdb, and turns a room's rows into ChatEntry
 * lists for display. The single shared instance needs init before use: init keeps the context,
 * creates the database helper and registers the instance as a ChatConnection observer. Incoming
 * socket messages then arrive in update and are inserted unless a row with the same room, text and
 * date already exists. Dates are stored as zero-padded yyyy-MM-dd HH:mm:ss text, so ordering the
 * date column as a string is chronological, which getChatFrom, lastMessage and lastMessageDate
 * rely on. Messages from other users stay unread until setAsRead clears their room.
 */
package cl.melnevex.acelera.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.chatCount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
    Administra la base de datos local para el chat, esta base guarda los mensajes que se
    envian y se reciben
 */
public class ChatDBManager implements ChatObserver {
    private static ChatDBManager instance;
    /**
     * Set by init; lastMessage and existMessage recreate it from context when it is null, but the
     * other methods need init to have run first.
     */
    private ChattingDBHelper chattingDBHelper;
    Context context = null;
    private static String TAG = "ChatDBManager";
    int cont;


    protected ChatDBManager() {

    }

    public static ChatDBManager getInstance() {
        if (instance == null) {
            instance = new ChatDBManager();
        }
        return instance;
    }

    /**
     * Calling init again replaces the helper and calls attach on ChatConnection again.
     */
    public void init(Context context) {
        this.context = context;
        cont = 0;
        this.chattingDBHelper = new ChattingDBHelper(context);
        ChatConnection.getInstance().attach(this);
    }

    /**
     * Builds the display list for one room. A HISTORY_DATE entry goes before the first message and
     * before any message whose formatted day differs from the previous one, followed by one entry
     * per stored message. Each message is local or remote depending on whether idSender equals the
     * current user's id, and avatar is placed only on remote entries.
     */
    List<ChatEntry> getChatFrom(String room, String avatar) {

        List<ChatEntry> list = new ArrayList<ChatEntry>();
        UserInfo userInfo = UserInfo.getInstance();
        ChatConnection.getInstance();
        SQLiteDatabase db = chattingDBHelper.getReadableDatabase();

        String columns[] = new String[]{
                "_id",
                "nick",
                "message",
                "date",
                "type",
                "room",
                "idSender"};

        // The date column is fixed-width text, so ASC ordering by string lists the oldest first.
        String sql = "SELECT * FROM chatdb WHERE room=? ORDER BY date ASC;";

        Cursor cursor = db.rawQuery(sql, new String[]{room}, null);


        // Column indexes are looked up once instead of on every row.
        int idIndex = cursor.getColumnIndex("_id");
        int nickIndex = cursor.getColumnIndex("nick");
        int messageIndex = cursor.getColumnIndex("message");
        int dateIndex = cursor.getColumnIndex("date");
        int typeIndex = cursor.getColumnIndex("type");
        int roomIndex = cursor.getColumnIndex("room");
        int idSenderIndex = cursor.getColumnIndex("idSender");

        Date previousDate = null;
        SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        //only the first of consecutive remote messages gets the avatar
        boolean placeAvatar = true;
        int index = 0;
        while (cursor.moveToNext()) {
            String message = cursor.getString(messageIndex);
            String string_date = cursor.getString(dateIndex);
            Date currentDate;
            try {
                currentDate = f1.parse(string_date);
            } catch (ParseException e) {
                // A row whose date does not match the pattern aborts the whole listing; the cursor
                // is closed before the exception is rethrown.
                cursor.close();
                throw new IllegalArgumentException(e);
            }

            // Example: rows dated Monday 10:00, Monday 11:00 and Tuesday 09:00 give header,
            // message, message, header, message. The comparison uses only the formatted weekday,
            // day and month.
            if (index == 0) {
                list.add(new ChatEntry(ChatEntry.HISTORY_DATE, null, null, currentDate, null, null, null, 0));
            } else {
                if (!formatDateLarge(previousDate).equals(formatDateLarge(currentDate))) {
                    list.add(new ChatEntry(ChatEntry.HISTORY_DATE, null, null, currentDate, null, null, null, 0));
                }
            }
            int type = cursor.getInt(typeIndex);
            // Stored type codes are 0 text, 1 image and 2 location. Other codes add no entry but
            // still update previousDate.
            switch (type) {
                case 0:
                    // Example run: remote, remote, local, remote puts the avatar on the first and
                    // fourth entries and null on the second; date headers do not reset the run.
                    if (cursor.getInt(idSenderIndex) != userInfo.getID()) {
                        // The avatar goes into the first remote entry of a run. Later remote
                        // entries in the same run get null.
                        String senderAvatar = (placeAvatar) ? avatar : null;
                        list.add(new ChatEntry(ChatEntry.MSG_REMOTE,
                                senderAvatar,
                                message,
                                currentDate,
                                null,
                                cursor.getString(roomIndex),
                                cursor.getString(nickIndex),
                                cursor.getInt(idSenderIndex)));
                        placeAvatar = false;
                    } else {
                        list.add(new ChatEntry(ChatEntry.MSG_LOCAL,
                                null,
                                message,
                                currentDate,
                                null,
                                cursor.getString(roomIndex),
                                userInfo.getFirstName(),
                                userInfo.getID()));
                        placeAvatar = true;
                    }
                    break;
                // Image rows hold a file name: the entry's media is ChatConnection.URL_CHAT_MEDIA
                // followed by that name, and its message is null.
                case 1:
                    if (cursor.getInt(idSenderIndex) != userInfo.getID()) {
                        String senderAvatar = (placeAvatar) ? avatar : null;
                        list.add(new ChatEntry(ChatEntry.MEDIA_REMOTE,
                                senderAvatar,
                                null,
                                currentDate,
                                ChatConnection.URL_CHAT_MEDIA + message,
                                cursor.getString(roomIndex),
                                cursor.getString(nickIndex),
                                cursor.getInt(idSenderIndex)));
                        placeAvatar = false;
                    } else {
                        list.add(new ChatEntry(ChatEntry.MEDIA_LOCAL,
                                null,
                                null,
                                currentDate,
                                ChatConnection.URL_CHAT_MEDIA + message,
                                cursor.getString(roomIndex),
                                userInfo.getFirstName(),
                                userInfo.getID()));
                        placeAvatar = true;
                    }
                    break;
                // Location rows hold JSON text; the entry keeps that text as its message and gets
                // a static map image URL built from it as media.
                case 2:
                    if (cursor.getInt(idSenderIndex) != userInfo.getID()) {
                        String senderAvatar = (placeAvatar) ? avatar : null;
                        list.add(new ChatEntry(ChatEntry.LOCATION_REMOTE,
                                senderAvatar,
                                message,
                                currentDate,
                                buildGoogleMapString(message),
                                cursor.getString(roomIndex),
                                cursor.getString(nickIndex),
                                cursor.getInt(idSenderIndex)));
                        placeAvatar = false;
                    } else {
                        list.add(new ChatEntry(ChatEntry.LOCATION_LOCAL,
                                null,
                                message,
                                currentDate,
                                buildGoogleMapString(message),
                                cursor.getString(roomIndex),
                                userInfo.getFirstName(),
                                userInfo.getID()));
                        placeAvatar = true;
                    }
                    break;
            }
            // The header check runs before the switch, so even a row of an unknown type can add a
            // date header, and previousDate advances past it.
            previousDate = currentDate;
            index++;
        }
        cursor.close();
        return list;
    }

    /**
     * Reads lat and lon from the location JSON and returns a static map image URL with a marker at
     * that point. It returns an empty string when the text is not JSON or either key is missing or
     * not numeric.
     */
    private String buildGoogleMapString(String message) {
        String mapString = "";
        try {
            JSONObject jsonObject = new JSONObject(message);
            Double lat = jsonObject.getDouble("lat");
            Double lon = jsonObject.getDouble("lon");
            mapString = "https://maps.googleapis.com/maps/api/staticmap?size=600x300&maptype=roadmap%20&markers=color:blue%7Clabel:S%7C" + lat + "," + lon + "&key=YOUR_API_KEY";
        } catch (JSONException e) {
            Log.e(TAG, "buildGoogleMapString");
        }
        return mapString;
    }

    //gets last message from a given room
    public String lastMessage(String room) {
        String lastMessage = "";
        try {
            if (chattingDBHelper == null) {
                chattingDBHelper = new ChattingDBHelper(context);
            }

            SQLiteDatabase db = chattingDBHelper.getReadableDatabase();
            Cursor cursor = db.query("chatdb",
                    new String[]{"message", "type", "nick"},
                    "room=?", new String[]{room}, null, null, "date DESC", "1");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String prefix = "";
                String message = cursor.getString(0);
                // stored types: 0 text, 1 image, 2 location
                switch (cursor.getInt(1)) {
                    case 1:
                        prefix = "\uD83D\uDCF7";
                        message = "Imagen";
                        break;
                    case 2:
                        prefix = "\uD83D\uDCCD";
                        message = "Ubicación";
                        break;
                }
                String nick = cursor.getString(2);
                lastMessage = nick + ": " + prefix + " " + message;
            }
            cursor.close();

            return lastMessage;
        } catch (Exception e) {
            return "";
        }
    }

    //verifies if message exists in a given room
    public boolean existMessage(String room, String message, String date) {
        if (chattingDBHelper == null) {
            chattingDBHelper = new ChattingDBHelper(context);
        }

        SQLiteDatabase db = chattingDBHelper.getReadableDatabase();

        Cursor cursor = db.query("chatdb",
                new String[]{"_id"},
                "room=? AND message=? AND date=?",
                new String[]{room, message, date}, null, null, null, "1");

        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    //gets the last message timestamp
    public String lastMessageDate(String room) {
        SQLiteDatabase db = chattingDBHelper.getReadableDatabase();

        String date = "";
        Cursor cursor = db.query("chatdb",
                new String[]{"date"}, "room=?", new String[]{room}, null, null, "date DESC", "1");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            date = cursor.getString(0);
        }
        cursor.close();
        return date;
    }

    //returns whether a given room has unread messages
    public boolean hasUnread(String room) {
        boolean unread = false;
        try {
            SQLiteDatabase db = chattingDBHelper.getReadableDatabase();
            String sql = "SELECT COUNT(*) FROM chatdb WHERE unread= 1 and room=?";
            Cursor cursor = db.rawQuery(sql, new String[]{room});
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            if (count > 0) {
                unread = true;
            } else {
                unread = false;
            }
            return unread;
        } catch (Exception e) {
            return false;
        }
    }

    //gets the number of messages stored
    public int getAllCount() {
        SQLiteDatabase db = chattingDBHelper.getReadableDatabase();
        String sql = "SELECT COUNT(*) FROM chatdb";

        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    //sets the messages of a room as read
    public void setAsRead(String room) {
        SQLiteDatabase db = chattingDBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("unread", 0);
        String where = "room= ?";
        String[] whereArgs = {room};
        db.update("chatdb", cv, where, whereArgs);
    }

    //requests the unread chat count and returns the last known value
    public int getUnreadCount() {
        final UserInfo userInfo = UserInfo.getInstance();

        ApiUtils.getAPIService().getChatCount().enqueue(new Callback<chatCount>() {
            @Override
            public void onResponse(Call<chatCount> call, Response<chatCount> response) {
                int count;

                try {
                    count = response.body().getCount();
                } catch (Exception e) {
                    count = 0;
                    Toast.makeText(context, "error al cargar el contador de chats", Toast.LENGTH_LONG).show();
                }
                userInfo.setChatCount(count);
            }

            @Override
            public void onFailure(Call<chatCount> call, Throwable t) {
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        return userInfo.getChatCount();
    }

    //deletes all records of the table
    public void deleteAll() {
        SQLiteDatabase db = chattingDBHelper.getWritableDatabase();
        try {
            // A failed drop, such as when the table does not exist, is ignored so the create still
            // runs.
            db.execSQL("DROP TABLE chatdb");
        } catch (Exception e) {

        }
        db.execSQL("CREATE TABLE chatdb("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "nick TEXT NOT NULL, "
                + "message TEXT NOT NULL, "
                + "date TEXT NOT NULL, "
                + "type INTEGER, "
                + "room TEXT NOT NULL, "
                + "idSender INTEGER, "
                + "unread INTEGER); ");
    }

    //inserts a message in internal DB
    public void insert(ChatEntry chatEntry) {
        if (chatEntry != null) {
            int type;
            switch (chatEntry.getType()) {
                case ChatEntry.MSG_LOCAL:
                case ChatEntry.MSG_REMOTE:
                    type = 0;
                    break;
                case ChatEntry.MEDIA_LOCAL:
                case ChatEntry.MEDIA_REMOTE:
                    type = 1;
                    break;
                case ChatEntry.LOCATION_LOCAL:
                case ChatEntry.LOCATION_REMOTE:
                    type = 2;
                    break;
                default:
                    type = -1;
                    break;
            }
            String message = chatEntry.getMessage();
            SQLiteDatabase db = chattingDBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("nick", chatEntry.getNick());
            cv.put("message", message);
            // Formatted with the same pattern getChatFrom parses, so the row can be read back.
            cv.put("date", formatDateStandard(chatEntry.getDate()));
            cv.put("type", type);
            cv.put("room", chatEntry.getRoom());
            cv.put("idSender", chatEntry.getIdSender());
            // The user's own messages are stored as already read, as in update.
            if (UserInfo.getInstance().getID() == chatEntry.getIdSender()) {
                cv.put("unread", 0);
            } else {
                cv.put("unread", 1);
            }

            db.insert("chatdb", null, cv);

        }

    }

    //returns the date in a given format
    private String formatDateStandard(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return f.format(date);
    }

    //returns the date in a given format
    private String formatDateLarge(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEEE, dd 'de' MMMM");
        return f.format(date);
    }

    /**
     * Receives a socket message as positional args: 0 nick, 1 text, 2 date string, 3 stored type
     * code, 4 room, 5 sender id. The date is stored as received, so it has to follow the
     * yyyy-MM-dd HH:mm:ss pattern for getChatFrom to parse it later. A non-numeric type or sender
     * id throws NumberFormatException to the caller, and a message that already exists is only
     * logged.
     */
    @Override
    public void update(Object... args) {
        Log.w(TAG, "update");
        if (!existMessage(args[4].toString(), args[1].toString(), args[2].toString())) {
            UserInfo userInfo = UserInfo.getInstance();
            // A separate helper is opened here, and its database is closed after the insert.
            ChattingDBHelper chattingDBHelper = new ChattingDBHelper(context);

            int idSender = Integer.parseInt(args[5].toString());

            SQLiteDatabase db = chattingDBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("nick", args[0].toString());
            cv.put("message", args[1].toString());
            cv.put("date", args[2].toString());
            cv.put("type", Integer.parseInt(args[3].toString()));
            cv.put("room", args[4].toString());
            cv.put("idSender", idSender);

            if (userInfo.getID() == idSender) {
                cv.put("unread", 0);
            } else {
                cv.put("unread", 1);
            }

            db.insert("chatdb", null, cv);

            db.close();
        } else {
            Log.w(TAG, "ERROR");
        }
    }

    /**
     * No listeners to remove.
     */
    @Override
    public void disconnect() {

    }

}
