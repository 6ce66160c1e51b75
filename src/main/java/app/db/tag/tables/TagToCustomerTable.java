/*
 * Defines the table that links tags to customers by label and customer GUID. Together these two
 * columns form the composite primary key, and each column has its own index. The constructor
 * registers a TagToCustomerJoin as this table's one dependent table. Rows have no _id, so the
 * table reports no id column and no item URIs. recreateTable drops both indexes and then the
 * table, using the same names createTable builds.
 */
package app.db.tag.tables;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class TagToCustomerTable implements TableSchema {

    private static final String PATH = "tag_to_customer";
    public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + PATH);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' +
            TordeRioDbProvider.getBaseContentType() + '.' + PATH;
    /**
     * Public and static, so every instance shares it and code outside the class can assign it.
     */
    public static HashMap<String, String> projectionMap = null;
    /**
     * Filled once per instance in the constructor and returned as is, not copied, by
     * getDependentTables.
     */
    private List<DbTable> joins = new ArrayList<>();

    public TagToCustomerTable() {
        joins.add(new TagToCustomerJoin());
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        String tagLabelIdx = "tag_label_index";
        String customerGuidIdx = "customer_guid_index";

        // A composite key allows many customers per tag and many tags per customer, but inserting
        // the same label-GUID pair twice violates the key.
        String sql = "CREATE TABLE IF NOT EXISTS " + PATH + " (" +
                "tagLabel" + " TEXT, " +
                "customerGuid" + " TEXT, " +
                "PRIMARY KEY (" + "tagLabel, customerGuid" + ")" +
                ");";

        db.execSQL(sql);

        // The index name joins path and suffix, as in "tag_to_customer_tag_label_index". Unlike
        // the table statement, this one has no IF NOT EXISTS, so it throws if the index already
        // exists.
        sql = "CREATE INDEX " + PATH + "_" + tagLabelIdx + " ON " + PATH + " (" +
                "tagLabel" + ");";
        db.execSQL(sql);

        // Gives "tag_to_customer_customer_guid_index", which speeds lookups of a customer's tags.
        sql = "CREATE INDEX " + PATH + "_" + customerGuidIdx + " ON " + PATH + " (" +
                "customerGuid" + ");";
        db.execSQL(sql);
    }

    @Override
    public void recreateTable(SQLiteDatabase db) {
        String tagLabelIdx = "tag_label_index";
        String customerGuidIdx = "customer_guid_index";

        // These names must stay identical to the ones createTable builds, or the old indexes
        // survive and the next CREATE INDEX fails.
        String sql = "DROP INDEX IF EXISTS " + PATH + "_" + tagLabelIdx;
        db.execSQL(sql);

        sql = "DROP INDEX IF EXISTS " + PATH + "_" + customerGuidIdx;
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS " + PATH;
        db.execSQL(sql);
    }

    @Override
    public boolean shouldRecreateOnUpgrade() {
        return false;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public boolean supportsItemUri() {
        return false;
    }

    @Override
    public String getPath() {
        return PATH;
    }

    /**
     * Null because the table has no single id column, which matches supportsItemUri returning
     * false.
     */
    @Override
    public String getIdColumn() {
        return null;
    }

    @Override
    public String getNullColumnHack() {
        // An insert with empty values sets customerGuid to NULL, because the table has no _id
        // column to use.
        return "customerGuid";
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return projectionMap;
    }

    @Override
    public String getTableName() {
        return PATH;
    }

    @Override
    public String getGroupBy() {
        return null;
    }

    @Override
    public List<DbTable> getDependentTables() {
        return joins;
    }
}
