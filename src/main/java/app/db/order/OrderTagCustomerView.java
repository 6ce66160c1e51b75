/*
 * Provides a query source, not a table. It joins each order to its customer, to a per-order sum of
 * item quantity and subtotal, and to its tag links. Grouping by orders.orderGuid then collapses
 * the extra rows from several tags into one row per order.
 */
package app.db.order;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import java.util.HashMap;

public class OrderTagCustomerView implements DbTable {

    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TordeRioDbProvider.getBaseContentType() + ".orders_order_item_tag_to_order_customer";
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "orders_order_item_tag_to_order_customer");

    /**
     * Each item's price is its customOrderItemPrice when above -1, otherwise the catalog Price,
     * otherwise 0. For example, 2 items at custom price 5 plus 3 items with custom -1 and catalog
     * Price 4 give orderSubTotal 22 and totalQuantity 5. A NULL custom price fails the > -1 test
     * and falls back to the catalog. Orders with no items get NULL for both sums through the LEFT
     * JOIN.
     */
    public static final String joinString = "orders LEFT JOIN customer ON orders.customerGuid = " +
            "customer.customerGuid LEFT JOIN (SELECT orderGuid, SUM(quantity) as totalQuantity, SUM(" +
            " CASE WHEN customOrderItemPrice > -1 THEN customOrderItemPrice * quantity ELSE CASE WHEN Price IS NULL THEN 0 ELSE " +
            "Price * quantity END END)  as orderSubTotal FROM order_item LEFT JOIN " +
            " (SELECT ProductId, Price FROM catalog_product GROUP BY ProductId) as cat_product ON order_item.productId = cat_product.ProductId GROUP BY" +
            " " +
            "orderGuid) orderItemQuantity  ON orders.orderGuid = orderItemQuantity.orderGuid LEFT JOIN tag_to_order ON " +
            "orders." +
            "orderGuid = tag_to_order.orderGuid";

    @Override
    public String getTableName() {
        return joinString;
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
        return "orders.orderGuid";
    }

    @Override
    public String getPath() {
        return "orders_order_item_tag_to_order_customer";
    }


}
