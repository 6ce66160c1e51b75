/*
 * Updates the tags of each customer in the given list through the repository. It reports true only
 * if every update succeeds and the task was not cancelled.
 */
package app.tasks;

import app.customers.model.Customer;

import java.util.List;

public class ItemsVerifyTask extends RepositoryOperation<Boolean, Void> {

    private List<Customer> items;
    private String taskKey;
    private boolean cancelled;

    public ItemsVerifyTask(List<Customer> list) {
        items = list;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String getTaskKey() {
        // The key is cached on first use. The list's hashCode ties it to the list's contents at
        // that moment, so later edits to the list do not change it.
        if (taskKey == null)
            taskKey = ItemsVerifyTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName() + items.hashCode();
        return taskKey;
    }

    @Override
    public void run() {
        boolean taskStatus = true;

        for (Customer customer : items) {
            if (!getRepository().updateCustomerTags(customer))
                taskStatus = false;
        }

        getCallback().onResult(getTaskKey(), taskStatus && !cancelled);
    }

    @Override
    public void release() {
    }
}
