/*
 * Base for token-refreshing tasks that need the note store; the NoteController is taken from
 * ServiceLocator once, at construction, and shared with subclasses.
 */
package app.sync.task;

import android.content.Context;

import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import note.store.NoteController;

public abstract class AuthenticatedSyncTask<ResultType, ProgressType> extends RefreshTokenTask<ResultType, ProgressType> {

    private NoteController repository;

    public AuthenticatedSyncTask(Context context) {
        super(context);
        this.repository = ServiceLocator.get(NoteController.class);
    }

    protected NoteController getRepository(){
        return repository;
    }
}
