/*
 * Updates the tags of each order in the given list through the repository, and reports one Boolean
 * for the whole batch.
 */
package app.tasks;

import app.order.model.Order;

import java.util.List;

public class ContentVerifyTask extends RepositoryOperation<Boolean, Void> {

    private List<Order> items;
    private String taskKey;
    private boolean cancelled;

    public ContentVerifyTask(List<Order> list) {
        items = list;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String getTaskKey() {
        if (taskKey == null)
            taskKey = ContentVerifyTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName() + items.hashCode();
        return taskKey;
    }

    @Override
    public void run() {
        boolean taskStatus = true;

        // Every order is processed even after a failure or a cancel, because cancel only forces
        // the reported result to false. An empty list reports true unless the task was cancelled.
        for (Order order : items) {
            if (!getRepository().updateOrderTags(order))
                taskStatus = false;
        }

        getCallback().onResult(getTaskKey(), taskStatus && !cancelled);
    }

    @Override
    public void release() {
    }
}
