/*
 * Defines the customer_important_date SQLite table: its DDL, content URI, MIME type and fixed
 * answers to the TableSchema queries. Each row holds one dated entry for a customer, linked by
 * customerGuid. createTable builds the table together with an index on that column.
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

public class CustomerImportantDateTable implements TableSchema {
    /**
     * Built once at class load from the provider's base URI and base content type.
     */
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/customer_important_date");
    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType() + ".customer_important_date";
    /**
     * Nothing in this class assigns it, so getProjectionMap returns null.
     */
    private static HashMap<String, String> projectionMap = null;

    @Override
    public HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // customerGuid carries the cascade rule twice, once as a column REFERENCES and once as a
        // table FOREIGN KEY. SQLite enforces either rule only when foreign keys are switched on
        // for the connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS customer_important_date ("
                + "_id INTEGER PRIMARY KEY,"
                + "importantDateGuid TEXT UNIQUE, "
                + "customerGuid TEXT REFERENCES customer(customerGuid) ON DELETE CASCADE,"
                + "type TEXT,"
                + "date INTEGER,"
                + "month INTEGER,"
                + "day INTEGER,"
                + "year INTEGER,"
                + "otherDateLabel TEXT,"
                + "FOREIGN KEY(customerGuid) REFERENCES customer(customerGuid) ON DELETE CASCADE"
                + ");");
        // This index has no IF NOT EXISTS, so createTable succeeds only while the index is absent,
        // even though the table statement above is guarded.
        db.execSQL("CREATE INDEX important_date_table_customer_guid_index ON customer_important_date (customerGuid);");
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
        // The index goes first, then the table. Nothing here creates them again.
        db.execSQL("DROP INDEX IF EXISTS important_date_table_customer_guid_index");
        db.execSQL("DROP TABLE IF EXISTS customer_important_date");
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
        return "customer_important_date";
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
        return "customer_important_date";
    }
}
