/*
 * Describes the recent_search table to the app's database provider: its name and path, the _id
 * key, the content uri and type, and the SQL that creates and drops the table. Nothing changes the
 * table when the database version rises.
 */
package app.search.db;

import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Schema for the recent_search table: the terms searched, their type and when they were searched.
 */
public class RecentSearchTable implements TableSchema {
    /**
     * Built from the provider's base uri plus "/recent_search", the same segment that getPath
     * returns.
     */
    public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/recent_search");
    /**
     * The vnd.android.cursor.dir prefix marks this uri as a directory type, one that stands for
     * many rows.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TordeRioDbProvider.getBaseContentType() + ".recent_search";

    @Override
    public String getTableName() {
        return "recent_search";
    }

    @Override
    public String getPath() {
        return "recent_search";
    }

    @Override
    public String getIdColumn() {
        return "_id";
    }

    /**
     * _id is the column that is set to null when an insert carries no values; SQLite then fills it
     * because it is an INTEGER PRIMARY KEY.
     */
    @Override
    public String getNullColumnHack() {
        return "_id";
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return null;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes repeated calls harmless on an existing table. These column names
        // must match the ones RecentSearch reads and writes.
        db.execSQL("CREATE TABLE IF NOT EXISTS recent_search ("
                + "_id INTEGER PRIMARY KEY,"
                + "recentSearchTerm TEXT," + "type INTEGER,"
                + "lastSearchTime INTEGER" + ");");
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS recent_search");
    }

    /**
     * No upgrade steps run, and shouldRecreateOnUpgrade returns false, so a version change leaves
     * the table untouched.
     */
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
        return CONTENT_URI;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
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
