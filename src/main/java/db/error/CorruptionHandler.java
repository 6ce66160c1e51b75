/*
 * Reacts to SQLite reporting a corrupt database by deleting its files. With a codec present and
 * ignoreCorruption set, it does nothing. Otherwise a closed database has its main file deleted,
 * while an open one is asked for its attached databases and closed, and then each listed file is
 * deleted, falling back to the main path if the list could not be read.
 */
package db.error;

import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.List;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

public class CorruptionHandler implements DatabaseErrorHandler {
    private static final String TAG = "a";
    private final boolean ignoreCorruption;

    public CorruptionHandler(boolean ignoreCorruption) {
        this.ignoreCorruption = ignoreCorruption;
    }

    private void deleteFile(String path) {
        // In-memory and blank paths have no file to delete.
        if ((path.equalsIgnoreCase(":memory:")) || (path.trim().length() == 0)) {
            return;
        }
        Log.e(TAG, "deleting the database file: " + path);
        try {
            SQLiteDatabase.deleteDatabase(new File(path));
            return;
        }
        catch (Exception exc) {
            String message = "delete failed: " + exc.getMessage();
            Log.e(TAG, message, exc);
            return;
        }
    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Log.e(TAG, "Corruption reported by sqlite on database: " + dbObj.getPath());
        if (SQLiteDatabase.hasCodec() && ignoreCorruption) {
            return;
        }
        if (!dbObj.isOpen()) {
            deleteFile(dbObj.getPath());
            return;
        }
        List<Pair<String, String>> list = null;
        try {
            try {
                // Errors reading the list or closing are ignored so the deletion in finally still
                // runs.
                list = dbObj.getAttachedDbs();
            } catch (SQLiteException ignored) {
            }
            try {
                dbObj.close();
            } catch (SQLiteException ignored) {
            }
        } finally {
            //删除所有相关db
            if (list != null) {
                for (Pair<String, String> p : list) {
                    deleteFile(p.second);
                }
            } else {
                deleteFile(dbObj.getPath());
            }
        }
    }
}
