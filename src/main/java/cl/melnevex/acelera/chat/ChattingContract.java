/*
 * Names the chat table and its columns as string constants; ChattingDBHelper builds its CREATE
 * TABLE statement from them.
 */
package cl.melnevex.acelera.chat;

import android.provider.BaseColumns;

public class ChattingContract {

    public static final class ChattingEntry implements BaseColumns {
        public static final String TABLE_NAME = "chatdb";
        /**
         * Repeats the BaseColumns value "_id" and serves as the autoincrement primary key.
         */
        public static final String _ID = "_id";
        public static final String COLUMN_CHAT_NICK  = "nick";
        public static final String COLUMN_CHAT_MESSAGE = "message";
        public static final String COLUMN_CHAT_DATE = "date";
        public static final String COLUMN_CHAT_TYPE = "type";
        public static final String COLUMN_CHAT_ROOM = "room";
        public static final String COLUMN_CHAT_ID_SENDER = "idSender";
        public static final String COLUMN_CHAT_UNREAD = "unread";

    }
}
