package app.account.task;

import agent.task.AbstractAgentTask;

/**
 * Waits until an order sync that is saving orders (OrderSyncTask2.SYNC_LOCK) has finished, then
 * reports, so the caller reloads saved orders.
 */
public class SyncLockTask extends AbstractAgentTask<Void, Void> {

    @Override
    public void run() {
        synchronized (OrderSyncTask2.SYNC_LOCK) {
            getCallback().onResult(getKey(), null);
        }
    }

    @Override
    public void cancel() {
    }
}
