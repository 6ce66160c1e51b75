package app.account.task;

import app.order.model.Order;

import java.util.List;

/**
 * <br>
 * <code>CheckListTask.java</code>
 * <p/>
 * Class responsible for processing any verifying an order list.
 */
public class CheckListTask extends ServiceBackedTask<Boolean, Void> {

    private final List<Order> orders;

    private boolean cancelled;

    /**
     * Constructor.
     *
     * @param orders The orders to verify.
     *
     */
    public CheckListTask(List<Order> orders) {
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
        // Lists with equal contents give the same key, because List.hashCode follows the elements.
        return CheckListTask.class.getCanonicalName()+ orders.hashCode();
    }

    @Override
    public void run() {
        // cancel() only changes the reported value to false; the service call still runs.
        boolean flag = getService().markOrdersCompleted(orders);
        getCallback().onResult(getKey(), flag && !cancelled);
    }
}
