/*
 * Describes a joined source that yields one row per tag together with its customer and order
 * links. It left-joins both link tables to tag by label and groups the result on tag.label. It has
 * no id column or projection map and is addressed through its own URI and directory MIME type.
 */
package app.db.tag.tables;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import java.util.HashMap;

public class TagWithLinksJoin implements DbTable {

    private static final String PATH = "tag_tag_to_customer_tag_to_order";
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
        // Left joins keep tags that have no links, leaving the link columns null. A tag with 2
        // customers and 3 orders produces 2×3 = 6 rows before grouping. group_concat(DISTINCT ...)
        // then collapses these to "c1,c2" and "o1,o2,o3".
        return "tag" +
                " LEFT JOIN tag_to_customer ON tag.label = tag_to_customer.tagLabel" +
                " LEFT JOIN tag_to_order ON tag.label = tag_to_order.tagLabel";
    }

    @Override
    public String getIdColumn() {
        return null;
    }

    @Override
    public String getGroupBy() {
        // Grouping makes each label one result row, so aggregate columns such as group_concat
        // gather all of that tag's links.
        return "tag.label";
    }
}
