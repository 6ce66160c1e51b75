/*
 * Loads the tags matching a list of labels from the repository and passes the returned list to the
 * callback.
 */
package app.tasks;

import app.db.tag.models.Tag;

import java.util.List;

public class ListFetchTask extends RepositoryOperation<List<Tag>, Void> {

    private String taskKey;
    private List<String> ids;

    public ListFetchTask(List<String> strings) {
        ids = strings;
    }

    @Override
    public String getTaskKey() {
        if (taskKey == null) {
            // A null ids list is allowed here and yields a key with no suffix. Lists with equal
            // contents give equal keys.
            String index = ids != null ? Integer.toString(ids.hashCode()) : "";
            taskKey = ListFetchTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName() + index;
        }
        return taskKey;
    }

    @Override
    public void run() {
        List<Tag> tags = getRepository().getTagsByLabels(ids);
        getCallback().onResult(getTaskKey(), tags);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void release() {
    }
}
