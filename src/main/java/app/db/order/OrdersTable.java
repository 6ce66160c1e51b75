/*
 * Defines the orders SQLite table, the parent row that order items and payments reference by
 * orderGuid. Each row carries totals, status fields, custom pricing overrides, follow-up settings,
 * a copy of the delivery address, and sync fields such as lastModified and pushStatus. createTable
 * writes the full current column list. upgradeTable adds the columns an older schema lacks,
 * choosing steps only by the version being upgraded from.
 */
package app.db.order;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class OrdersTable implements TableSchema {

    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" +
            TordeRioDbProvider.getBaseContentType() +
            ".orders";
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "orders");

    private static HashMap<String, String> columnMap;

    @Override
    public String getTableName() {
        return "orders";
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
        return "orders";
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
        // orderGuid is UNIQUE, which lets it act as the parent key for the order_item and
        // order_payment foreign keys. pushStatus is 0 when an insert leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS orders (" +
                "_id INTEGER PRIMARY KEY," + // 0
                "orderGuid TEXT UNIQUE," + // 1
                "customerGuid TEXT," + // 2
                "cdsOrderId TEXT," + // 3
                "confirmationNumber TEXT," + // 4
                "estimatedRetailTotal REAL," +  // 5
                "tax REAL," +  // 6
                "shipping REAL," + // 7
                "discountRate REAL," + // 8
                "discountAmount REAL," + // 9
                "grandTotal REAL," + // 10
                "orderDate INTEGER," + // 11
                "orderType TEXT," + // 12
                "isArchived INTEGER," + // 13
                "isGift INTEGER," + // 14
                "giftMessage TEXT," + // 15
                "orderStatus INTEGER," + // 16
                "paymentStatus TEXT," +//17
                "deliveryStatus TEXT," +//18
                "orderSource TEXT," +//19
                "authorGuid TEXT," + //20
                "deliveryPreference TEXT," +//21
                "deliveryPreferenceIfOtherDetails TEXT," +//22
                "customerComment TEXT," +//23
                "lastModified INTEGER," + //24
                "lastModifiedDetails INTEGER," + //25
                "orderFirstName TEXT," + //26
                "orderLastName TEXT," + //27
                "orderNote TEXT," +
                "followUpOneUnits TEXT," + //29
                "followUpOneValue INTEGER," + //30
                "followUpTwoUnits TEXT," + //31
                "followUpTwoValue INTEGER," + //32
                "followUpThreeUnits TEXT," +  //33
                "followUpThreeValue INTEGER," +  // 34
                "hasUnprocessedPayment INTEGER," +    // 35
                "addressGuid TEXT," + //36
                "addressee TEXT," + //37
                "street TEXT," + // 38
                "unitNumber TEXT," + // 39
                "city TEXT," + // 40
                "regionCode TEXT," + // 41
                "postalCode TEXT," + // 42
                "country TEXT," + // 43
                "phoneNumber TEXT," + // 44
                "latitude REAL," + // 45
                "longitude REAL," + // 46
                "customDiscountAmount REAL," + // 47
                "customDiscountRate REAL," + // 48
                "customAdjustment REAL," + // 49
                "customTaxRate REAL," +  // 50
                "customTaxAmount REAL," +   // 51
                "pushStatus INTEGER DEFAULT 0" +   // 52
        ");");
        // The first index covers lookups by customerGuid; the second matches an ordering by status
        // ascending, then newest orderDate first.
        db.execSQL("CREATE INDEX order_customer_guid_index ON orders (customerGuid);");
        db.execSQL("CREATE INDEX sort_order_status_index ON orders (orderStatus ASC, orderDate "
                + "DESC);");
    }

    /**
     * Upgrades the table: version 6 adds the customTaxAmount column,
     * version 11 adds the cdsOrderId column.
     *
     * @param db            Database
     * @param olderVersion  Older version
     * @param newerVersion  Newer version
     */
    @Override
    public void upgradeTable(SQLiteDatabase db, int olderVersion, int newerVersion) {
        // Only olderVersion is checked: upgrading from 5 runs both ALTERs, from 8 only the
        // cdsOrderId one, and from 11 or later neither. ALTER TABLE fails if the column already
        // exists, so these steps assume a table built before createTable gained that column.
        if (olderVersion < 6) {
            db.execSQL("ALTER TABLE orders ADD COLUMN customTaxAmount REAL;");
        }
        if (olderVersion < 11) {
            db.execSQL("ALTER TABLE orders ADD COLUMN cdsOrderId TEXT;");
        }
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        // IF EXISTS on both statements lets this run when neither object exists.
        db.execSQL("DROP INDEX IF EXISTS order_customer_guid_index");
        db.execSQL("DROP TABLE IF EXISTS orders");
    }

    @Override
    public List<DbTable> getDependentTables() {
        return null;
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
