/*
 * Deletes the rows with a given bubbleId and reports whether any were removed. Cancelling only
 * makes the reported result false; the delete still runs.
 */
package app.teltetix.task;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.teltetix.db.TelteTixDao;

public class DeleteBubbleTask extends AbstractAgentTask<Boolean,Void> {

    private final int bubbleId;
    private boolean cancelled;
    private TelteTixDao dao;

    public DeleteBubbleTask(int bubbleId) {
        this.bubbleId = bubbleId;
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
        // Example: bubbleId 7 yields the canonical class name followed by "7", so each id gets its
        // own key.
        return DeleteBubbleTask.class.getCanonicalName()+bubbleId;
    }

    @Override
    public void run() {
        boolean success = dao.deleteByBubbleId(bubbleId);
        getListener().onResult(getTaskKey(),success && !cancelled);
    }
}
