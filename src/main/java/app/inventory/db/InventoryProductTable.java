/*
 * Defines the SQLite schema and provider metadata for stored inventory products: one row per
 * product id, with its max level, reorder level, quantity, a dirty flag and a part number. The
 * provider uses the URI, MIME type, path and id column to route requests here, and calls
 * createTable to build the table when it is absent. InventoryProduct reads and writes rows through
 * the column names declared below.
 */
package app.inventory.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Table for storing data about products in the inventory.
 * 
 *
 */
public class InventoryProductTable implements TableSchema {

	public static final String TABLE_NAME = "inventory_product";

	public static final String COLUMN_PRODUCT_ID = "inventoryProductId";
	public static final String COLUMN_MAX_LEVEL = "inventoryMaxLevel";
	public static final String COLUMN_REORDER_LEVEL = "inventoryReorderLevel";
	public static final String COLUMN_QUANTITY = "inventoryQuantity";
	public static final String COLUMN_DIRTY = "inventoryDirty";
	/**
	 * Holds 1 or 0, written and read that way by InventoryProduct.
	 */
	public static final String COLUMN_PART_NUMBER = "inventoryPartNumber";

	private static HashMap<String, String> columnMap;

	private static final List<DbTable> relations = new ArrayList<DbTable>();

	/**
	 * The UNIQUE constraint allows at most one row per product id, so under SQLite's default
	 * conflict handling an insert with an existing id fails.
	 */
	private static final String CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					BaseColumns._ID + " INTEGER PRIMARY KEY," +
					COLUMN_PRODUCT_ID + " TEXT UNIQUE, " +
					COLUMN_MAX_LEVEL + " INTEGER," +
					COLUMN_REORDER_LEVEL + " INTEGER," +
					COLUMN_QUANTITY + " INTEGER," +
					COLUMN_DIRTY + " INTEGER," +
					COLUMN_PART_NUMBER + " TEXT" +
					");";

	public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + TABLE_NAME);
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" +  TordeRioDbProvider.getBaseContentType() + "." + TABLE_NAME;

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public boolean shouldRecreateOnUpgrade() {
		return false;
	}

	@Override
	public String getIdColumn() {
		return BaseColumns._ID;
	}

	@Override
	public String getNullColumnHack() {
		// Names the column SQLite sets to NULL when an insert has no values; NULL in an INTEGER
		// PRIMARY KEY column gets the next row id.
		return BaseColumns._ID;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public HashMap<String, String> getProjectionMap() {
		return columnMap;
	}

	@Override
	public boolean supportsItemUri() {
		return true;
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public List<DbTable> getDependentTables() {
		return relations;
	}

	@Override
	public void recreateTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	@Override
	public String getGroupBy() {
		return null;
	}

	@Override
	public String getPath() {
		return TABLE_NAME;
	}
}
