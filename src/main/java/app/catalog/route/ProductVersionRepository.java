/*
 * Reads and writes the catalog version record in the product_version table through the content
 * helpers of its base class. Every method addresses the row whose version_id column holds the
 * literal text version_id, so getVersion, hasVersion and updateVersionDate only see what
 * saveVersion stored under that key.
 */
package app.catalog.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import app.base.ContentResolverBase;
import app.catalog.db.ProductVersionTable;

/**
 * use this class to interact with local product version DB
 */
public class ProductVersionRepository extends ContentResolverBase {
    public ProductVersionRepository(Context context) {
        super(context);
    }

    public Pair<String, Long> getVersion() {
        String version = null;
        Long date = 0L;
        // Default result for a missing row: a null version and a date of 0. hasVersion relies on
        // that null.
        Pair<String, Long> result = new Pair<String, Long>(version, date);
        Cursor cursor = queryOrNull(ProductVersionTable.contentUri, null, "version_id=?",
                new String[]{
                        "version_id"
                }, null);
        // A null cursor leaves the default result in place. A non-null cursor is closed whether or
        // not it had a row.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                version = cursor.getString(cursor.getColumnIndex("currentProductVersion"));
                date = cursor.getLong(cursor.getColumnIndex("versionDate"));
                result = new Pair<String, Long>(version, date);
            }
            cursor.close();
        }
        return result;
    }

    public boolean hasVersion() {
        Pair<String, Long> versionInfo = getVersion();
        return versionInfo.first != null;
    }

    public boolean saveVersion(String version, long versionDate) {
        ContentValues valueMap = new ContentValues();
        valueMap.put("version_id", "version_id");
        valueMap.put("currentProductVersion", version);
        valueMap.put("versionDate", versionDate);
        Uri status = insertValues(ProductVersionTable.contentUri, valueMap);
        return status != null;
    }

    /**
     * Updates the date of the row stored under the same fixed key as saveVersion, keeping its
     * version.
     */
    public boolean updateVersionDate(long versionDate) {
        ContentValues valueMap = new ContentValues();
        valueMap.put("versionDate", versionDate);
        // Returns true only if a row matched the fixed key, so before any saveVersion it returns
        // false and stores nothing.
        return updateRows(ProductVersionTable.contentUri, valueMap, "version_id=?", new String[]{"version_id"}) > 0;
    }
}
