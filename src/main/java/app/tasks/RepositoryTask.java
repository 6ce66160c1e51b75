/*
 * Gives subclasses, through getRepository, the ChatDao fetched from ServiceLocator when the task
 * is constructed.
 */
package app.tasks;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.tag.store.ChatDao;

public abstract class RepositoryTask<ResultType, ProgressType> extends AbstractAgentTask<ResultType, ProgressType> {
    private ChatDao repository = ServiceLocator.get(ChatDao.class);

    protected ChatDao getRepository() {
        return repository;
    }
}
