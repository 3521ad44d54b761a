/*
 * Represents one item of a chat screen list: a text, image or location message from the local or
 * the remote user, or a date header. The type constants pick the kind, and ChatDBManager maps the
 * message kinds to the stored codes 0, 1 and 2.
 */
package cl.melnevex.acelera.chat;

import java.util.Date;

public class ChatEntry {
    //flags for showing the date and the avatar
    public boolean showDate;
    /**
     * showDate and showAvatar both start true, including after clone, and nothing in this class
     * changes them.
     */
    public boolean showAvatar;

    private String nick;
    private int idSender;
    private int type;
    private String avatar;
    private String message;
    /**
     * A full image URL or a static map URL when built by ChatDBManager; null for text messages and
     * headers.
     */
    private String media;
    private Date date;
    private String room;
    //entry types
    public static final int MSG_LOCAL = 0;
    public static final int MSG_REMOTE = 1;
    public static final int MEDIA_LOCAL = 2;
    public static final int MEDIA_REMOTE = 3;
    public static final int LOCATION_LOCAL = 4;
    public static final int LOCATION_REMOTE = 5;
    /**
     * HISTORY_DATE entries carry only the date.
     */
    public static final int HISTORY_DATE = 6;


    public ChatEntry(int type, String avatar, String message, Date date, String media, String room, String nick, int idSender) {
        this.type = type;
        this.avatar = avatar;
        this.message = message;
        this.date = date;
        this.media = media;
        this.room = room;
        this.nick = nick;
        this.idSender = idSender;
        this.showDate = true;
        this.showAvatar = true;
    }

    public int getType() {
        return type;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getRoom() {
        return room;
    }

    public String getNick() {
        return nick;
    }

    public int getIdSender() {
        return idSender;
    }

    /**
     * Copies every constructor field, with the Date object itself shared; showDate and showAvatar
     * go back to true instead of being copied.
     */
    static ChatEntry clone(ChatEntry chatEntry) {
        return new ChatEntry(chatEntry.getType(),
                chatEntry.getAvatar(),
                chatEntry.getMessage(),
                chatEntry.getDate(),
                chatEntry.getMedia(),
                chatEntry.getRoom(),
                chatEntry.getNick(),
                chatEntry.getIdSender());
    }
}
