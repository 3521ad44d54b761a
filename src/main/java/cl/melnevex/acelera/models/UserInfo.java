/*
 * Keeps the signed-in user's id, name, session token, picture URL and push token in one shared
 * object. Values are only as fresh as the last loadData call, and before it the id is 0 and the
 * strings are empty. setToken and setChatCount change memory only, so a new process starts again
 * from the stored preferences.
 */
package cl.melnevex.acelera.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Process-wide holder of the signed-in user's data, read from the default SharedPreferences by
 * loadData. The strings are never null: a missing key reads as "".
 */
public class UserInfo {

    private static UserInfo instance = null;

    private int id;
    private String firstName = "";
    private String token = "";
    private String profilePictureURL = "";
    private String tokenNotificationPush = "";
    /**
     * Never read from or written to preferences, and loadData leaves it untouched.
     */
    private int chatCount;

    /**
     * Protected, so classes outside this package reach the shared object through getInstance,
     * though subclasses can still construct their own.
     */
    protected UserInfo() {
    }

    /**
     * Creates the object on the first call and returns that same object afterwards.
     */
    public static UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    /**
     * Reloads every value from the keys USER_ID, USER_NAME, TOKEN, USER_PICTURE and
     * TOKEN_NOTIFICATION_PUSH. A missing USER_ID gives 0.
     */
    public void loadData(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the default preferences file, so whatever writes these keys must use that same
        // file.
        id = sharedPref.getInt("USER_ID", 0);
        firstName = notNull(sharedPref.getString("USER_NAME", ""));
        token = notNull(sharedPref.getString("TOKEN", ""));
        profilePictureURL = notNull(sharedPref.getString("USER_PICTURE", ""));
        tokenNotificationPush = notNull(sharedPref.getString("TOKEN_NOTIFICATION_PUSH", ""));
    }

    /**
     * Turns a null from getString into "", keeping the getters' never-null rule.
     */
    private static String notNull(String value) {
        return value != null ? value : "";
    }

    public int getID() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getToken() {
        return token;
    }

    /**
     * Changes only the value held in memory, not the stored TOKEN.
     */
    public void setToken(String token) {
        this.token = notNull(token);
    }

    public String getProfilePictureURL() {
        return profilePictureURL;
    }

    public String getTokenNotificationPush() {
        return tokenNotificationPush;
    }

    public int getChatCount() {
        return chatCount;
    }

    public void setChatCount(int chatCount) {
        this.chatCount = chatCount;
    }
}
