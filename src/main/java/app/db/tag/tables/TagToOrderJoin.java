/*
 * Describes a joined source with no table of its own: tag_to_order rows combined with the matching
 * tag row. It has no id column, grouping or projection map, and is addressed through its own URI
 * and directory MIME type.
 */
package app.db.tag.tables;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import java.util.HashMap;

public class TagToOrderJoin implements DbTable {
  private static final String PATH = "tag_to_order_tag";
  /**
   * Example with PATH "tag_to_order_tag": the base URI from TordeRioDbProvider plus
   * "/tag_to_order_tag".
   */
  public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + PATH);
  public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' +
          TordeRioDbProvider.getBaseContentType() + '.' + PATH;

  @Override
  public Uri getContentUri() {
    return CONTENT_URI;
  }

  @Override
  public String getContentType() {
    return CONTENT_TYPE;
  }

  @Override
  public String getPath() {
    return PATH;
  }

  @Override
  public HashMap<String, String> getProjectionMap() {
    return null;
  }

  @Override
  public String getTableName() {
    // The inner join drops link rows whose tagLabel has no tag row. A tag on two orders yields two
    // rows, each carrying the tag's columns.
    return "tag_to_order INNER JOIN tag ON tag_to_order.tagLabel = tag.label";
  }

  @Override
  public String getIdColumn() {
    return null;
  }

  @Override
  public String getGroupBy() {
    return null;
  }
}
