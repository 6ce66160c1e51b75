/*
 * Loads a single order by its order number and passes whatever the service returns straight to the
 * callback, under a key built once from this class, the service class and the number.
 */
package app.account.task;

import app.order.model.Order;

public class LoadOrderByNumberTask extends ServiceBackedTask<Order, Void> {

    private final String orderNumber;

    private String cacheKey;

    public LoadOrderByNumberTask(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getTaskKey() {
        if (cacheKey == null) {
            cacheKey = LoadOrderByNumberTask.class.getCanonicalName() + getService().getClass().getCanonicalName() + orderNumber;
        }

        return cacheKey;
    }

    @Override
    public void run() {
        Order order = getService().loadOrder(orderNumber);

        getCallback().onResult(getTaskKey(), order);
    }
}
