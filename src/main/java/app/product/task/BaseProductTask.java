package app.product.task;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.catalog.route.ProductCatalogController;
import app.catalog.route.ProductVersionRepository;

/**
 * Base task that has a shortcut reference to the product catalog controller and sync status
 * store.
 */
public abstract class BaseProductTask<ResultType, ProgressType> extends AbstractAgentTask<ResultType, ProgressType> {

    /**
     * Both fields are set only in the constructor and are never reassigned. Subclasses reach them
     * through the getters below.
     */
    private ProductCatalogController productStore;
    private ProductVersionRepository syncStore;

    /**
     * Initialize the task by looking up the relevant catalog store object.
     */
    public BaseProductTask() {
        productStore = ServiceLocator.get(ProductCatalogController.class);
        syncStore = ServiceLocator.get(ProductVersionRepository.class);
    }

    /**
     * Return the {@link ProductCatalogController} instance running in this app.
     *
     * @return the product catalog controller
     */
    protected ProductCatalogController getProductStore() {
        return productStore;
    }

    /**
     * Return the {@link ProductVersionRepository} instance running in this app.
     *
     * @return the sync status store object
     */
    protected ProductVersionRepository getSyncStore() {
        return syncStore;
    }
}
