/*
 * Inserts one Bubble as an agent task and reports to the listener whether the insert succeeded.
 * The DAO is taken from ServiceLocator at construction. cancel() only sets a flag, so a cancelled
 * task still inserts but reports false.
 */
package app.teltetix.task;

import android.content.Context;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.teltetix.db.TelteTixDao;
import com.torderio.marykayandroid.teltetix.model.Bubble;

public class AddItemTask extends AbstractAgentTask<Boolean,Void> {

    private final Context context;
    private boolean cancelled;
    private TelteTixDao dao;
    private final Bubble item;

    public AddItemTask(Context context,Bubble item) {
        this.context = context;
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
        // The key appends item.hashCode(), so items with equal hash codes share a key.
        return AddItemTask.class.getCanonicalName()+item.hashCode();
    }

    @Override
    public void run() {
        boolean success = dao.insertItem(context,item);
        getListener().onResult(getTaskKey(),success && !cancelled);
    }
}
