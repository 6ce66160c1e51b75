/*
 * Removes rows whose recurring and keepOnce flags are both 0 and reports whether any were deleted.
 * cancel() only flags the task, so the delete still runs but the reported result becomes false.
 */
package app.teltetix.task;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.teltetix.db.TelteTixDao;

public class DeleteNonRecurringTask extends AbstractAgentTask<Boolean, Void> {

    private boolean cancelled;
    private TelteTixDao dao;

    public DeleteNonRecurringTask() {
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
        return DeleteNonRecurringTask.class.getCanonicalName();
    }

    @Override
    public void run() {
        boolean success = dao.deleteNonRecurring();
        // The result is also false when no row matched.
        getListener().onResult(getTaskKey(), success && !cancelled);
    }
}
