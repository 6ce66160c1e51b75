/*
 * Describes the express_dialog_count table to the app's database provider: its create and drop
 * statements, a content URI and MIME type built from the provider's base values, and its id and
 * null-column settings. The table holds an integer _id key and a count that defaults to 0. Schema
 * upgrades go through recreation, since shouldRecreateOnUpgrade returns true, so upgradeTable has
 * nothing to do.
 */
package app.db.expressdialog;

import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class ExpressDialogCountTable implements TableSchema {

  private static final String TABLE_NAME = "express_dialog_count";
  /**
   * Directory MIME type in Android's cursor format: "vnd.android.cursor.dir/", then the provider's
   * base type, a dot and the table name.
   */
  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" +
      TordeRioDbProvider.getBaseContentType() + "." + TABLE_NAME;
  private static final String ID = "_id";
  private static final String COUNT = "count";
  /**
   * Naming the id column as the null-column hack lets an insert with no values still form valid
   * SQL; SQLite fills an INTEGER PRIMARY KEY by itself.
   */
  private static final String NULL_COLUMN_HACK = "_id";
  /**
   * IF NOT EXISTS lets createTable run against a database that already has the table without
   * failing.
   */
  private static final String CREATE_TABLE_IF_NOT_EXISTS =
      "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
          ID + " INTEGER PRIMARY KEY," +
          COUNT + " INTEGER DEFAULT 0" + ");";
  private static final String DROP_TABLE_IF_EXISTS =
      "DROP TABLE IF EXISTS " + TABLE_NAME;
  public static final Uri CONTENT_URI = Uri
      .parse(TordeRioDbProvider.getBaseUri() + "/" + TABLE_NAME);

  private static HashMap<String, String> projectionMap;

  @Override
  public boolean shouldRecreateOnUpgrade() {
    return true;
  }

  @Override
  public void createTable(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE_IF_NOT_EXISTS);
  }

  @Override
  public void recreateTable(SQLiteDatabase db) {
    // IF EXISTS keeps the drop from failing when the table was never created.
    db.execSQL(DROP_TABLE_IF_EXISTS);
  }

  @Override
  public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    // no update required
  }

  @Override
  public List<DbTable> getDependentTables() {
    return null;
  }

  @Override
  public String getIdColumn() {
    return ID;
  }

  @Override
  public Uri getContentUri() {
    return CONTENT_URI;
  }

  @Override
  public String getPath() {
    return TABLE_NAME;
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  public String getContentType() {
    return CONTENT_TYPE;
  }

  @Override
  public boolean supportsItemUri() {
    return true;
  }

  @Override
  public HashMap<String, String> getProjectionMap() {
    return projectionMap;
  }

  @Override
  public String getGroupBy() {
    return null;
  }

  @Override
  public String getNullColumnHack() {
    return NULL_COLUMN_HACK;
  }
}
