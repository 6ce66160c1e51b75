/*
 * Serves the app's SQLite database through a ContentProvider, routing each URI to a registered
 * table by an integer code. The constructor registers every table under a fixed code. onCreate
 * then builds the DatabaseHelper from the writable tables and the UriMatcher from all of them.
 * query reads any registered table, while insert, update, delete and bulkInsert accept only
 * TableSchema tables and, after a successful write, notify the changed URI and each dependent
 * table's content URI. Two extra codes after the table codes turn a delete into a database reset
 * and a query into raw SQL.
 */
package com.torderio.marykayandroid.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.database.customer.CustomerPhoneNumberTable;
import app.database.customer.CustomerPostalAddressTable;
import app.database.customer.CustomerImportantDateTable;
import app.database.customer.CustomerTable;
import app.database.customer.CustomerTagReminderView;
import app.database.customer.TagToCustomerCustomerView;
import app.data.note.db.NoteTable;
import app.db.order.InventoryPendingOrderItemView;
import app.db.order.OrderItemTable;
import app.db.order.OrderPaymentCreditCardTable;
import app.db.order.OrderPaymentTable;
import app.db.order.OrderTagCustomerView;
import app.db.order.OrdersPaymentView;
import app.db.order.OrdersTable;
import app.db.order.PromotionsTable;
import app.db.tag.tables.TagLastSyncTable;
import app.db.tag.tables.TagTable;
import app.db.tag.tables.TagToCustomerJoin;
import app.db.tag.tables.TagToCustomerTable;
import app.db.tag.tables.TagToOrderJoin;
import app.db.tag.tables.TagToOrderTable;
import app.db.tag.tables.TagWithLinksJoin;
import app.search.db.RecentSearchTable;
import app.catalog.db.CatalogCategoryProductJoin;
import app.catalog.db.CatalogCategoryProductTable;
import app.catalog.db.CatalogCategoryTable;
import app.catalog.db.CatalogProductTable;
import app.catalog.db.CustomerProductsTable;
import app.catalog.db.ProductVersionTable;
import app.reminder.db.ReminderTable;
import app.db.update.LastUpdateTable;
import app.inventory.db.InventoryProductCatalogTable;
import app.inventory.db.InventoryProductTable;
import app.teltetix.provider.TelteTixTable;
import app.scan.data.PackageTable;
import app.db.expressdialog.ExpressDialogCountTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteQueryBuilder;

public class TordeRioDbProvider extends ContentProvider {
    /**
     * Authority-qualified root for the two special URIs; the matcher registers every path under
     * this same authority.
     */
    public static String getBaseUri() {
        return "content://com.torderio.marykayandroid";
    }
        
    public static String getBaseContentType() {
        return "vnd.torderio.marykayandroid";
        
    }
    
    private static final String TAG = TordeRioDbProvider.class.getSimpleName();
    private UriMatcher uriMatcher;
    /**
     * Every registered table or view, keyed by its op code, which is also the code the UriMatcher
     * returns for its URIs.
     */
    private final SparseArray<DbTable> tables = new SparseArray<DbTable>();
    /**
     * Subset of tables that implement TableSchema, under the same codes. Only these can be
     * written, and only these are handed to DatabaseHelper for creation and upgrade.
     */
    private final SparseArray<TableSchema> syncableTables = new SparseArray<TableSchema>();
    /**
     * Assigned in getUriMatcher just after the last table code, so the special codes never clash
     * with a table code.
     */
    private int rekeyMatchCode;
    private int rawQueryMatchCode;
    
