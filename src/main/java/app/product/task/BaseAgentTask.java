package app.product.task;

import android.content.Context;

import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.catalog.route.ProductCatalogController;
import app.catalog.route.ProductVersionRepository;

/**
 * A base agent task that adds some common stuff, like automatically refreshing the token as needed
 * and other common utilities.
 */
public abstract class BaseAgentTask<ResultType, ProgressType> extends RefreshTokenTask<ResultType, ProgressType> {

    /**
     * Resolved once at construction. Subclasses call it from their onRefreshSuccess overrides to
     * make their API requests.
     */
    private ProductCatalogController productStore;

    /**
     * Create an instance of the auth agent task.
     *
     * @param context the current context
     */
    public BaseAgentTask(Context context) {
        // The context is handed to RefreshTokenTask. ProductSyncTask later reads it back through
        // getContext.
        super(context);
        productStore = ServiceLocator.get(ProductCatalogController.class);
        ProductVersionRepository syncStore = ServiceLocator.get(ProductVersionRepository.class);
    }

    /**
     * Return the product data store for use in our request processing.
     *
     * @return the product store controller
     */
    protected ProductCatalogController getProductStore() {
        return productStore;
    }
}
