/*
 * Defines the order_payment SQLite table, with one row per payment on an order. Each row holds the
 * amount, date, method details, card reference and processor response fields. Rows link to orders
 * by orderGuid with a cascading delete. Together, paymentGuid and creditCardGuid form the parent
 * key that order_payment_credit_card rows reference. createTable sets up the table and its three
 * indexes, and upgradeTable makes no changes.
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

public class OrderPaymentTable implements TableSchema {

    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" +
            TordeRioDbProvider.getBaseContentType() +
            ".order_payment";
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "order_payment");

    private static HashMap<String, String> columnMap;

    @Override
    public List<DbTable> getDependentTables() {
        return null;
    }

    @Override
    public String getTableName() {
        return "order_payment";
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
    public String getGroupBy() {
        return null;
    }

    @Override
    public String getPath() {
        return "order_payment";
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
    public void createTable(SQLiteDatabase db) {
        // paymentGuid is UNIQUE, so inserting a second row with the same guid fails with a
        // constraint error. SQLite does not count several NULL guids as duplicates.
        db.execSQL("CREATE TABLE IF NOT EXISTS order_payment (" +
                "_id INTEGER PRIMARY KEY," + // 0
                "paymentGuid TEXT UNIQUE, " + // 1
                "orderGuid TEXT, " + // 2
                "paymentType INTEGER, " + // 3
                "amount REAL, " + // 4
                "paymentDate INTEGER, " + // 5
                "note TEXT, " + // 6
                "checkNumber TEXT, " + // 7
                "creditCardGuid TEXT, " + // 8
                "approvalCode TEXT, " + // 9
                "avsResponseCode TEXT," + // 10
                "invoiceId TEXT," + // 11
                "proPayLink TEXT," + // 12
                "status TEXT," + // 13
                "transactionId TEXT, " +   // 14
                "transactionStatus TEXT, " +  //15
                "payerId TEXT, " +//16
                "paymentMethodId TEXT, " +//17
                "postAuthDateUtc INTEGER," + // 18
                "responseCipher TEXT," +
                "saveCreditCard INTEGER," +
                "FOREIGN KEY(orderGuid) REFERENCES orders(orderGuid) ON DELETE CASCADE" +
                ");");
        db.execSQL("CREATE INDEX payment_table_payment_guid_index ON order_payment (paymentGuid);");
        // This unique pair is the parent key for the credit card table's foreign key; SQLite needs
        // such an index for a composite reference to resolve.
        db.execSQL("CREATE UNIQUE INDEX payment_table_payment_guid_credit_card_guid_index ON order_payment" +
                " (paymentGuid,creditCardGuid);");
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int olderVersion, int newerVersion) {

    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        // Both indexes are dropped before the table, each guarded by IF EXISTS.
        db.execSQL("DROP INDEX IF EXISTS payment_table_payment_guid_index");
        db.execSQL("DROP INDEX IF EXISTS payment_table_payment_guid_credit_card_guid_index");
        db.execSQL("DROP TABLE IF EXISTS order_payment");
    }
}
