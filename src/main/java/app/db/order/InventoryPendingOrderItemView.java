/*
 * Describes a read-only query source rather than a table. It pairs a content URI and MIME type
 * with an SQL join of orders and their items. The join keeps only undelivered items on pending,
 * unarchived inventory orders, and getGroupBy folds the result into one row per product.
 */
package app.db.order;

import android.content.ContentResolver;
import android.net.Uri;

import app.order.model.Order;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import java.util.HashMap;

public class InventoryPendingOrderItemView implements DbTable {

    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType() + ".orders_order_item";
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "orders_order_item");
    /**
     * The filters sit in the ON clause of an inner join, so they act like WHERE conditions. Rows
     * whose isArchived or hasBeenDelivered is NULL fail the != 1 and = 0 tests, so they are
     * dropped as well.
     */
    public static final String joinQuery = "orders INNER JOIN order_item ON orders.orderGuid = order_item.orderGuid"
            + " AND orders.orderType = \""
            + Order.OrderType.INVENTORY.toString() + "\" AND orders.isArchived != 1 "
            + " AND orders.orderStatus = "
            + Order.OrderStatus.PENDING.getCode()
            + " AND order_item.hasBeenDelivered = 0";

    @Override
    public String getTableName() {
        return joinQuery;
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
        return "order_item.productId";
    }

    @Override
    public String getPath() {
        return "orders_order_item";
    }

}
