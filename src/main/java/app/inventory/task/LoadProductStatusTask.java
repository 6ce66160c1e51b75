/*
 * Builds one InventoryCounter per requested product ref. Each counter pairs the stored inventory
 * product with that product's pending quantity from the order controller, set as an offset.
 * Results are keyed by product id, and refs whose product is not stored get an empty counter. A
 * null or empty ref list reports an empty map.
 */
package app.inventory.task;

import android.content.Context;
import android.text.TextUtils;

import app.inventory.model.InventoryCounter;
import app.inventory.model.InventoryProduct;
import app.model.ProductRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadProductStatusTask extends
    BaseAsyncTask<Map<String, InventoryCounter>, Void> {

  private List<ProductRef> productIds = new ArrayList<>();

  /**
   * Returns a one-element list, or null for an empty id; run then reports an empty map.
   */
  private List<ProductRef> buildProductIds(String productId, String variant) {
    if (!TextUtils.isEmpty(productId)) {
      List<ProductRef> list = new ArrayList<>();
      list.add(new ProductRef(productId, variant));
      return list;
    }
    return null;
  }

  public LoadProductStatusTask(Context appContext, String productId,
      String variant) {
    super(appContext);
    productIds = buildProductIds(productId, variant);
  }

  public LoadProductStatusTask(Context appContext,
      List<ProductRef> productIds) {
    super(appContext);
    this.productIds = productIds;
  }

  @Override
  public String getKey() {
    // The key ends with the ref count: two refs give the class name followed by "2", so tasks with
    // equal counts share a key.
    return LoadProductStatusTask.class.getCanonicalName()
        + (productIds == null ? 0 : productIds.size());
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
    // sanity check
    if (productIds == null || productIds.isEmpty()) {
      getCallback().onResult(getKey(), new HashMap<String, InventoryCounter>());
      return;
    }

    Map<String, InventoryProduct> localResults = getTaskRepository()
        .queryProductsByKeys(productIds);
    Map<String, InventoryCounter> results = new HashMap<>();

    Map<String, Integer> deltas = getConsultantRepository()
        .getProductQuantities(productIds);
    // A null or empty delta map disables offsets for every ref.
    boolean deltasValid = deltas != null && !deltas.isEmpty();

    for (ProductRef ref : productIds) {
      InventoryCounter counter = new InventoryCounter();
      if (ref != null) {
        if (localResults.containsKey(ref.getProductId())) {
          counter.setProduct(localResults.get(ref.getProductId()));
          // The offset is set only when the product is stored and has a delta; otherwise the
          // counter keeps its default.
          if (deltasValid && deltas.get(ref.getProductId()) != null) {
            // apply offset
            counter.setOffset(deltas.get(ref.getProductId()));
          }
        }
      }
      // Entries are keyed by id, so a duplicate id replaces the earlier counter.
      results.put(ref.getProductId(), counter);
    }

    getCallback().onResult(getKey(), results);
  }
}
