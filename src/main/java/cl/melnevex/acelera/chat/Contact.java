/*
 * Plain holder for one chat contact: the two user IDs, name, avatar file name, car ID, room and
 * last message date, plus flags for whether a chat has started and whether it has unread messages.
 * ContactAdapter reads the fields directly, and only the info, unread flag and date have setters.
 */
package cl.melnevex.acelera.chat;

public class Contact {
    int userID;
    int carID;
    int otherUserID;
    String userName;
    String urlAvatar;
    String additionalInfo;
    String lastMessageDate;
    String room;
    boolean chatStarted;
    boolean unreadMessages;

    /**
     * carID comes sixth in the parameter list, after additionalInfo rather than in field order, so
     * callers must pass arguments in this order.
     */
    public Contact(int userID, int otherUserID, String userName, String urlAvatar, String additionalInfo, int carID, boolean chatStarted, boolean unreadMessages, String room, String lastMessageDate) {
        this.userID = userID;
        this.otherUserID = otherUserID;
        this.userName = userName;
        this.urlAvatar = urlAvatar;
        this.carID = carID;
        this.additionalInfo = additionalInfo;
        this.chatStarted = chatStarted;
        this.unreadMessages = unreadMessages;
        this.room = room;
        this.lastMessageDate = lastMessageDate;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setUnreadMessages(boolean unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public void setLastMessageDate(String lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }
}
