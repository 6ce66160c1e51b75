/*
 * Validates an order by its GUID and reports the boolean outcome. A cancel() that lands before the
 * service call returns forces the reported value to false, but the call itself still runs to
 * completion.
 */
package app.account.task;

import app.order.model.Order;

public class ValidateOrderTask extends ServiceBackedTask<Boolean, Void> {

    private final Order order;
    private boolean cancelled;

    public ValidateOrderTask(Order order) {
        this.order = order;
    }

    @Override
    public void cancel() {
        cancelled = true;

    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getTaskKey() {
        return ValidateOrderTask.class.getCanonicalName() + order.getOrderGuid();
    }

    @Override
    public void run() {
        boolean result = getService().validateOrder(order.getOrderGuid(), 3);
        getCallback().onResult(getTaskKey(), result && !cancelled);

    }
}
