package app.product.task;

import java.util.List;

import app.model.Product;

/**
 * Delegate agent task to make a lookup against the catalog controller.
 */
public class ProductListTask extends BaseProductTask<List<Product>, Void> {

    @SuppressWarnings("all")
    private static final String TAG = ProductListTask.class.getSimpleName();

    private String catalogId;
    private String cachedKey;

    /**
     * Create an instance of the list task based on the id of the catalog parent.
     *
     * @param catalogId the id of the catalog.
     */
    public ProductListTask(String catalogId) {
        this.catalogId = catalogId;
    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // catalogId is not part of the key, so all instances sharing a controller class share
            // one key.
            cachedKey = ProductListTask.class.getCanonicalName() + getProductStore().getClass().getCanonicalName();
        }
        return cachedKey;
    }

    @Override
    public void run() {
        // The controller's list is passed to the callback unchanged.
        List<Product> productList = getProductStore().getProductsById(catalogId);
        getCallback().onCompletion(getKey(), productList);
    }

    @Override
    public void cancel() {
        // No need to do anything.
    }

    @Override
    public void onFinish() {
        // No need to do anything.
    }
}
