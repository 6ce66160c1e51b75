/*
 * Looks up the recent searches for one data kind, chosen by an integer code, and passes the list
 * to the task callback under an id. The id is built from the class name, two controllers' class
 * names and that code. The four controllers are fetched from ServiceLocator at construction, and
 * run picks one of them.
 */
package task.cache;

import android.content.Context;

import agent.task.AbstractAgentTask;

import app.catalog.route.ProductCatalogController;
import app.customer.controller.CustomerController;
import app.base.ServiceLocator;
import app.search.model.RecentSearch;
import app.inventory.ui.InventoryController;
import app.order.controller.OrderController;

import java.util.List;

public class DataListLoadTask extends AbstractAgentTask<List<RecentSearch>, Void> {
    private String cacheKey;
    /**
     * Code 1 selects customers, 2 the product catalog, 3 orders and 4 inventory. Any other code
     * makes run report null.
     */
    private int dataType;
    private CustomerController customerRepository;
    private ProductCatalogController profileRepository;
    private OrderController orderRepository;
    private InventoryController inventoryController;

    /**
     * cancel does nothing, so a started run always delivers its result.
     */
    @Override
    public void cancel() {
    }

    public DataListLoadTask(Context context, int dataType) {
        context.getApplicationContext();
        this.dataType = dataType;
        this.customerRepository = ServiceLocator.get(CustomerController.class);
        this.profileRepository = ServiceLocator.get(ProductCatalogController.class);
        this.orderRepository = ServiceLocator.get(OrderController.class);
        this.inventoryController = ServiceLocator.get(InventoryController.class);
    }

    @Override
    public String getTaskId() {
        // The id is built once and cached, so it stays fixed for the task's life. For example,
        // code 2 gives the class name, the two controllers' class names and then "2". Tasks with
        // the same code and controller classes get the same id.
        if (this.cacheKey == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(DataListLoadTask.class.getCanonicalName());
            stringBuilder.append(this.customerRepository.getClass().getCanonicalName());
            stringBuilder.append(this.profileRepository.getClass().getCanonicalName());
            stringBuilder.append(this.dataType);
            this.cacheKey = stringBuilder.toString();
        }
        return this.cacheKey;
    }

    @Override
    public void run() {
        List list;
        int type = this.dataType;
        if (type == 1) {
            list = this.customerRepository.getRecentSearches();
        } else if (type == 2) {
            list = this.profileRepository.getRecentSearches();
        } else if (type == 3) {
            list = this.orderRepository.getRecentSearches();
        } else {
            list = type == 4 ? this.inventoryController.getRecentSearches() : null;
        }
        getCallback().onResult(getTaskId(), list);
    }

    @Override
    public void onComplete() {
    }
}
