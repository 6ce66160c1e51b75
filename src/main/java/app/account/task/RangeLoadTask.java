/*
 * Loads the order items sold between two long bounds from the service and delivers the list to the
 * callback, keyed by that range.
 */
package app.account.task;

import android.content.Context;

import app.order.model.OrderItem;

import java.util.List;

public class RangeLoadTask extends ServiceBackedTask<List<OrderItem>, Void> {
    private long from;
    private long to;
    private String cacheKey;

    public RangeLoadTask(Context context, long from, long to) {
        this.from = from;
        this.to = to;
        context.getApplicationContext();
    }

    @Override
    public String getKey() {
        if (cacheKey == null) {
            // The two bounds are appended with no separator. For example, from 100 and to 200 give
            // a key suffix of 100200.
            cacheKey = RangeLoadTask.class.getCanonicalName() + getService().getClass().getCanonicalName() + from + to;
        }
        return cacheKey;
    }

    @Override
    public void run() {
        List<OrderItem> items = getService().getProductSalesBetween(from, to);
        getCallback().deliver(getKey(), items);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onComplete() {
    }
}
