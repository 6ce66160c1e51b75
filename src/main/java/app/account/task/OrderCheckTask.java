/*
 * Saves one order through the service, with checkAll on unless the two-argument constructor turns
 * it off. It delivers true only when the save reports success and the task was not cancelled in
 * the meantime.
 */
package app.account.task;

import app.order.model.Order;

public class OrderCheckTask extends ServiceBackedTask<Boolean, Void> {
    private final Order order;
    private boolean cancelled;

    private boolean checkAll = true;

    public OrderCheckTask(Order order) {
        this.order = order;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String getKey() {
        return OrderCheckTask.class.getCanonicalName() + order.hashCode();
    }

    @Override
    public void run() {
        boolean valid = getService().saveOrder(order, checkAll);
        // A cancel during the save still lets the save finish; it only turns the delivered value
        // to false.
        getCallback().deliver(getKey(), valid && !cancelled);
    }

    public OrderCheckTask(Order order, boolean checkAll) {
        this.order = order;
        this.checkAll = checkAll;
    }

    @Override
    public void onComplete() {
    }
}
