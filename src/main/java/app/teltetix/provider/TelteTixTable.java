/*
 * Describes the six_things table to the database provider: its URI, MIME type, path, table name,
 * id column and creation SQL. createTable builds a CREATE TABLE IF NOT EXISTS statement with an
 * integer _id primary key, a bubbleId, the bubble text and three integer flags that default to 0.
 * recreateTable drops the table, shouldRecreateOnUpgrade returns false, and upgradeTable does
 * nothing.
 */
package app.teltetix.provider;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * DB definition for the six things table.
 */
public class TelteTixTable implements TableSchema {


	/**
	 * The "six_things" segment repeats the literal in getPath() and getTableName(). These are
	 * separate strings, so a rename has to change each one.
	 */
	public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/six_things");

	/**
	 * Builds a directory MIME type: "vnd.android.cursor.dir/" followed by the provider's base type
	 * and ".six_things".
	 */
	public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType() + ".six_things";

    private static HashMap<String, String> projectionMap;

	@Override
	public String getPath() {
		return "six_things";
	}

	@Override
	public String getTableName() {
		return "six_things";
	}

	@Override
	public String getGroupBy() {
		return null;
	}

	@Override
	public String getNullColumnHack() {
		return null;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public List<DbTable> getDependentTables() {
		return null;
	}

	@Override
	public boolean supportsItemUri() {
		return true;
	}

	@Override
	public Uri getContentUri() {
		return contentUri;
	}

	@Override
	public String getIdColumn() {
		return "_id";
	}

	@Override
	public HashMap<String, String> getProjectionMap() {
		return projectionMap;
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
		sql.append(getIdColumn()).append(" INTEGER PRIMARY KEY,");
		sql.append("bubbleId").append(" INTEGER,");
		sql.append("bubbleText").append(" TEXT,");
		sql.append("recurring").append(" INTEGER DEFAULT 0,");
		sql.append("hidden").append(" INTEGER DEFAULT 0,");
		// The last column has no trailing comma. Because the flags default to 0, an insert that
		// omits them stores false.
		sql.append("keepOnce").append(" INTEGER DEFAULT 0");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	@Override
	public void recreateTable(SQLiteDatabase db) {
		// Only drops the table; it is not created again here.
		db.execSQL("DROP TABLE IF EXISTS " + getTableName());
	}

	@Override
	public boolean shouldRecreateOnUpgrade() {
		return false;
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
