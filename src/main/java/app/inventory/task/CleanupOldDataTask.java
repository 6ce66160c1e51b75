/*
 * Cleanup job: it resets the stored inventory to zero, then has the order controller mark entries
 * delivered and completed against a cutoff 30 days before now, and reports that call's boolean
 * result under a fixed key.
 */
package app.inventory.task;

import android.content.Context;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.inventory.ui.InventoryController;
import app.order.controller.OrderController;

import java.util.concurrent.TimeUnit;

public class CleanupOldDataTask extends AbstractAgentTask<Boolean, Void> {

  private String taskName;
  private OrderController consultantRepository = ServiceLocator.get(
      OrderController.class);
  private InventoryController taskRepository = ServiceLocator
      .get(InventoryController.class);

  public CleanupOldDataTask(Context appContext) {
  }

  @Override
  public String getKey() {
    if (taskName == null) {
      taskName = CleanupOldDataTask.class.getCanonicalName();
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

    // 30 days ago
    long ageThreshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);

    // Runs before the order update, and its outcome is not part of the reported result.
    taskRepository.resetInventoryToZero();

    boolean isComplete = consultantRepository
        .markDeliveredAndCompleted(ageThreshold);
    getCallback().onResult(getKey(), isComplete);
  }
}
