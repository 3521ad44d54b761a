package cl.melnevex.acelera.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Opens the chat database at version 1. It holds a single table defined by ChattingContract.
 */
public class ChattingDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cl.melnevex.acelera.db";
    private static final int DATABASE_VERSION = 1;

    public ChattingDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // nick, message, date and room are required, while type, idSender and unread may be null.
        // date is stored as TEXT, so ordering by it compares strings.
        String SQL_CREATE_CHAT_TABLE = "CREATE TABLE " + ChattingContract.ChattingEntry.TABLE_NAME + "("
                + ChattingContract.ChattingEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ChattingContract.ChattingEntry.COLUMN_CHAT_NICK + " TEXT NOT NULL, "
                + ChattingContract.ChattingEntry.COLUMN_CHAT_MESSAGE + " TEXT NOT NULL, "
                + ChattingContract.ChattingEntry.COLUMN_CHAT_DATE + " TEXT NOT NULL, "
                + ChattingContract.ChattingEntry.COLUMN_CHAT_TYPE + " INTEGER, "
                + ChattingContract.ChattingEntry.COLUMN_CHAT_ROOM + " TEXT NOT NULL, "
                + ChattingContract.ChattingEntry.COLUMN_CHAT_ID_SENDER + " INTEGER, "
                + ChattingContract.ChattingEntry.COLUMN_CHAT_UNREAD + " INTEGER); ";

        db.execSQL(SQL_CREATE_CHAT_TABLE);
    }

    /**
     * Does nothing on upgrade, so raising DATABASE_VERSION leaves an existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs any SQL string and returns two cursors. Slot 0 holds the results, positioned on the
     * first row, or null when there are no rows. Slot 1 is a one-column "message" cursor holding
     * "Success" or the exception text. Closing both cursors is up to the caller.
     */
    public ArrayList<Cursor> getData(String Query){
        //get writable database
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        String[] columns = new String[] { "message" };
        //an array list of cursor to save two cursors one has results from the query
        //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
        MatrixCursor Cursor2= new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);

        try{
            String maxQuery = Query ;
            //execute the query results will be save in Cursor c
            Cursor c = sqlDB.rawQuery(maxQuery, null);

            //add value to cursor2
            Cursor2.addRow(new Object[] { "Success" });

            alc.set(1,Cursor2);
            if (null != c && c.getCount() > 0) {

                alc.set(0,c);
                c.moveToFirst();

                return alc ;
            }
            // A cursor with no rows is not handed back, so it is closed here.
            if (null != c) {
                c.close();
            }
            return alc;
        } catch(SQLException sqlEx){
            Log.d("printing exception", sqlEx.getMessage());
            //if any exceptions are triggered save the error message to cursor an return the arraylist
            Cursor2.addRow(new Object[] { ""+sqlEx.getMessage() });
            alc.set(1,Cursor2);
            return alc;
        } catch(Exception ex){

            Log.d("printing exception", ex.getMessage());

            //if any exceptions are triggered save the error message to cursor an return the arraylist
            Cursor2.addRow(new Object[] { ""+ex.getMessage() });
            alc.set(1,Cursor2);
            return alc;
        }
    }
}
