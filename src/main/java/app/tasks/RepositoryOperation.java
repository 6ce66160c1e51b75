/*
 * Base for tasks that need the ChatDao. The instance is looked up from ServiceLocator when each
 * task is constructed.
 */
package app.tasks;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.tag.store.ChatDao;

public abstract class RepositoryOperation<ResultType, ProgressType> extends AbstractAgentTask<ResultType, ProgressType> {

    private ChatDao repository = ServiceLocator.get(ChatDao.class);

    protected ChatDao getRepository() {
        return repository;
    }

}
