/*
 * Exposes a query source that pairs each payment with its stored card details, matching on both
 * paymentGuid and creditCardGuid, with no grouping.
 */
package app.db.order;

import android.content.ContentResolver;
import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import java.util.HashMap;

public class OrdersPaymentView implements DbTable{

    public static final String contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" +
            TordeRioDbProvider.getBaseContentType() +
            ".orders_order_payment";
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "orders_order_payment");
    /**
     * The LEFT JOIN keeps payments that have no matching card row, including those with a NULL
     * creditCardGuid, since NULL never equals anything. Their card columns come back NULL.
     */
    public static final String joinString = "order_payment LEFT JOIN order_payment_credit_card ON "
            + "order_payment."
            + "paymentGuid = order_payment_credit_card.paymentGuid "
            + "AND order_payment.creditCardGuid = order_payment_credit_card.creditCardGuid";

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
        return null;
    }

    @Override
    public String getPath() {
        return "orders_order_payment";
    }
}
