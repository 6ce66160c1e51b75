/*
 * Defines customer_products_table, which ties products to a customer guid through product id, part
 * number, date and type columns. An upgrade from version 6 or earlier drops the table.
 * shouldRecreateOnUpgrade still returns false, so this class itself does not request the rebuild,
 * unlike the link table's dropped flag.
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

public class CustomerProductsTable implements TableSchema {
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() +
            "/customer_products_table");
    public static final String contentType = "vnd.android.cursor.dir/" +
            TordeRioDbProvider.getBaseContentType() + ".customer_products_table";

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return false;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int currentVersion, int newVersion) {
        // Example: from version 6 the table and all its rows are discarded, while from version 7
        // it is left untouched. IF EXISTS keeps the drop from failing when no table is present.
        if (currentVersion <= 6) {
            db.execSQL("DROP TABLE IF EXISTS " + getPath());
        }
    }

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
        return "customer_products_table";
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
        // Nothing but _id is unique, so the same customer and product pair can appear in several
        // rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + getPath()
                + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY"
                + ",customerGuid TEXT"
                + ", productId TEXT"
                + ",partNumber TEXT"
                + ",productDate INTEGER"
                + ",hasDate INTEGER"
                + ",productType INTEGER"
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
