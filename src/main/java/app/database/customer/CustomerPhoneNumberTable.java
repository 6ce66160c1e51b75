/*
 * Defines the customer_phone_number SQLite table, one row per phone number of a customer keyed by
 * phoneNumberGuid, along with its content URI, MIME type and fixed TableSchema answers.
 * createTable also indexes customerGuid, the column used for lookups by customer and for the
 * cascade from the customer table.
 */
package app.database.customer;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class CustomerPhoneNumberTable implements TableSchema {
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/customer_phone_number");
    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType() + ".customer_phone_number";
    /**
     * Never assigned here, so getProjectionMap yields null.
     */
    private static HashMap<String, String> projectionMap = null;

    @Override
    public HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // phoneNumberGuid is UNIQUE, so a second insert with the same guid fails unless the caller
        // uses a conflict strategy. isPrimary is an INTEGER flag, and CustomerTagReminderView
        // joins on isPrimary = 1 to select primary numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS customer_phone_number ("
                + "_id INTEGER PRIMARY KEY,"
                + "phoneNumberGuid TEXT UNIQUE, "
                + "customerGuid TEXT,"
                + "type TEXT,"
                + "isPrimary INTEGER,"
                + "number TEXT,"
                + "extension TEXT,"
                + "FOREIGN KEY(customerGuid) REFERENCES customer(customerGuid) ON DELETE CASCADE"
                + ");");
        // There is no IF NOT EXISTS here, so a second createTable call on the same database fails
        // at this statement.
        db.execSQL("CREATE INDEX phone_number_customer_guid_index ON customer_phone_number (customerGuid);");
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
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
    public void recreateTable(SQLiteDatabase db) {
        // Drops the index before the table and leaves both absent; both statements are guarded, so
        // missing objects cause no error.
        db.execSQL("DROP INDEX IF EXISTS phone_number_customer_guid_index");
        db.execSQL("DROP TABLE IF EXISTS customer_phone_number");
    }

    @Override
    public String getGroupBy() {
        return null;
    }

    @Override
    public String getNullColumnHack() {
        return "_id";
    }

    @Override
    public String getPath() {
        return "customer_phone_number";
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
    public String getIdColumn() {
        return "_id";
    }

    @Override
    public List<DbTable> getDependentTables() {
        return null;
    }

    @Override
    public String getTableName() {
        return "customer_phone_number";
    }
}
