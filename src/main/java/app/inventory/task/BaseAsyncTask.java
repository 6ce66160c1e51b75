/*
 * Base for inventory tasks that run without a token refresh. It fetches the inventory controller
 * and the order controller from the service locator when an instance is created and exposes both
 * to subclasses through final getters.
 */
package app.inventory.task;

import android.content.Context;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.inventory.ui.InventoryController;
import app.order.controller.OrderController;

public abstract class BaseAsyncTask<ResultType, ProgressType> extends
    AbstractAgentTask<ResultType, ProgressType> {

  private InventoryController taskRepository = ServiceLocator.get(
      InventoryController.class);
  private OrderController consultantRepository = ServiceLocator.get(
      OrderController.class);

  protected final InventoryController getTaskRepository() {
    return taskRepository;
  }

  protected final OrderController getConsultantRepository() {
    return consultantRepository;
  }

  public BaseAsyncTask(Context appContext) {
  }
}
