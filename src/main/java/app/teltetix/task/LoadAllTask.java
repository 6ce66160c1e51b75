/*
 * Loads every bubble from the six_things table and passes the list to the listener under a fixed
 * key. The list comes from getAll, so it is non-null but may be empty. cancel() has no effect on
 * the run.
 */
package app.teltetix.task;

import java.util.List;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.teltetix.db.TelteTixDao;
import com.torderio.marykayandroid.teltetix.model.Bubble;

public class LoadAllTask extends AbstractAgentTask<List<Bubble>,Void>{

    private TelteTixDao dao;
    private List<Bubble> items;

    public LoadAllTask() {
        this.dao = ServiceLocator.get(TelteTixDao.class);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void release() {

    }

    @Override
    public String getTaskKey() {
        return LoadAllTask.class.getCanonicalName();
    }

    @Override
    public void run() {
        // The list is kept in a field as well as delivered.
        items = dao.getAll();
        getListener().onResult(getTaskKey(), items);
    }
}
