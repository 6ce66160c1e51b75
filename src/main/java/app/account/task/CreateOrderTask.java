/*
 * Creates one order through the task's service and, only when the service returns true, records an
 * "OrderCreated" analytics action before passing the boolean to the callback under the task key.
 * The tracker is looked up once at construction, so ServiceLocator must already hold one by then.
 */
package app.account.task;

import android.content.Context;

import app.analytics.AnalyticsTracker;
import app.base.ServiceLocator;
import app.order.model.Order;

import java.util.ArrayList;
import java.util.List;

public class CreateOrderTask extends ServiceBackedTask<Boolean, Void> {
    private final List<Order> orders;
    private String cacheKey;
    private AnalyticsTracker analyticsTracker;

    public CreateOrderTask(Context context, Order order){
        context.getApplicationContext();

        // createOrders takes a collection, so the single order is wrapped in a list; getTaskKey
        // later reads element 0 of it.
        orders = new ArrayList<Order>();
        orders.add(order);

        analyticsTracker = ServiceLocator.get(AnalyticsTracker.class);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getTaskKey() {
        if(cacheKey == null){
            cacheKey = CreateOrderTask.class.getCanonicalName() + getService().getClass().getCanonicalName()+orders.get(0).getOrderGuid();
        }

        return cacheKey;
    }

    @Override
    public void run() {
        boolean result = getService().createOrders(orders, false);

        if (result) {
            analyticsTracker.trackAction("OrderCreated");
        }

        getCallback().onResult(getTaskKey(), result);
    }
}
