/*
 * Base for inventory tasks that run behind a token refresh: it hands the context to the refresh
 * base class and gives subclasses the inventory controller, looked up when the instance is
 * created.
 */
package app.inventory.task;

import android.content.Context;

import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.inventory.ui.InventoryController;
import app.order.controller.OrderController;

public abstract class BaseRepositoryTask<ResultType, ProgressType> extends
    RefreshTokenTask<ResultType, ProgressType> {

  private InventoryController taskRepository = ServiceLocator.get(
      InventoryController.class);

  protected final InventoryController getTaskRepository() {
    return taskRepository;
  }

  public BaseRepositoryTask(Context baseContext) {
    super(baseContext);
    OrderController consultantRepository = ServiceLocator
        .get(OrderController.class);
  }
}
