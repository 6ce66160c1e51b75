/*
 * Loads the stored inventory and, when it exists, the recent catalog products, then reports both
 * as a pair. A null inventory is reported as null, without querying recent products.
 */
package app.inventory.task;

import android.content.Context;
import android.util.Pair;

import app.inventory.model.InventoryProductMap;
import app.model.Product;

import java.util.List;

public class LoadSessionTask extends
    BaseAsyncTask<Pair<List<Product>, InventoryProductMap>, Void> {

  public LoadSessionTask(Context appContext) {
    super(appContext);
  }

  @Override
  public String getKey() {
    return LoadSessionTask.class.getCanonicalName();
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
    if (inventory != null) {
      List<Product> recentlyViewedProducts = getTaskRepository()
          .getRecentCatalogProducts();

      getCallback().onResult(getKey(), Pair.create(recentlyViewedProducts, inventory));
    } else {
      getCallback().onResult(getKey(), null);
    }
  }
}
