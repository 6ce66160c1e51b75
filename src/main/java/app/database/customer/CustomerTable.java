/*
 * Defines the central customer table, with one row per customer keyed by a UNIQUE customerGuid and
 * columns for names, photo data, contact preferences, key dates, subscription states and push
 * status. createTable builds the current schema for new databases, while upgradeTable adds the
 * columns that older versions lack, so the two must stay in step whenever a column is added. The
 * phone, address and important-date tables point their foreign keys at customerGuid here.
 */
package app.database.customer;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TableSchema;

import app.customers.model.Customer;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class CustomerTable implements TableSchema {
    public static final Uri contentUri
            = Uri.parse(TordeRioDbProvider.getBaseUri()
            + "/customer");
    public static final String contentType
            = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType()
            + ".customer";
    /**
     * Not assigned here, so getProjectionMap returns null.
     */
    private static HashMap<String, String> projectionMap = null;

    @Override
    public HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // customerGuid must stay UNIQUE, because SQLite requires a foreign key's parent column to
        // be a primary key or uniquely indexed, and the child tables reference it.
        // birthdayDateGuid and anniversaryDateGuid are declared STRING, which SQLite maps to
        // NUMERIC affinity rather than TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS customer ("
                + "_id INTEGER PRIMARY KEY,"
                + "customerGuid TEXT UNIQUE, "
                + "firstName TEXT,"
                + "middleName TEXT,"
                + "lastName TEXT,"
                + "authorGuid TEXT,"
                + "lastModifiedTime INTEGER,"
                + "photoUrl TEXT,"
                + "photoLastModifiedTime INTEGER,"
                + "photoByteArray BLOB,"
                + "photoPushStatus INTEGER DEFAULT 0,"
                + "emailAddress TEXT,"
                + "directMailOptedOut INTEGER,"
                + "canSendSmsToCell INTEGER,"
                + "profileDate INTEGER,"
                + "birthdayMonth INTEGER,"
                + "birthdayDay INTEGER,"
                + "birthdayDateGuid STRING,"
                + "anniversaryMonth INTEGER,"
                + "anniversaryDay INTEGER,"
                + "anniversaryYear INTEGER,"
                + "anniversaryDate INTEGER,"
                + "anniversaryDateGuid STRING,"
                + "lastOrderDate INTEGER,"
                + "retinolStartDate INTEGER DEFAULT 0,"
                + "isArchived INTEGER,"
                + "spouseName TEXT,"
                + "beautENewsSubscriptionStatus TEXT,"
                + "mkECardSubscriptionStatus TEXT,"
                + "productReorderReminderSubscriptionStatus TEXT,"
                + "shoppingBagReminderSubscriptionStatus TEXT,"
                + "discount REAL,"
                + "beautyProfileCompletenessPercentage INTEGER,"
                + "isEasyShipOptedIn INTEGER,"
                + "isRegisteredForPws INTEGER,"
                + "productsLastUpdateTime INTEGER,"
                + "pushStatus INTEGER DEFAULT 0"
                + ");");
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when the upgrade crosses its version. An upgrade from 15 to 17 runs both
        // ALTERs, 16 to 17 runs only the second, and 17 to 18 runs neither.
        if (oldVersion <= 15 && newVersion > 15) {
            db.execSQL("ALTER TABLE customer ADD COLUMN retinolStartDate INTEGER DEFAULT 0");
        }
        if (oldVersion <= 16 && newVersion > 16) {
            // Existing rows get OPTED_OUT_BY_CONSULTANT in its string form. createTable declares
            // this column with no default, so on a fresh install it holds NULL until it is set.
            db.execSQL("ALTER TABLE customer ADD COLUMN shoppingBagReminderSubscriptionStatus TEXT DEFAULT '" + Customer.SubscriptionStatus.OPTED_OUT_BY_CONSULTANT + "'");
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
    public void recreateTable(SQLiteDatabase db) {
        // Only the customer table is dropped, and the implicit UNIQUE index on customerGuid goes
        // with it.
        db.execSQL("DROP TABLE IF EXISTS customer");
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
        return "customer";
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
        return "customer";
    }
}
