/*
 * Defines the SQLite schema and content-provider metadata for the reminder table through the
 * TableSchema interface. createTable builds the table and a customer index, and recreateTable
 * drops both. The getters give the provider the table name, path, id column, URI and MIME type it
 * needs to route queries.
 */
package app.reminder.db;

import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class ReminderTable implements TableSchema
{
    private static HashMap<String, String> projectionMap;
    public static final Uri CONTENT_URI;
    public static final String CONTENT_TYPE;
    
    static {
        // CONTENT_URI is the provider base URI with "/reminder" appended, which matches getPath.
        // CONTENT_TYPE marks a directory of rows rather than a single item.
        CONTENT_URI = Uri.parse(String.valueOf(TordeRioDbProvider.getBaseUri()) + "/reminder");
        CONTENT_TYPE = "vnd.android.cursor.dir/" + TordeRioDbProvider.getBaseContentType() + ".reminder";
    }
    
    @Override
    public void createTable(final SQLiteDatabase db) {
        // reminderGuid is UNIQUE, so inserting a second row with the same guid fails under
        // SQLite's default conflict handling. Dates are stored as INTEGER milliseconds and
        // isComplete as 0 or 1, and pushStatus starts at 0 when no value is supplied.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "reminder" + " (" + "_id" + " INTEGER PRIMARY KEY," + "reminderGuid" + " TEXT UNIQUE, " + "customerGuid" + " TEXT," + "orderGuid" + " TEXT," + "dueDate" + " INTEGER," + "title" + " TEXT," + "category" + " TEXT," + "isComplete" + " INTEGER," + "completedDate" + " INTEGER," + "lastModified" + " INTEGER," + "authorGuid" + " TEXT," + "pushStatus" + " INTEGER DEFAULT 0" + ");");
        // Indexes customerGuid so that looking up one customer's reminders avoids a full table
        // scan.
        db.execSQL("CREATE INDEX reminder_customer_guid_index ON " + "reminder" + " (customerGuid" + ");");
    }
    
    @Override
    public String getContentType() {
        return ReminderTable.CONTENT_TYPE;
    }
    
    @Override
    public Uri getContentUri() {
        return ReminderTable.CONTENT_URI;
    }
    
    @Override
    public String getGroupBy() {
        return null;
    }
    
    @Override
    public String getIdColumn() {
        return "_id";
    }
    
    @Override
    public String getNullColumnHack() {
        // Named as the null-column hack so that an insert with empty ContentValues still names a
        // column.
        return "_id";
    }
    
    @Override
    public String getTableName() {
        return "reminder";
    }
    
    @Override
    public String getPath() {
        return "reminder";
    }
    
    @Override
    public HashMap<String, String> getProjectionMap() {
        return ReminderTable.projectionMap;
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
    public void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
    
    @Override
    public List<DbTable> getDependentTables() {
        return null;
    }
    
    @Override
    public void recreateTable(final SQLiteDatabase db) {
        // Only drops: the index goes first, then the table, and this method does not create the
        // table again.
        db.execSQL("DROP INDEX IF EXISTS reminder_customer_guid_index");
        db.execSQL("DROP TABLE IF EXISTS " + "reminder");
    }
}
