/*
 * Defines product_version, a table that holds a version string and its date under a unique text
 * key. ProductVersionRepository reads and writes it through contentUri using one fixed key value.
 * Its upgradeTable does nothing and shouldRecreateOnUpgrade returns false.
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

public class ProductVersionTable implements TableSchema {
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() +
            "/product_version");
    public static final String contentType = "vnd.android.cursor.dir/" +
            TordeRioDbProvider.getBaseContentType() + ".product_version";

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
        return "product_version";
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
        // version_id UNIQUE allows at most one row per key value, so storing under a single fixed
        // key keeps at most one version row.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + getPath()
                + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY"
                + ",version_id TEXT UNIQUE"
                + ",versionDate INTEGER"
                + ",currentProductVersion TEXT"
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
        return null;
    }

    private static HashMap<String, String> projectionMap;
}
