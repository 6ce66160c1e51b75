/*
 * Fetches one payment for a query and page token from the service and delivers it to the callback.
 */
package app.account.task;

import app.order.model.Payment;

public class PageLoadTask extends ServiceBackedTask<Payment, Void> {
    private final String pageToken;
    private String cacheKey;
    private final String query;

    public PageLoadTask(String query, String pageToken) {
        this.query = query;
        this.pageToken = pageToken;
    }

    @Override
    public String getKey() {
        if (cacheKey == null) {
            // Only the service class and the page token form the key; the query is not part of it.
            cacheKey = PageLoadTask.class.getCanonicalName() + getService().getClass().getCanonicalName() + pageToken;
        }
        return cacheKey;
    }

    @Override
    public void run() {
        Payment result = getService().getPayment(query, pageToken);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onComplete() {

    }
}
