/*
 * Defines the catalog_product table, with one row per unique part number holding its product id,
 * display texts, flags, price, shade and formula details and a ranking. createTable builds the
 * full column set in one step. upgradeTable adds the columns that createTable already includes to
 * an existing table, one version threshold at a time. The join view is listed as a dependent table
 * because it reads these rows.
 */
package app.catalog.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class CatalogProductTable implements TableSchema {
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() +
            "/catalog_product");
    public static final String contentType = "vnd.android.cursor.dir/" +
            TordeRioDbProvider.getBaseContentType() + ".catalog_product";

    private List<DbTable> childTables = new ArrayList<DbTable>();

    public CatalogProductTable() {
        childTables.add(new CatalogCategoryProductJoin());
    }

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return false;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int currentVersion, int newVersion) {
        // Each block runs only when the upgrade crosses its threshold, and the blocks are
        // independent. Example: 12 to 16 skips the first block (12 > 7) and runs the other three,
        // adding FormulaName, ConsultantProductRank and ProductTagNames. An upgrade from 16 to 17
        // adds nothing.
        if (currentVersion <= 7 && newVersion > 7) {
            db.execSQL("ALTER TABLE " + getPath() + " ADD COLUMN ExpirationDate INTEGER");
            db.execSQL("ALTER TABLE " + getPath() + " ADD COLUMN ShadeGroupOptions TEXT");
        }
        if (currentVersion <= 12 && newVersion > 12) {
            db.execSQL("ALTER TABLE " + getPath() + " ADD COLUMN FormulaName TEXT");
        }
        if (currentVersion <= 14 && newVersion > 14) {
            // DEFAULT 9999 fills the rank of every existing row, matching what createTable gives
            // new rows.
            db.execSQL("ALTER TABLE " + getPath() + " ADD COLUMN ConsultantProductRank INTEGER DEFAULT 9999");
        }
        if (currentVersion <= 15 && newVersion > 15) {
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given, so
            // the default is required here for the rows that already exist.
            db.execSQL("ALTER TABLE " + getPath() + " ADD COLUMN ProductTagNames TEXT NOT NULL DEFAULT ''");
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
        return "catalog_product";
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
        // PartNumber is UNIQUE, while ProductId may repeat across part numbers, which is why
        // ProductId gets its own index below.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + getPath()
                + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY"
                + ",ProductId TEXT"
                + ",PartNumber TEXT UNIQUE"
                + ", DisplayPartNumber TEXT"
                + ",DisplayName TEXT"
                + ",Description TEXT"
                + ",AvailableForCDS INTEGER"
                + ",Category TEXT"
                + ",CdsFree INTEGER"
                + ",CdsPaid INTEGER"
                + ",IsGift INTEGER"
                + ",IsLimited INTEGER"
                + ",IsSample INTEGER"
                + ",ImageUrl TEXT"
                + ",Price INTEGER"
                + ",ShadeName TEXT"
                + ",ShadeColorsRgb TEXT"
                + ",ShadeGroupName TEXT"
                + ",FormulaName TEXT"
                + ",UseUpRateInDays INTEGER"
                + ",ExpirationDate INTEGER"
                + ",ShadeGroupOptions TEXT"
                + ",ProductTagNames TEXT NOT NULL DEFAULT ''"
                + ",ConsultantProductRank INTEGER DEFAULT 9999"
                + ");");
        // Like the index in the link table, this has no IF NOT EXISTS and expects the index to be
        // absent. recreateTable drops the index before the table.
        db.execSQL("CREATE INDEX product_id_index ON " + getPath() + " (ProductId);");
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS product_id_index");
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
    public List<DbTable> getDependentTables() { return childTables; }

    private static HashMap<String, String> projectionMap;

}
