/*
 * Writes a Bubble's fields over the stored rows that have the same bubbleId and reports whether
 * any row changed. cancel() only sets a flag, so the update still runs and the reported result
 * becomes false.
 */
package app.teltetix.task;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.teltetix.db.TelteTixDao;
import com.torderio.marykayandroid.teltetix.model.Bubble;

public class UpdateItemTask extends AbstractAgentTask<Boolean,Void>{

    private boolean cancelled;
    private final Bubble item;
    private TelteTixDao dao;

    public UpdateItemTask(Bubble item) {
        this.item = item;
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
        // The key uses item.hashCode(), so updates for items with equal hash codes share a key.
        return UpdateItemTask.class.getCanonicalName()+item.hashCode();
    }

    @Override
    public void run() {
        boolean success = dao.updateItem(item);
        getListener().onResult(getTaskKey(),success && !cancelled);
    }
}
