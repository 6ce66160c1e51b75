/*
 * Defines the order_item SQLite table: its URI and MIME type, its create and drop statements, and
 * the steps that bring an older schema up to date. Each row is one product line on an order, tied
 * to the orders table by orderGuid with cascading deletes. createTable builds the current column
 * set directly. upgradeTable adds columns to tables from version 7 or earlier, then back-fills
 * adjustment counts and marks the affected orders for sync.
 */
package app.db.order;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import app.base.ServiceLocator;

import app.session.AppSession;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class OrderItemTable implements TableSchema {

    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType() + ".order_item";
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/order_item");

    /**
     * shouldRecreateOnUpgrade returns this flag; it starts false and no code in this class changes
     * it.
     */
    private boolean enabled = false;

    private List<DbTable> joinTables = new ArrayList<DbTable>();

    private static HashMap<String, String> columnMap;

    @Override
    public String getTableName() {
        return "order_item";
    }

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return enabled;
    }

    @Override
    public String getGroupBy() {
        return null;
    }

    @Override
    public String getPath() {
        return "order_item";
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
    public String getContentType() {
        return contentType;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // The cascade removes an order's items when its orders row is deleted, but only while
        // SQLite foreign-key enforcement is on for the connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS order_item (" +
                "_id INTEGER PRIMARY KEY," + // 0
                "productId TEXT," + // 1
                "partNumber TEXT," +  //2
                "orderGuid TEXT," + //3
                "hasBeenDelivered INTEGER, " + // 4
                "quantity INTEGER," + // 5
                "total INTEGER," + // 6
                "customOrderItemPrice REAL," + // 7
                "inventoryAdjustedCount INTEGER," + // 8
                "promisedAdjustedCount INTEGER," + // 9
                "promotionId TEXT," + // 10
                "FOREIGN KEY(orderGuid) REFERENCES orders(orderGuid) ON DELETE CASCADE" +
        ");");
        // This statement has no IF NOT EXISTS, so createTable expects the index to be absent;
        // recreateTable drops it together with the table.
        db.execSQL("CREATE INDEX order_item_order_guid_index ON order_item (orderGuid);");
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int olderVersion, int newerVersion) {          //CODE for adding new column upgrade from 7 to 8

        // PartNumber column
        if (olderVersion <= 7 &&
                newerVersion > 7
                ) {

            // Runs for any upgrade that starts at 7 or below and ends above 7, e.g. 7 to 9. Going
            // from 8 to 9 skips both blocks, because such tables already got these columns from
            // createTable.
            db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN partNumber TEXT");
        }

        // Inventory Adjustments Changes
        if (olderVersion <= 7 &&
                newerVersion > 7) {
            // Both columns must exist before the UPDATE statements below read or write them. In
            // the orders update, every SET expression reads the row's old values, as SQLite does,
            // so lastModifiedDetails receives the previous lastModified even though lastModified
            // is reassigned in the same statement.
            db.execSQL("ALTER TABLE " + getTableName()
                    + " ADD COLUMN inventoryAdjustedCount INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + getTableName()
                    + " ADD COLUMN promisedAdjustedCount INTEGER DEFAULT 0");
            // Back-fill: delivered items on Inventory orders take inventoryAdjustedCount equal to
            // their quantity, so a delivered line of 3 gets 3. All other rows keep the DEFAULT 0
            // from the ALTER above.
            db.execSQL("UPDATE " + getTableName() +
                    " SET inventoryAdjustedCount = quantity WHERE hasBeenDelivered = 1 AND orderGuid IN (SELECT orderGuid FROM orders WHERE orderType = 'Inventory')");
            // The author guid is passed as a bound argument
            db.execSQL("UPDATE orders"
                    + " SET pushStatus = 2"
                    + ", authorGuid = ?"
                    + ", lastModifiedDetails = lastModified, lastModified = " + System.currentTimeMillis()
                    + " WHERE orderType = 'Inventory' AND orderGuid IN " +
                    " (SELECT DISTINCT orderGuid FROM order_item WHERE hasBeenDelivered = 1)",
                    new Object[]{getSession().getAuthorGuid()}
            );
        }

    }

    @Override
    public List<DbTable> getDependentTables() {
        return joinTables;
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        // The index is dropped before the table; IF EXISTS on both lets this run on a database
        // where neither was ever created.
        db.execSQL("DROP INDEX IF EXISTS order_item_order_guid_index");
        db.execSQL("DROP TABLE IF EXISTS order_item");
    }

    /**
     * Looks up the session from ServiceLocator on every call. upgradeTable calls getAuthorGuid on
     * the result, so an AppSession must be resolvable before a version 7 or older database is
     * upgraded.
     */
    private AppSession getSession() {
        return ServiceLocator.get(AppSession.class);
    }
}
