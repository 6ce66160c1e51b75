/*
 * Defines the promotions SQLite table. It lists each promotion's id, name and type, its retail
 * threshold, the product awarded with that product's part number, and start and end dates. The
 * table has no foreign keys or indexes. Its only upgrade step adds the awarded part number column
 * to schemas at version 13 or earlier.
 */
package app.db.order;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class PromotionsTable implements TableSchema{

    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" +
            TordeRioDbProvider.getBaseContentType() +
            ".promotions";
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "promotions");

    /**
     * getDependentTables returns this list; it starts empty and nothing in this class adds to it.
     */
    private List<DbTable> joinTables = new ArrayList<DbTable>();

    private static HashMap<String, String> columnMap;

    @Override
    public String getTableName() {
        return "promotions";
    }

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return false;
    }

    @Override
    public String getGroupBy() {
        return null;
    }

    @Override
    public String getPath() {
        return "promotions";
    }

    @Override
    public boolean supportsItemUri() {
        return true;
    }

    @Override
    public String getIdColumn() {
        return BaseColumns._ID;
    }

    @Override
    public String getNullColumnHack(){
        return  getIdColumn();
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return columnMap;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // Only _id is a key and nothing is UNIQUE, so the schema allows two rows with the same
        // promotionId.
        db.execSQL("CREATE TABLE IF NOT EXISTS promotions (" +
                "_id INTEGER PRIMARY KEY," + // 0
                "promotionId TEXT," + // 1
                "name TEXT," + // 2
                "type TEXT, " + // 3
                "retailAmountThreshold REAL," + // 4
                "productAwarded TEXT," + // 5
                "productAwardedPartNum TEXT," + // 6
                "startDate INTEGER," +  // 7
                "endDate INTEGER"+ // 8

                ");");
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newerVersion) {

        // PartNumber column
        if (oldVersion <= 13 && newerVersion > 13
                ) {

            // Runs when moving from 13 or below to above 13, e.g. 13 to 14 or 12 to 15. A move
            // from 14 to 15 skips it, because such tables already have the column from
            // createTable.
            db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN productAwardedPartNum TEXT");
        }
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        // Only the table is dropped, since createTable makes no index for it.
        db.execSQL("DROP TABLE IF EXISTS promotions");

    }

    @Override
    public List<DbTable> getDependentTables() {
        return joinTables;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}
