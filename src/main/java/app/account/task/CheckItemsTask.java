package app.account.task;

import app.order.model.Order;

import java.util.List;

/**
 * <br>
 * <code>CheckItemsTask.java</code>
 * <p/>
 * Class responsible for processing any verifying an order list.
 */
public class CheckItemsTask extends ServiceBackedTask<Boolean, Void> {

    private final List<Order> orders;

    private boolean cancelled;

    /**
     * Constructor.
     *
     * @param orders The orders to verify.
     */
    public CheckItemsTask(List<Order> orders) {
        super();
        this.orders = orders;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public String getKey() {
        // Lists with equal contents give the same key, since List.hashCode depends on the
        // elements.
        return CheckItemsTask.class.getCanonicalName()+ orders.hashCode();
    }

    @Override
    public void run() {
        // Cancelling does not skip the service call; it only makes the reported value false.
        boolean flag = getService().markOrdersDelivered(orders);
        getCallback().onResult(getKey(), flag && !cancelled);
    }
}
