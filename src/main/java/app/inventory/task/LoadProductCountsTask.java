/*
 * Finds products whose stock, after subtracting pending counts, is at or below their reorder
 * level. run starts a ProductCountTask through the agent hub. Its map of product id to count
 * arrives in the inner callback, which loads the local reorder-level products, filters them and
 * hands the list of ids to this task's callback. A null or empty map on either side yields an
 * empty list, never null.
 */
package app.inventory.task;

import android.content.Context;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.account.task.ServiceBackedTask;
import app.base.ServiceLocator;
import app.inventory.model.InventoryProduct;
import app.inventory.ui.InventoryController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadProductCountsTask extends ServiceBackedTask<List<String>, Void> {

  private Context appContext;
  private InventoryController taskRepository;

  private String taskName;


  public LoadProductCountsTask(Context appContext) {
    // Holds the application context so the task does not keep an activity alive.
    this.appContext = appContext.getApplicationContext();
    this.taskRepository = ServiceLocator.get(InventoryController.class);
  }

  /**
   * For each local product, subtracts the counted quantity for its id (0 when there is none) and
   * keeps ids whose result is at or below the reorder level. Example: quantity 10, count 4 and
   * level 6 give 6 ≤ 6, so the id is kept; with count 3 the result is 7 and the id is dropped.
   * Null product entries are skipped, and kept ids come from getProductId, not from the map key.
   */
  private List<String> filterAvailableProducts(
      Map<String, Integer> productIdCounts,
      Map<String, InventoryProduct> reorderProducts) {
    List<String> productIds = new ArrayList<>();
    Map<String, Integer> productSizes = new HashMap<>();
    for (String productId : reorderProducts.keySet()) {
      InventoryProduct product = reorderProducts.get(productId);
      if (product != null) {
        int offsetCount = 0;
        if (productIdCounts.containsKey(productId)) {
          if (!productSizes.containsKey(productId)) {
            productSizes.put(productId, 1);
          }
          productSizes.put(productId, productSizes.get(productId) + 1);
          offsetCount = productIdCounts.get(productId);
        }
        // keep products whose remaining quantity is at or below the reorder level
        if (product.getQuantity() - offsetCount <= product.getReorderLevel()) {
          productIds.add(product.getProductId());
        }
      }
    }

    return productIds;
  }

  @Override
  public String getKey() {
    if (taskName == null) {
      taskName = LoadProductCountsTask.class.getCanonicalName();
    }
    return taskName;
  }

  /**
   * Receives the counts from ProductCountTask and reports exactly once, with an empty list when
   * there are no counts or no local reorder-level products.
   */
  private Callback<Map<String, Integer>, Void> callback = new SimpleCallback<Map<String, Integer>, Void>() {
    @Override
    public void onResult(String key, Map<String, Integer> products) {
      List<String> availableProducts = new ArrayList<>();
      if (products != null && !products.isEmpty()) {
        Map<String, InventoryProduct> localProducts = taskRepository
            .getReorderLevelProducts();
        if (localProducts != null && !localProducts.isEmpty()) {
          availableProducts = filterAvailableProducts(products, localProducts);
        }
      }
      getCallback().onResult(getKey(), availableProducts);
    }
  };

  @Override
  public void cancel() {
  }

  @Override
  public void finish() {
  }

  @Override
  public void run() {
    ExecutionBuilder<Map<String, Integer>, Void> executionBuilder = AgentHub
        .prepare(new ProductCountTask(appContext.getApplicationContext(), null));
    executionBuilder.onCancel(callback);
    executionBuilder.build();
  }
}
