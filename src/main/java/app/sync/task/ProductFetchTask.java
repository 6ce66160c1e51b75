/*
 * Looks up one note by guid in the note store and hands it to the callback as-is.
 */
package app.sync.task;

import android.content.Context;

import app.data.note.model.Note;

public class ProductFetchTask extends RepositorySyncTask<Note, Void> {

    private String cacheKey;
    private String productId;

    public ProductFetchTask(Context context, String id) {
        super();
        productId = id;
    }

    @Override
    public String cacheKey() {
        if(cacheKey == null){
            // The key joins the class name, the store class name and the id, so each id gets its
            // own key, for example one ending in 42 for id 42.
            cacheKey = ProductFetchTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName() + productId;
        }
        return cacheKey;
    }

    @Override
    public void run() {
        Note result = getRepository().getNoteByGuid(productId);

        getCallback().onResult(cacheKey(), result);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onFinished() {

    }
}
