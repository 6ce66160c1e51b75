/*
 * Defines the catalog_category table, with one row per category: an integer _id, a unique text Id,
 * a parent category Id, a display name, a hero image and a sort order. upgradeTable changes
 * nothing and shouldRecreateOnUpgrade returns false, so this class never asks for an existing
 * table to be changed on upgrade; recreateTable only drops it.
 */
package app.catalog.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class CatalogCategoryTable implements TableSchema {
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() +
            "/catalog_category");
    public static final String contentType = "vnd.android.cursor.dir/" +
            TordeRioDbProvider.getBaseContentType() + ".catalog_category";

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return false;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int currentVersion, int newVersion) {}

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public String getGroupBy() {
        return null;
    }

    @Override
    public String getNullColumnHack() {
        return BaseColumns._ID;
    }

    @Override
    public String getPath() {
        return "catalog_category";
    }

    @Override
    public boolean supportsItemUri() {
        return true;
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // _id is the integer row key behind item URIs. Id UNIQUE makes SQLite refuse a second row
        // with the same category Id under the default conflict handling.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + getPath()
                + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY"
                + ",Id TEXT UNIQUE"
                + ", parentCategoryId TEXT"
                + ",DisplayName TEXT"
                + ",HeroDetailImage TEXT"
                + ",SortOrder INTEGER"
                + ");");
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + getPath());
    }

    @Override
    public String getIdColumn() {
        return BaseColumns._ID;
    }

    @Override
    public String getTableName() {
        return getPath();
    }

    @Override
    public List<DbTable> getDependentTables() {
        // Null rather than an empty list, because no view depends on this table.
        return null;
    }

    private static HashMap<String, String> projectionMap;
}
