/*
 * Inserts a single tag through the repository and reports whether the insert succeeded and the
 * task was not cancelled.
 */
package app.tasks;

import app.db.tag.models.Tag;

public class ItemSaveTask extends RepositoryOperation<Boolean, Void> {

    private final Tag item;
    private boolean cancelled;

    public ItemSaveTask(Tag tag) {
        item = tag;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String getTaskKey() {
        // The key ignores the tag, so all instances share one key.
        return ItemSaveTask.class.getCanonicalName();
    }

    @Override
    public void run() {
        boolean updateStatus = getRepository().insertTag(item);
        getCallback().onResult(getTaskKey(), updateStatus && !cancelled);
    }

    @Override
    public void release() {
    }
}
