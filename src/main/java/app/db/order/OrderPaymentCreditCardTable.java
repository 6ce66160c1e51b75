/*
 * Defines the order_payment_credit_card SQLite table, which keeps the card and billing address
 * details for a payment: holder name, card type, expiry, last four digits and address fields. Rows
 * are tied to their payment by the pair paymentGuid and creditCardGuid. Deleting the matching
 * order_payment row removes them through a cascading foreign key. upgradeTable makes no changes to
 * this table.
 */
package app.db.order;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class OrderPaymentCreditCardTable implements TableSchema{

    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" +
            TordeRioDbProvider.getBaseContentType() +
            ".order_payment_credit_card";
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "order_payment_credit_card");

    private static HashMap<String, String> columnMap;

    @Override
    public List<DbTable> getDependentTables() {
        return null;
    }

    @Override
    public String getTableName() {
        return "order_payment_credit_card";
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
        return "order_payment_credit_card";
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
        // A composite foreign key needs a unique index on the same parent columns, and
        // order_payment supplies one over paymentGuid and creditCardGuid. The cascade applies only
        // while SQLite foreign-key enforcement is on.
        db.execSQL("CREATE TABLE IF NOT EXISTS order_payment_credit_card (" +
                "_id INTEGER PRIMARY KEY," + // 0
                "creditCardGuid TEXT, " + // 1
                "paymentGuid TEXT," + // 2
                "billingAddressGuid TEXT, " + // 3
                "cardHolderName TEXT," + // 4
                "creditCardType TEXT," + // 5
                "expMonth INTEGER," + // 6
                "expYear INTEGER," + // 7
                "lastFourDigits TEXT, " + // 8
                "nickName TEXT," + // 9
                "addressee TEXT," + // 10
                "street TEXT," + // 11
                "unitNumber TEXT," + // 12
                "city TEXT," + // 13
                "regionCode TEXT," + // 14
                "postalCode TEXT," + // 15
                "country TEXT," + // 16
                "phoneNumber TEXT," + // 17
                "isPrimary INTEGER," + // 18
                "latitude REAL," + // 19
                "longitude REAL," + // 20

                "FOREIGN KEY(paymentGuid,creditCardGuid) REFERENCES order_payment(paymentGuid,creditCardGuid) ON DELETE CASCADE" +
                ");");
        // Indexes creditCardGuid on its own. Without IF NOT EXISTS, this statement fails if the
        // index is already present.
        db.execSQL("CREATE INDEX credit_card_table_card_guid_index ON order_payment_credit_card" +
                " (creditCardGuid);");
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int olderVersion, int newerVersion) {

    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        // The index goes first, then the table; IF EXISTS lets this run even when either object
        // was never created.
        db.execSQL("DROP INDEX IF EXISTS credit_card_table_card_guid_index");
        db.execSQL("DROP TABLE IF EXISTS order_payment_credit_card");
    }
}
