/*
 * Pushes every locally unsynced tag to the server and reports true only if each push succeeds.
 */
package app.tasks;

import app.auth.model.AuthException;
import app.db.tag.models.Tag;

import java.util.List;

public class PendingSyncTask extends RepositoryTask<Boolean, Void> {

    private static final String TAG = PendingSyncTask.class.getSimpleName();
    private String taskKey;

    @Override
    public String getTaskKey() {
        if (taskKey == null)
            taskKey = PendingSyncTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName();
        return taskKey;
    }

    @Override
    public void run() {
        List<Tag> tags = getRepository().getUnsyncedTags();
        boolean taskStatus = true;
        try {
            for (Tag savedTag : tags) {
                // A successful push sets that label's push status to 0. A failed push leaves its
                // status unchanged, and the loop goes on with the remaining tags.
                if (getRepository().pushTag(savedTag)) {
                    getRepository().updatePushStatusByLabel(savedTag.getLabel(), 0);
                } else
                    taskStatus = false;
            }
            getCallback().onResult(getTaskKey(), taskStatus);
        } catch (AuthException e) {
            getCallback().onResult(getTaskKey(), false);
        }
    }


    @Override
    public void cancel() {
    }

    @Override
    public void release() {
    }
}
