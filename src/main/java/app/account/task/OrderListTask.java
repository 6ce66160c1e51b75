package app.account.task;

import java.util.ArrayList;
import java.util.List;

import app.order.model.Order;
import app.order.model.ScheduleEntry;

/**
 * Loads every stored order, newest first.
 */
public class OrderListTask extends ServiceBackedTask<List<Order>, Void> {

    @Override
    public void run() {
        getCallback().onResult(getKey(), getService().getOrders(1, new ArrayList<ScheduleEntry>()));
    }

    @Override
    public void cancel() {
    }
}
