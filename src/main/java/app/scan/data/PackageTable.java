/*
 * Defines the local SQLite table of scanned packages for the shared content provider: its name,
 * columns, content URI and directory MIME type. Its rows hold an integer _id key, a unique text
 * package-id column and an integer inventory flag. Schema upgrades leave the table as it is,
 * because shouldRecreateOnUpgrade returns false and upgradeTable has an empty body.
 */
package app.scan.data;

import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class PackageTable implements TableSchema {
    private static HashMap<String, String> projectionMap;

    // Data table related handled by this content provider
    public static final String TABLE_PACKAGE_SCAN = "shippingPackage";

    //Packagetable columns
    public static final String COLUMN_PACKAGE_ID = "lastModified";
    public static final String COLUMN_IS_ADDED_TO_INVENTORY = "hasAddedToInventory";

    // URI for this table
    public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/"
            + TABLE_PACKAGE_SCAN);

    /**
     * Directory MIME type built from the provider's base content type and the table name.
     */
    public static final java.lang.String CONTENT_TYPE = "vnd.android.cursor.dir/"
            + TordeRioDbProvider.getBaseContentType()
            + "." + TABLE_PACKAGE_SCAN;

    @Override
    public String getPath() {
        return TABLE_PACKAGE_SCAN;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public boolean supportsItemUri() {
        return true;
    }

    /**
     * "_id" is passed as SQLite's nullColumnHack, so an insert with empty ContentValues still
     * names a column.
     */
    @Override
    public String getNullColumnHack() {
        return "_id";
    }

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return false;
    }

    @Override
    public String getIdColumn() {
        return "_id";
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    @Override
    public String getTableName() {
        return TABLE_PACKAGE_SCAN;
    }

    /**
     * IF NOT EXISTS lets this run again without error. The flag column is INTEGER, so the true
     * that addPackage puts is stored as 1, which isPackageAdded's "> 0" test reads as added.
     */
    @Override
    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PACKAGE_SCAN + " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                COLUMN_PACKAGE_ID + " TEXT UNIQUE, " +
                COLUMN_IS_ADDED_TO_INVENTORY + " INTEGER);");
    }

    @Override
    public List<DbTable> getDependentTables() {
        return null;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Only drops the table if it exists. Nothing here creates it again.
     */
    @Override
    public void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PACKAGE_SCAN);
    }

    @Override
    public String getGroupBy() {
        return null;
    }
}
