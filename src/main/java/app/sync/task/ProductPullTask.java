/*
 * Reads the notes whose push failed from the note store and passes the list to the callback.
 */
package app.sync.task;

import app.data.note.model.Note;

import java.util.List;

public class ProductPullTask extends RepositorySyncTask<List<Note>, Void>{

    private static final String TAG = ProductPullTask.class.getSimpleName();

    private String cacheKey;

    @Override
    public String cacheKey() {
        if(cacheKey == null){
            // No id is involved, so every instance with the same store class shares this key.
            cacheKey = ProductPullTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName();
        }
        return cacheKey;
    }
    @Override
    public void run() {
        List<Note> result = getRepository().getNotesFailedPush();

        getCallback().onResult(cacheKey(), result);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onFinished() {

    }
}
