/*
 * Resolves a video Uri to a file path. A file URI gives its path directly, and any other scheme is
 * queried through the ContentResolver for its data column.
 */
package cl.melnevex.acelera.videoTrimmer.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked video's uri into a file path for the trimmer.
 */
public class FileUtils {

    /**
     * The path of a file:// uri, or the _data column of a content uri (null when it has none).
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // A null cursor from the query is treated as no path.
        if (cursor == null)
            return null;
        try {
            // An empty cursor gives null, and a provider without the data column throws
            // IllegalArgumentException from getColumnIndexOrThrow.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            // Closed in finally, so the cursor is released on every return and on that exception.
            cursor.close();
        }
    }
}
