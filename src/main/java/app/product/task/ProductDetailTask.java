package app.product.task;

import app.model.Product;

/**
 * A product task that executes a query on a single product in the catalog and returns a possible
 * null response of {@link Product}.
 */
public class ProductDetailTask extends BaseProductTask<Product, Void> {

    private final String partKey;
    private final String productKey;
    private String cachedKey;

    /**
     * Get the associated product corresponding to the part and product key.
     *
     * @param productKey the API product ID
     * @param partKey    the API part number
     */
    public ProductDetailTask(String productKey, String partKey) {
        this.productKey = productKey;
        this.partKey = partKey;
    }

    /**
     * Unique string key.
     * @return &lt;ClassName&gt;&lt;ControllerClassName&gt;&lt;ProductKey&gt;-&lt;PartKey&gt;
     */
    @Override
    public String getKey() {
        if (cachedKey == null) {
            // For example, product "12" and part "A7" produce the two class names followed by
            // "12-A7".
            cachedKey = ProductDetailTask.class.getCanonicalName() +
                    getProductStore().getClass().getCanonicalName() + productKey + "-" + partKey;
        }
        return cachedKey;
    }

    @Override
    public void run() {
        // p is null when no product matches, and the callback receives that null as it is.
        Product p = getProductStore().getProductByIdAndPart(productKey, partKey);
        getCallback().onCompletion(getKey(), p);
    }

    /**
     * Do nothing.
     */
    @Override
    public void cancel() {

    }

    /**
     * Do nothing.
     */
    @Override
    public void onFinish() {

    }
}
