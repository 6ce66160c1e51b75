/*
 * Fetches the receipt text for one order from the service and delivers it to the callback.
 */
package app.account.task;

import app.order.model.Order;

public class ReceiptTask extends ServiceBackedTask<String, Void> {
    private Order order;
    private String cacheKey;

    public ReceiptTask(Order order) {
        this.order = order;
    }

    @Override
    public String getKey() {
        if (cacheKey == null) {
            // The key includes the order guid and the current time at first use, then stays
            // cached. Two tasks for the same order therefore normally get different keys.
            cacheKey = CreateOrderTask.class.getCanonicalName() + getService().getClass().getCanonicalName() +
                    order.getOrderGuid() + System.currentTimeMillis();
        }
        return cacheKey;
    }

    @Override
    public void run() {
        getCallback().deliver(getKey(), getService().getOrderReceipt(order));
    }

    @Override
    public void cancel() {}

    @Override
    public void onComplete() {}
}
