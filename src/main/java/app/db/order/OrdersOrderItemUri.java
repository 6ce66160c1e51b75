/*
 * Exposes a query source that inner-joins orders with their order_item rows and groups by order
 * guid. Orders with no items drop out, and each remaining order yields one grouped row.
 */
package app.db.order;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import java.util.HashMap;

public class OrdersOrderItemUri implements DbTable {

    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" +
            TordeRioDbProvider.getBaseContentType() +
            ".orders_order_item";
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" +
                    "orders_order_item"
    );

    @Override
    public String getTableName() {
        return "orders INNER JOIN order_item ON orders.orderGuid = order_item.orderGuid";
    }

    @Override
    public String getIdColumn() {
        return null;
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return null;
    }


    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public String getGroupBy() {
        // This groups on the item side's orderGuid, which the ON condition makes equal to
        // orders.orderGuid for every joined row.
        return "order_item.orderGuid";
    }

    @Override
    public String getPath() {
        return "orders_order_item";
    }
}
