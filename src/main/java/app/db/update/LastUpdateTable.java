/*
 * Describes the last_update SQLite table, which maps a unique type string to an integer
 * lastUpdateTime, for the app's content provider. Its content URI and MIME type add a last_update
 * suffix to the provider's base URI and base content type. On a schema upgrade the table is left
 * as it is, because shouldRecreateOnUpgrade returns false and upgradeTable does nothing.
 */
package app.db.update;

import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class LastUpdateTable implements TableSchema {
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/last_update");
    /**
     * The vnd.android.cursor.dir prefix is Android's MIME convention for a cursor over many rows.
     */
    public static final String contentType = "vnd.android.cursor.dir/" + TordeRioDbProvider.getBaseContentType() + ".last_update";

    private static HashMap<String, String> cache;

    @Override
    public String getTableName() {
        return "last_update";
    }

    @Override
    public String getPath() {
        return "last_update";
    }

    @Override
    public String getIdColumn() {
        return "_id";
    }

    @Override
    public String getNullColumnHack() {
        // Android's insert puts an explicit NULL into this column when the values are empty, so
        // SQLite assigns the INTEGER PRIMARY KEY itself.
        return "_id";
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return cache;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes repeated calls harmless; the UNIQUE type column allows one row per
        // type, so a second insert with the same type fails unless a conflict strategy such as
        // replace is used.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS last_update (" +
                        "_id INTEGER PRIMARY KEY," +
                        "type TEXT UNIQUE, " +
                        "lastUpdateTime INTEGER" +
                        ");");
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS last_update");
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return false;
    }

    @Override
    public boolean supportsItemUri() {
        return true;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getGroupBy() {
        return null;
    }

    @Override
    public List<DbTable> getDependentTables() {
        return null;
    }

}
