/*
 * Base for agent tasks that work on the note store: the NoteController is fetched from
 * ServiceLocator once per instance and exposed to subclasses.
 */
package app.sync.task;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import note.store.NoteController;

public abstract class RepositorySyncTask<ResultType, ProgressType> extends AbstractAgentTask<ResultType, ProgressType>{

    private NoteController repository;

    public RepositorySyncTask() {
        super();
        repository = ServiceLocator.get(NoteController.class);
    }

    protected NoteController getRepository(){
        return repository;
    }
}
