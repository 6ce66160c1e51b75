/*
 * Defines the table that links tags to orders by label and order GUID, which together form the
 * composite primary key. Only tagLabel gets a separate index. The constructor registers a
 * TagToOrderJoin as the one dependent table. Rows have no _id, so the table reports no id column
 * and no item URIs. recreateTable drops the index and then the table.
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

public class TagToOrderTable implements TableSchema {

  private static final String PATH = "tag_to_order";
  public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + PATH);
  public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' +
          TordeRioDbProvider.getBaseContentType() + '.' + PATH;
  /**
   * Public and static, so it is shared by every instance and can be assigned from outside the
   * class.
   */
  public static HashMap<String, String> projectionMap = null;
  private List<DbTable> joins = new ArrayList<>();

  public TagToOrderTable() {
    joins.add(new TagToOrderJoin());
  }

  @Override
  public void createTable(SQLiteDatabase db) {
    String tagLabelIdx = "tag_label_index";

    // Inserting the same label and order GUID pair twice violates the composite key.
    String sql = "CREATE TABLE IF NOT EXISTS " + PATH + " (" +
            "tagLabel" + " TEXT, " +
            "orderGuid" + " TEXT, " +
            "PRIMARY KEY (" + "tagLabel, orderGuid" + ")" +
            ");";

    db.execSQL(sql);

    // Builds "tag_to_order_tag_label_index". It lacks IF NOT EXISTS, so it throws if that index is
    // already present.
    sql = "CREATE INDEX " + PATH + "_" + tagLabelIdx + " ON " + PATH + " (" +
            "tagLabel" + ");";
    db.execSQL(sql);
  }

  @Override
  public void recreateTable(SQLiteDatabase db) {
    // Despite its name, this variable holds "tag_label_index", so the statement drops
    // "tag_to_order_tag_label_index", the index createTable builds.
    String customerGuidIdx = "tag_label_index";

    String sql = "DROP INDEX IF EXISTS " + PATH + "_" + customerGuidIdx;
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

  @Override
  public String getIdColumn() {
    return null;
  }

  @Override
  public String getNullColumnHack() {
    // An insert with empty values sets orderGuid to NULL, because the table has no _id column.
    return "orderGuid";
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
