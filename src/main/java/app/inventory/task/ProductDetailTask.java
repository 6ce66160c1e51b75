/*
 * Looks up one stored inventory product by id and reports it, which may be null. The variant only
 * feeds the key (class name, id, a dot, variant); the lookup passes null in its place.
 */
package app.inventory.task;

import android.content.Context;

import app.inventory.model.InventoryProduct;

public class ProductDetailTask extends BaseAsyncTask<InventoryProduct, Void> {

  private String productId;
  private String variant;

  public ProductDetailTask(Context appContext, String productId,
      String variant) {
    super(appContext);
    this.productId = productId;
    this.variant = variant;
  }

  @Override
  public String getKey() {
    return ProductLookupTask.class.getCanonicalName() + productId + "." +
        variant;
  }

  @Override
  public void cancel() {
    // no-op
  }

  @Override
  public void finish() {
    // no-op
  }

  @Override
  public void run() {
    InventoryProduct inventoryProduct = getTaskRepository()
        .getInventoryProductByNumber(productId, null);
    getCallback().onResult(getKey(), inventoryProduct);
  }
}
