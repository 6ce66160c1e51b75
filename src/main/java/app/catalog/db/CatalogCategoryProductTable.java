/*
 * Defines the link table between category Id values and products, keyed by the triple Id,
 * ProductId and PartNumber, and reports the join view as its dependent table. upgradeTable,
 * shouldRecreateOnUpgrade and recreateTable work as a sequence: the upgrade step drops old schemas
 * and sets a flag that shouldRecreateOnUpgrade then reports.
 */
package app.catalog.db;

import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class CatalogCategoryProductTable implements TableSchema {
    public static final Uri contentUri = Uri.parse(
            TordeRioDbProvider.getBaseUri() + "/catalog_category_product");
    public static final String contentType =
            "vnd.android.cursor.dir/" + TordeRioDbProvider.getBaseContentType() + ".catalog_category_product";

    private List<DbTable> childTables = new ArrayList<DbTable>();
    /**
     * Set only by upgradeTable, so it stays false on a fresh install and on any upgrade from
     * version 7 or later.
     */
    private boolean dropped = false;

    public CatalogCategoryProductTable() {
        childTables.add(new CatalogCategoryProductJoin());
    }

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return dropped;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int currentVersion, int newVersion) {
        // schemas from version 6 or older are dropped and flagged for recreation
        if (currentVersion <= 6) {
            // Example: an upgrade from version 5 sets the flag and drops both the index and the
            // table, while an upgrade from version 7 leaves everything as it is.
            dropped = true;
            // The index is dropped before its table, and IF EXISTS keeps either statement from
            // failing when its object is already gone.
            db.execSQL("DROP INDEX IF EXISTS catalog_category_guid_index");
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
        // Rows have no _id column, so ProductId is the column that gets NULL when an insert
        // carries no values.
        return "ProductId";
    }

    @Override
    public String getPath() {
        return "catalog_category_product";
    }

    @Override
    public boolean supportsItemUri() {
        return false;
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + getPath()
                + " (Id TEXT"
                + ", ProductId TEXT"
                + ", PartNumber TEXT"
                + ", PRIMARY KEY ("
                + "Id, "
                + "ProductId, "
                + "PartNumber));");
        // This statement has no IF NOT EXISTS, so it expects the index to be absent, as it is
        // after recreateTable or after the upgrade drop.
        db.execSQL("CREATE INDEX catalog_category_guid_index"
                + " ON " + getPath() + " (Id);");
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS catalog_category_guid_index");
        db.execSQL("DROP TABLE IF EXISTS " + getPath());
    }

    @Override
    public String getIdColumn() {
        // Null because the composite primary key leaves no single id column.
        return null;
    }

    @Override
    public String getTableName() {
        return getPath();
    }

    @Override
    public List<DbTable> getDependentTables() {
        return childTables;
    }

    public static HashMap<String, String> projectionMap;
}
