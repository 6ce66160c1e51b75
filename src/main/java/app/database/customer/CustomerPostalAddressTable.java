/*
 * Defines the customer_postal_address SQLite table, which holds a customer's addresses with
 * optional coordinates, along with its content URI, MIME type and fixed TableSchema answers. Rows
 * link to customer through customerGuid with cascading delete, and createTable indexes that
 * column.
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

public class CustomerPostalAddressTable implements TableSchema {
    public static final Uri contentUri
            = Uri.parse(TordeRioDbProvider.getBaseUri()
            + "/customer_postal_address");
    public static final String contentType
            = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType()
            + ".customer_postal_address";
    /**
     * Left null; getProjectionMap returns it unchanged.
     */
    private static HashMap<String, String> projectionMap = null;

    @Override
    public HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // latitude and longitude are REAL, so coordinates keep their fractions, for example
        // 40.7128. regionCode and postalCode are TEXT, so a code such as 02134 keeps its leading
        // zero. phoneNumber is plain text with no link to customer_phone_number.
        db.execSQL("CREATE TABLE IF NOT EXISTS customer_postal_address ("
                + "_id INTEGER PRIMARY KEY,"
                + "addressGuid TEXT UNIQUE, "
                + "customerGuid TEXT,"
                + "addressee TEXT,"
                + "street TEXT,"
                + "unitNumber TEXT,"
                + "city TEXT,"
                + "regionCode TEXT,"
                + "postalCode TEXT,"
                + "country TEXT,"
                + "phoneNumber TEXT,"
                + "isPrimary INTEGER,"
                + "latitude REAL,"
                + "longitude REAL,"
                + "FOREIGN KEY(customerGuid) REFERENCES customer(customerGuid) ON DELETE CASCADE"
                + ");");
        // This CREATE INDEX is unguarded, so calling createTable when the index exists fails here
        // even though the table statement is skipped.
        db.execSQL("CREATE INDEX postal_address_table_customer_guid_index ON customer_postal_address (customerGuid);");
    }

    /**
     * Empty, so no version adds or changes columns in this table.
     */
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
        // The index is dropped first, then the table. Both statements are guarded, so running this
        // on a database that lacks them does nothing.
        db.execSQL("DROP INDEX IF EXISTS postal_address_table_customer_guid_index");
        db.execSQL("DROP TABLE IF EXISTS customer_postal_address");
    }

    @Override
    public String getGroupBy() {
        return null;
    }

    @Override
    public String getNullColumnHack() {
        // _id is the column named for an insert with no values; as INTEGER PRIMARY KEY, it
        // receives a new rowid when NULL is written to it.
        return "_id";
    }

    @Override
    public String getPath() {
        return "customer_postal_address";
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
        return "customer_postal_address";
    }
}
