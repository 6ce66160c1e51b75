package app.account.task;

import java.util.List;

import app.order.model.Order;

/**
 * Loads the orders still pending push, which the sync screens report as not synced.
 */
public class OrderListTask extends ServiceBackedTask<List<Order>, Void> {

    @Override
    public void run() {
        getCallback().onResult(getKey(), getService().getOrdersPendingPush());
    }

    @Override
    public void cancel() {
    }
}
