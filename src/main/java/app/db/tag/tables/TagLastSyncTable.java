/*
 * Defines the schema and content-provider addressing for the tag_last_sync table. The table has an
 * integer _id primary key and a unique text column, last_sync_data. Its URI and MIME type are
 * static values built from the provider's base URI and base content type plus the path.
 * recreateTable only drops the table and does not create it again, and upgradeTable does nothing.
 * The table reports no dependent tables and no grouping.
 */
package app.db.tag.tables;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class TagLastSyncTable implements TableSchema {
    private static final String PATH = "tag_last_sync";
    private static HashMap<String,String> projectionMap = null;
    public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + PATH);
    /**
     * Android's CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir", so this becomes
     * "vnd.android.cursor.dir/" plus the base content type plus ".tag_last_sync".
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' +
            TordeRioDbProvider.getBaseContentType() + '.' + PATH;
    @Override
    public void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeat call a no-op once the table exists. UNIQUE makes a second
        // insert of the same last_sync_data text fail the constraint.
        String sql = "CREATE TABLE IF NOT EXISTS " + PATH + " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "last_sync_data" + " TEXT UNIQUE" +
                ");";

        db.execSQL(sql);
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + PATH;
        db.execSQL(sql);
    }

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return false;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public boolean supportsItemUri() {
        return true;
    }

    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    public String getIdColumn() {
        return "_id";
    }

    /**
     * An insert with empty values sets this column to NULL. For an INTEGER PRIMARY KEY, SQLite
     * then assigns the next rowid.
     */
    @Override
    public String getNullColumnHack() {
        return "_id";
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    @Override
    public String getTableName() {
        return PATH;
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
