package app.account.task;

import app.order.model.Order;

import java.util.List;

/**
 * <br>
 * <code>VerifyListTask.java</code>
 * <p/>
 * Class responsible for processing any verifying an order list.
 */
public class VerifyListTask extends ServiceBackedTask<Boolean, Void> {

    private final List<Order> orders;
    private final boolean strict;

    private boolean cancelled;

    /**
     * Constructor.
     *
     * @param orders The orders to verify.
     * @param style  The flag passed on to the service.
     */
    public VerifyListTask(List<Order> orders, boolean style) {
        super();
        this.orders = orders;
        strict = style;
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
        // List.hashCode follows the elements, so two lists with equal contents and the same strict
        // flag give the same key.
        return VerifyListTask.class.getCanonicalName() + orders.hashCode() + strict;
    }

    @Override
    public void run() {
        // cancel() does not stop the service call; it only turns the reported value into false.
        boolean flag = getService().setOrdersFlag(orders, strict);
        getCallback().onResult(getKey(), flag && !cancelled);
    }
}