    public static final Uri REKEY_DB_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "rekeydb");
    public static final Uri RAW_QUERY_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "raw_query");
    
    /**
     * Built in onCreate and replaced after a reset; every read and write asks it for a database.
     */
    private DatabaseHelper dbHelper;

    public TordeRioDbProvider() {
        super();
        // Registration happens here so tables and codes exist before onCreate builds the matcher
        // and the helper.
        registerTables();
    }

    private void registerTable(int opCode, DbTable table) {
        // A TableSchema table goes into both arrays under the same code, so a non-null
        // syncableTables.get(code) means that code is writable.
        if (table instanceof TableSchema) {
            this.syncableTables.put(opCode, (TableSchema) table);
        }
        
        this.tables.put(opCode, table);
    }

    /**
     * Tables that are not TableSchema register only their base path, so they get no item URIs.
     */
    private void addTableUri(UriMatcher uriMatcher, DbTable table, int opCode) {
        uriMatcher.addURI("com.torderio.marykayandroid", table.getPath(), opCode);
    }
    
    private void addSyncableTableUris(UriMatcher uriMatcher, TableSchema table, int opCode) {
        uriMatcher.addURI("com.torderio.marykayandroid", table.getPath(), opCode);
        // An item URI adds a numeric segment, such as path + "/42", under the same code;
        // applyQueryFilters later reads the id back from the path.
        if (table.supportsItemUri()) {
            uriMatcher.addURI("com.torderio.marykayandroid", table.getPath() + "/#", opCode);
        }
    }

    private void collectNotifyUris(@NonNull Set<Uri> notificationUris, @NonNull TableSchema table) {
        List<DbTable> cascadeTables = table.getDependentTables();
        // A null dependent list adds nothing. Because the target is a set, a URI listed twice is
        // notified only once.
        if (cascadeTables != null) {
            for (DbTable cascadeTable : cascadeTables) {
                notificationUris.add(cascadeTable.getContentUri());
            }
        }
    }

    private UriMatcher getUriMatcher() {
        // Built once on first use and cached. The loop expects codes 0 to tables.size()-1 to be
        // registered: with 36 tables (codes 0 to 35), rekeydb gets 36 and raw_query gets 37.
        if (uriMatcher == null) {
            UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            for (int i = 0; i < tables.size(); ++i) {
                TableSchema table = this.syncableTables.get(i);
                if (table != null) {
                    addSyncableTableUris(uriMatcher, table, i);
                } else {
                    addTableUri(uriMatcher, tables.get(i), i);
                }
            }
            
            rekeyMatchCode = tables.size();
            uriMatcher.addURI("com.torderio.marykayandroid", "rekeydb", rekeyMatchCode);
            
            rawQueryMatchCode = tables.size() + 1;
            uriMatcher.addURI("com.torderio.marykayandroid", "raw_query", rawQueryMatchCode);
            
            this.uriMatcher = uriMatcher;
        }
        return uriMatcher;
    }

    private void recreateDbHelper() {
        List<TableSchema> syncTables = new ArrayList<TableSchema>();
        // SparseArray keeps keys sorted, so valueAt walks the writable tables in ascending code
        // order and the helper receives them in registration order.
        for (int i = 0; i < this.syncableTables.size(); i++) {
            syncTables.add(this.syncableTables.valueAt(i));
        }
        
        dbHelper = new DatabaseHelper(getContext(), syncTables);
    }

    private void registerTables() {
        // Each code is both the array key and the matcher code. Codes must stay unique and run
        // from 0 without gaps, because getUriMatcher walks 0 to size-1 and puts the special codes
        // right after.
        registerTable(0, new CustomerTable());
        registerTable(1, new CustomerPhoneNumberTable());
        registerTable(2, new CustomerPostalAddressTable());
        registerTable(3, new CustomerImportantDateTable());
        registerTable(4, new NoteTable());
        registerTable(5, new PromotionsTable());
        registerTable(6, new OrdersTable());
        registerTable(7, new OrderItemTable());
        registerTable(8, new OrderTagCustomerView());
        registerTable(9, new OrderPaymentTable());
        registerTable(10, new OrdersPaymentView());
        registerTable(11, new OrderPaymentCreditCardTable());
        registerTable(12, new TagTable());
        registerTable(13, new TagLastSyncTable());
        registerTable(14, new TagWithLinksJoin());
        registerTable(15, new TagToOrderTable());
        registerTable(16, new TagToOrderJoin());
        registerTable(17, new TagToCustomerTable());
        registerTable(18, new TagToCustomerJoin());
        registerTable(19, new TagToCustomerCustomerView());
        registerTable(20, new CustomerTagReminderView());
        registerTable(21, new RecentSearchTable());
        registerTable(22, new CatalogCategoryTable());
        registerTable(23, new CatalogProductTable());
        registerTable(24, new CatalogCategoryProductTable());
        registerTable(25, new CatalogCategoryProductJoin());
        registerTable(26, new ReminderTable());
        registerTable(27, new LastUpdateTable());
        registerTable(28, new ProductVersionTable());
        registerTable(29, new InventoryProductTable());
        registerTable(30, new InventoryProductCatalogTable());
        registerTable(31, new CustomerProductsTable());
        registerTable(32, new InventoryPendingOrderItemView());
        registerTable(33, new TelteTixTable());
        registerTable(34, new PackageTable());
        registerTable(35, new ExpressDialogCountTable());
    }

    private void resetDatabase() {
        // Closes and deletes the database file, then builds a new helper so the next database
        // request creates a fresh file through onCreate.
        dbHelper.resetDatabase();
        recreateDbHelper();
    }
    
    // Marks the caller's transaction successful once at least one row was inserted
    private int bulkInsertValues(SQLiteDatabase db, ContentValues[] values, String tableName, String nullColumnHack,
            int conflictAlgorithm) {
        int rowsInserted = 0;

        // Null entries are skipped, and an insert that returns -1 is not counted.
        for (ContentValues cv : values) {
            if (cv != null) {
                long rowId = db.insertWithOnConflict(tableName, nullColumnHack, cv, conflictAlgorithm);
                if (rowId != -1) {
                    rowsInserted++;
                }
            }
        }

        if (rowsInserted > 0) {
            db.setTransactionSuccessful();
        }

        // Count of rows actually written: three values with one null and one failed insert give 1.
        return rowsInserted;
    }

    private static void applyQueryFilters(SQLiteQueryBuilder queryBuilder, List<String> paths, String tableName,
            HashMap<String, String> projectionMap, String idColumn) {
        // A two-segment path such as [path, "42"] adds idColumn=42. Parsing to long means only a
        // number is written into the WHERE text.
        if ((paths.size() == 2) && (idColumn != null)) {
            queryBuilder.appendWhere(idColumn + "=" + Long.parseLong(paths.get(1)));
        }

        queryBuilder.setTables(tableName);
        // The projection map translates the column names callers request into the table's own
        // column expressions.
        queryBuilder.setProjectionMap(projectionMap);
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction wraps super.applyBatch. The batch's insert, update and delete calls use
        // the same helper's database on this thread, so they join this transaction and the whole
        // batch commits or rolls back together.
        db.beginTransaction();

        ContentProviderResult[] results;
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return results;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        int numInserted = 0;

        Set<Uri> notifiedUris = new HashSet<Uri>();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All rows share one transaction. It commits only if bulkInsertValues marked it
        // successful, meaning at least one row went in; otherwise endTransaction rolls it back.
        db.beginTransaction();

        try {
            int opCode = getUriMatcher().match(uri);

            // we always want to notify on given URI
            notifiedUris.add(uri);

            // NO_MATCH (-1), read-only codes and the special codes all give null here, so
            // bulkInsert rejects them.
            TableSchema table = this.syncableTables.get(opCode);
            if (table == null) {
                throw new IllegalArgumentException("Not a bulk insertable URI " + uri);
            } else {
                numInserted = bulkInsertValues(db, values, table.getTableName(), table.getNullColumnHack(),
                        SQLiteDatabase.CONFLICT_REPLACE);
                // Cascade notify update to related objects
                collectNotifyUris(notifiedUris, table);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception during bulk insert", ex);
            // Rethrown after logging, so callers see the failure; the finally block still ends the
            // transaction.
            throw ex;
        } finally {
            db.endTransaction();
        }

        // Observers are told only after the transaction has ended, and only when rows were
        // written.
        if ((numInserted > 0) && (getContext() != null)) {
            for (Uri notifyUri : notifiedUris) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }
        
        return numInserted;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int numDeleted = 0;

        Set<Uri> notifiedUris = new HashSet<Uri>();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int opCode = getUriMatcher().match(uri);
            if (opCode == rekeyMatchCode) {
                // A delete on the rekeydb URI wipes the whole database instead of deleting rows;
                // it returns 0, so nothing is notified.
                resetDatabase();
            } else {
                // we always want to notify on given URI
                notifiedUris.add(uri);

                TableSchema table = this.syncableTables.get(opCode);
                if (table == null) {
                    throw new IllegalArgumentException("Not a deletable URI " + uri);
                } else {
                    // No transaction is opened here, so each delete commits on its own unless it
                    // runs inside applyBatch.
                    numDeleted = db.delete(table.getTableName(), selection, selectionArgs);
                    // Cascade notify update to related objects
                    collectNotifyUris(notifiedUris, table);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception while deleting", ex);
            throw ex;
        }

        if ((numDeleted > 0) && (getContext() != null)) {
            for (Uri notifyUri : notifiedUris) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }
        
        return numDeleted;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        int opCode = getUriMatcher().match(uri);
        // This looks in tables, not syncableTables, so read-only views also report a type. The
        // special codes are not in tables, so they throw.
        DbTable table = tables.get(opCode);
        if (table != null) {
            return table.getContentType();
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri insertedUri = null;
        // If any step fails, rowId stays -1 and the method returns null: the exception is logged
        // here and not rethrown.
        long rowId = -1;
        Uri contentUri = null;

        Set<Uri> notifiedUris = new HashSet<Uri>();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int opCode = getUriMatcher().match(uri);
            TableSchema table = this.syncableTables.get(opCode);
            if (table == null) {
                throw new IllegalArgumentException("Not an insertable URI " + uri);
            } else {
                // CONFLICT_REPLACE: an insert that collides on a unique or primary key replaces
                // the existing row instead of failing.
                rowId = db.insertWithOnConflict(table.getTableName(), table.getNullColumnHack(), values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                contentUri = table.getContentUri();
                collectNotifyUris(notifiedUris, table);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception during insert", ex);
        }

        // The notified URIs are the dependent tables plus the new row's item URI, such as the
        // content URI + "/42" for row 42. The request URI itself is not added on this path.
        if ((rowId >= 0) && (contentUri != null) && (getContext() != null)) {
            insertedUri = ContentUris.withAppendedId(contentUri, rowId);
            notifiedUris.add(insertedUri);
            for (Uri notifyUri : notifiedUris) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }

        return insertedUri;
    }

    @Override
    public boolean onCreate() {
        // getContext is only available once the provider is attached, so the helper is built here
        // rather than in the constructor. The matcher is built right away so the special codes are
        // set before the first call.
        recreateDbHelper();
        getUriMatcher();
        
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        List<String> uriPaths = uri.getPathSegments();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int opCode = getUriMatcher().match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        if (opCode == rawQueryMatchCode) {
            // The raw-query URI runs selection as a complete SQL statement with selectionArgs
            // bound. It skips table lookup, projection and the notification URI.
            return db.rawQuery(selection, selectionArgs);
        } else {
            DbTable table = tables.get(opCode);
            if (table != null) {
                applyQueryFilters(qb, uriPaths, table.getTableName(), table.getProjectionMap(), table.getIdColumn());
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }            
    
            // Grouping comes from the table's own setting; no HAVING clause is used.
            Cursor c = qb.query(db, projection, selection, selectionArgs, table.getGroupBy() != null ? table.getGroupBy()
                    : null, null, sortOrder);
            if (getContext() != null) {
                // The cursor watches the request URI, so a later notifyChange on that URI tells
                // its observers to reload.
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
    
            return c;
        }
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int numUpdated = 0;

        Set<Uri> notifiedUris = new HashSet<Uri>();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int opCode = getUriMatcher().match(uri);

            // we always want to notify on given URI
            notifiedUris.add(uri);

            TableSchema table = this.syncableTables.get(opCode);
            if (table == null) {
                throw new IllegalArgumentException("Not an updatable URI " + uri);
            } else {
                // CONFLICT_IGNORE: a row whose update would break a constraint is left unchanged
                // and the update moves on, rather than aborting.
                numUpdated = db.updateWithOnConflict(table.getTableName(), values, selection, selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE);
                // Cascade notify update to related objects
                collectNotifyUris(notifiedUris, table);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception during update", ex);
            throw ex;
        }

        // Like delete, this notifies only when at least one row changed.
        if ((numUpdated > 0) && (getContext() != null)) {
            for (Uri notifyUri : notifiedUris) {
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
        }
        
        return numUpdated;
    }
}
