/*
 * Reads the active promotions from the service and delivers the list unchanged to the callback in
 * a single step.
 */
package app.account.task;

import app.order.model.Promotion;

import java.util.List;

public class ListLoadTask extends ServiceBackedTask<List<Promotion>, Void> {
    private String cacheKey;

    public ListLoadTask() {}

    @Override
    public String getKey() {
        if (cacheKey == null) {
            // The key contains no parameters, so all instances against the same service share it.
            cacheKey = ListLoadTask.class.getCanonicalName() + getService().getClass().getCanonicalName();
        }
        return cacheKey;
    }

    @Override
    public void run() {
        List<Promotion> items = getService().getActivePromotions();
        getCallback().deliver(getKey(), items);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onComplete() {
    }
}
