package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.base.ContentResolverBase;
import app.db.update.LastUpdateTable;

/**
 * Manages storing and retrieving last update times per content type
 */
public class LastUpdateStore extends ContentResolverBase {

    public LastUpdateStore(Context context) {
        super(context);
    }

    /**
     * Retrieves the date/time the given content was last fetched
     * @param type the content type
     * @return the stored last update time, or 0 if none is stored
     */
    public long getLastUpdateTime(String type) {
        // 0 stands for "never fetched", both when queryOrNull gives no cursor and when no row
        // matches type.
        long result = 0;
        Cursor cursor = queryOrNull(LastUpdateTable.contentUri,
                new String[] { "lastUpdateTime" },
                "type=?",
                new String[] { type },
                null);
        if (cursor != null) {
            boolean hasNext = cursor.moveToNext();
            // Only the first matching row is read; any further rows for the same type are ignored.
            if (hasNext) {
                long millis = cursor.getLong(0);
                result = millis;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Stores the date/time the given content was last fetched
     * @param context
     * @param type the content type
     * @param millis the last update time
     * @return boolean indicating success or failure
     */
    public boolean saveLastUpdateTime(Context context, String type, long millis) {
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("lastUpdateTime", millis);
        // Success means only that the resolver returned a URI; a null URI gives false without an
        // exception.
        Uri resultUri = context.getContentResolver().insert(
                LastUpdateTable.contentUri,
                values);
        if (resultUri != null) {
            result = true;
        }
        return result;
    }
}
