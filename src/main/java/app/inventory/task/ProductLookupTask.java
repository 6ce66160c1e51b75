/*
 * Reports a catalog product together with its stored inventory product as a pair, or null when the
 * catalog has no product for the id and variant. The whole lookup holds InventorySyncAgent.LOCK,
 * so it does not overlap other code synchronized on that lock. The key is the same for every id.
 */
package app.inventory.task;

import android.content.Context;
import android.util.Pair;

import app.base.ServiceLocator;
import app.catalog.route.ProductCatalogController;
import app.inventory.model.InventoryProduct;
import app.model.Product;

public class ProductLookupTask extends
    BaseAsyncTask<Pair<Product, InventoryProduct>, Void> {

  private ProductCatalogController productDao = ServiceLocator
      .get(ProductCatalogController.class);
  private String productId;
  private String variant;

  /**
   * With this constructor the variant stays null.
   */
  public ProductLookupTask(Context appContext, String productId) {
    super(appContext);
    this.productId = productId;
  }

  public ProductLookupTask(Context appContext, String productId,
      String variant) {
    super(appContext);
    this.productId = productId;
    this.variant = variant;
  }

  @Override
  public String getKey() {
    return ProductLookupTask.class.getCanonicalName();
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
    synchronized (InventorySyncAgent.LOCK) {

      boolean success = true;

      Product product = productDao.getProductByIdAndPart(productId, variant);
      if (product == null) {
        success = false;
      }

      InventoryProduct inventoryProduct = null;
      if (success) {
        // The inventory lookup ignores the variant, and its null result is passed on as the pair's
        // second half.
        inventoryProduct = getTaskRepository()
            .getInventoryProductByNumber(productId, null);
      }

      if (success) {
        getCallback().onResult(getKey(), Pair.create(product, inventoryProduct));
      } else {
        getCallback().onResult(getKey(), null);
      }
    }
  }
}
