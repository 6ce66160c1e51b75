/*
 * Saves one recent search through the controller matching its type. It then reports to the task
 * callback a Boolean that is true only when the save returned true and the task was not cancelled.
 * The controllers come from ServiceLocator at construction.
 */
package task.cache;

import agent.task.AbstractAgentTask;

import app.catalog.route.ProductCatalogController;
import app.customer.controller.CustomerController;
import app.base.ServiceLocator;
import app.search.model.RecentSearch;
import app.inventory.ui.InventoryController;
import app.order.controller.OrderController;

public class EligibilityCheckTask extends AbstractAgentTask<Boolean, Void> {
    /**
     * Set by cancel. run reads it only after the save, so cancelling changes the reported result
     * but not whether the save call runs.
     */
    private boolean cancelled;
    private final RecentSearch dataSource;
    private CustomerController customerRepository;
    private InventoryController inventoryController;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    public EligibilityCheckTask(RecentSearch recentSearch) {
        this.dataSource = recentSearch;
        this.customerRepository = ServiceLocator.get(CustomerController.class);
        ProductCatalogController productCatalogController = ServiceLocator.get(ProductCatalogController.class);
        OrderController orderController = ServiceLocator.get(OrderController.class);
        this.inventoryController = ServiceLocator.get(InventoryController.class);
    }

    @Override
    public String getTaskId() {
        // The id is rebuilt on each call from the class name and the search's hashCode, so two
        // searches with equal hash codes share an id.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(EligibilityCheckTask.class.getCanonicalName());
        stringBuilder.append(this.dataSource.hashCode());
        return stringBuilder.toString();
    }

    @Override
    public void run() {
        boolean saved;
        int type = this.dataSource.getType();
        // Types 1 to 3 are handled by the customer controller, type 4 by the inventory controller
        if (type == 1) {
            saved = this.customerRepository.saveRecentSearch(this.dataSource);
        } else if (type == 2) {
            saved = this.customerRepository.saveRecentSearch(this.dataSource);
        } else if (type == 3) {
            saved = this.customerRepository.saveRecentSearch(this.dataSource);
        } else if (type == 4) {
            saved = this.inventoryController.saveRecentSearch(this.dataSource);
        } else {
            saved = false;
        }
        // For example, a type 4 search on a task that was cancelled reports false even though
        // saveRecentSearch has already run. An unknown type such as 5 reports false without any
        // save.
        getCallback().onResult(getTaskId(), Boolean.valueOf(saved && !this.cancelled));
    }

    @Override
    public void onComplete() {
    }
}
