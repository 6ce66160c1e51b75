/*
 * Defines the schema and content-provider addressing for the tag table. Each row holds an integer
 * _id, a unique text label, an author GUID, and an integer pushStatus that defaults to 0. The
 * label is the value the link tables and joins match on through tagLabel = tag.label, so it acts
 * as the tag's key for links. The URI and MIME type are static values built from the provider's
 * base URI and base content type plus the path "tag". recreateTable only drops the table, and
 * upgradeTable does nothing.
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

public class TagTable implements TableSchema {
    private static final String PATH = "tag";
    private static HashMap<String,String> projectionMap = null;
    public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + PATH);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' +
            TordeRioDbProvider.getBaseContentType() + '.' + PATH;

    public TagTable() {
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // A UNIQUE label makes inserting a second tag with the same label fail. Labels differing
        // only in case count as distinct here, because SQLite compares TEXT with binary collation
        // by default.
        String sql = "CREATE TABLE IF NOT EXISTS " + PATH + " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "label" + " TEXT UNIQUE," +
                "authorGuid" + " TEXT," +
                "pushStatus" + " INTEGER DEFAULT 0" +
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
     * An insert with empty values sets _id to NULL, and SQLite then assigns a fresh rowid.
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
