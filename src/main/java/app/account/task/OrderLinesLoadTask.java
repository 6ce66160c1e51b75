/*
 * Reads orders from the OrderController for a sort code and a filter list, and hands the list to
 * the callback under a key built from all three constructor values.
 */
package app.account.task;

import java.util.ArrayList;
import java.util.List;

import app.order.model.Order;
import app.order.model.ScheduleEntry;

/**
 * Loads the orders of the list screen for its sort code and filter entries.
 */
public class OrderLinesLoadTask extends ServiceBackedTask<List<Order>, Void> {

    private final int sortOrder;
    private final List<ScheduleEntry> filters;
    private final boolean customerMode;

    public OrderLinesLoadTask(int sortOrder, List<ScheduleEntry> filters, boolean customerMode) {
        this.sortOrder = sortOrder;
        // A null filter list becomes an empty one, so getKey() can hash it without a null check.
        this.filters = filters != null ? filters : new ArrayList<ScheduleEntry>();
        this.customerMode = customerMode;
    }

    @Override
    public String getKey() {
        return OrderLinesLoadTask.class.getCanonicalName() + sortOrder + filters.hashCode() + customerMode;
    }

    @Override
    public void run() {
        getCallback().onResult(getKey(), getService().getOrders(sortOrder, filters));
    }

    @Override
    public void cancel() {
    }
}
