/*
 * Saves one inventory product through the task repository and delivers the repository's Boolean
 * result to the callback, keyed by that product's id.
 */
package app.inventory.task;

import android.content.Context;

import app.inventory.model.InventoryProduct;

public class ProductUpdateTask extends BaseAsyncTask<Boolean, Void> {
    private String key;
    private final InventoryProduct product;

    public ProductUpdateTask(Context context, InventoryProduct product) {
        super(context);
        this.product = product;
    }

    @Override
    public String getKey() {
        if( key ==null ){
            // The key is the class name followed directly by the product id, so a null product
            // fails here with NullPointerException.
            key = ProductUpdateTask.class.getCanonicalName() + product.getProductId();
        }
        return key;
    }

    @Override
    public void run() {
        getCallback().deliver(getKey(), getTaskRepository().saveProduct(product));

    }

    @Override
    public void cancel() {

    }

    @Override
    public void finish() {

    }
}
