/*
 * Reports in one Boolean whether any local data still waits to be pushed. It asks six stores in a
 * fixed order (orders, customers, reminders, tags, notes, inventory) and gives the listener true
 * as soon as one answers yes, or false when none does. The stores are fetched from ServiceLocator
 * when the task is constructed, so they must be registered by then. Each run delivers exactly one
 * result.
 */
package app.pending;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;
import app.inventory.ui.InventoryController;
import app.order.controller.OrderController;
import app.reminders.data.ReminderRepository;
import app.tag.store.ChatDao;
import note.store.NoteController;

public class PendingChecker extends AbstractAgentTask<Boolean,Void> {

    private OrderController bubbleStore = ServiceLocator.get(OrderController.class);
    private CustomerController noticeDao = ServiceLocator.get(CustomerController.class);
    private ChatDao chatDao = ServiceLocator.get(ChatDao.class);
    private ReminderRepository surveyDao = ServiceLocator.get(ReminderRepository.class);
    private NoteController reminderDao = ServiceLocator.get(NoteController.class);
    private InventoryController taskDao = ServiceLocator.get(InventoryController.class);

    /**
     * Results are delivered under getTaskKey(), which is null for this task.
     */
    private void setResult(boolean result) {
        getListener().onResult(getTaskKey(), result);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void release() {

    }

    @Override
    public String getTaskKey() {
        return null;
    }

    @Override
    public void run() {
        // Once a store reports pending data, the later checks are skipped.
        if (bubbleStore.hasPendingPushOrders()) {
            setResult(true);
            return;
        }

        if (noticeDao.hasUnpushedCustomers()) {
            setResult(true);
            return;
        }

        if (surveyDao.hasUnpushedReminders()) {
            setResult(true);
            return;
        }

        if (chatDao.hasUnpushedTags()) {
            setResult(true);
            return;
        }

        if (reminderDao.hasPendingPush()) {
            setResult(true);
            return;
        }

        if (taskDao.hasDirtyRecords()) {
            setResult(true);
            return;
        }

        setResult(false);
    }
}
