/*
 * Deletes every row of the six_things table and reports to the listener whether any row was
 * removed. Cancelling does not stop the delete; it only turns the reported result into false.
 */
package app.teltetix.task;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.teltetix.db.TelteTixDao;

public class ClearAllTask extends AbstractAgentTask<Boolean, Void> {

    private boolean cancelled;
    private TelteTixDao dao;

    public ClearAllTask() {
        this.dao = ServiceLocator.get(TelteTixDao.class);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void release() {

    }

    @Override
    public String getTaskKey() {
        // The key is fixed, so every instance reports under the same key.
        return ClearAllTask.class.getCanonicalName();
    }

    @Override
    public void run() {
        boolean success = dao.deleteAll();
        getListener().onResult(getTaskKey(), success && !cancelled);
    }
}
