/*
 * Adds missing inventory entries for products that have quantities in the order controller. For
 * each such id that is not in the stored inventory, it fetches the catalog product and saves a new
 * InventoryProduct with that product's part number. It reports false only when no inventory is
 * stored; a null or empty quantity map, or a finished pass, reports true.
 */
package app.inventory.task;

import android.content.Context;

import app.base.ServiceLocator;
import app.catalog.route.ProductCatalogController;
import app.inventory.model.InventoryProduct;
import app.inventory.model.InventoryProductMap;
import app.model.Product;

import java.util.Map;

public class SyncProductsTask extends BaseAsyncTask<Boolean, Void> {

  private String taskName;
  private ProductCatalogController productDao = ServiceLocator
      .get(ProductCatalogController.class);

  public SyncProductsTask(Context appContext) {
    super(appContext);
  }

  @Override
  public String getKey() {
    if (taskName == null) {
      taskName = SyncProductsTask.class.getCanonicalName();
    }
    return taskName;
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

    InventoryProductMap inventory = getTaskRepository().loadInventoryFromDb();
    if (inventory == null) {
      // sanity check failed, bail out
      getCallback().onResult(getKey(), false);
      return;
    }

    Map<String, Integer> productQuantities = getConsultantRepository()
        .getProductQuantities(null);
    if (productQuantities == null || productQuantities.isEmpty()) {
      // no data
      getCallback().onResult(getKey(), true);
      return;
    }

    // Only the ids matter; the quantity values do not affect what is saved.
    for (String productId : productQuantities.keySet()) {
      if (inventory.getProduct(productId) == null) {
        // look up
        Product product = productDao.getProductByIdAndPart(productId, null);
        // Ids missing from the catalog are skipped.
        if (product != null) {
          // The product id fills both constructor arguments.
          InventoryProduct inventoryProduct = new InventoryProduct(productId,
              productId);
          inventoryProduct.setPartNumber(product.getPartNumber());
          getTaskRepository().saveProduct(inventoryProduct);
        }
      }
    }

    getCallback().onResult(getKey(), true);
  }
}
