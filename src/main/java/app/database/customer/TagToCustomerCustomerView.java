/*
 * Exposes tag_to_customer joined to customer as a queryable source under the
 * tag_to_customer_customer path, with its own content URI and MIME type.
 */
package app.database.customer;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.DbTable;

import java.util.HashMap;

public class TagToCustomerCustomerView implements DbTable {
    public static final Uri contentUri
            = Uri.parse(TordeRioDbProvider.getBaseUri()
            + "/tag_to_customer_customer");
    public static final String contentType
            = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType()
            + ".tag_to_customer_customer";

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public String getTableName() {
        // The INNER JOIN keeps only tag links whose customer exists. A customer with three tags
        // gives three rows, since getGroupBy returns null and nothing merges them.
        String tagToCustomerCustomerView =
                "tag_to_customer"
                        + " INNER JOIN customer"
                        + " ON tag_to_customer.customerGuid = customer.customerGuid";
        return tagToCustomerCustomerView;
    }

    @Override
    public String getGroupBy() {
        return null;
    }

    @Override
    public String getPath() {
        return "tag_to_customer_customer";
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return null;
    }

    @Override
    public String getIdColumn() {
        // No id column is named here, unlike the table classes, which return _id.
        return null;
    }
}
