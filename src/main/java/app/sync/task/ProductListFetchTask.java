/*
 * Loads the notes that getNotesForCustomer returns for the given id and hands the list straight to
 * the callback.
 */
package app.sync.task;

import android.content.Context;

import app.data.note.model.Note;

import java.util.List;

public class ProductListFetchTask extends RepositorySyncTask<List<Note>, Void> {

    private static final String TAG = ProductListFetchTask.class.getSimpleName();

    private String cacheKey;
    private String productId;

    public ProductListFetchTask(Context context, String id) {
        super();
        productId = id;
    }

    @Override
    public String cacheKey() {
        if(cacheKey == null){
            // Including the id in the key keeps lookups for different ids apart, unlike
            // ProductPullTask, whose key has no id.
            cacheKey = ProductListFetchTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName() + productId;
        }
        return cacheKey;
    }

    @Override
    public void run() {
        List<Note> result = getRepository().getNotesForCustomer(productId);

        getCallback().onResult(cacheKey(), result);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onFinished() {

    }
}
