/*
 * Sets push status 3 on one note, by guid, through the note store and reports the boolean result
 * of that update.
 */
package app.sync.task;

import android.content.Context;

public class ProductUpdateTask extends RepositorySyncTask<Boolean, Void> {

    private String cacheKey;
    private String productId;

    public ProductUpdateTask(Context context, String id) {
        super();
        productId = id;
    }

    @Override
    public String cacheKey() {
        if(cacheKey == null){
            // The id is part of the key, so updates for different notes do not share a key.
            cacheKey = ProductUpdateTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName() + productId;
        }
        return cacheKey;
    }

    @Override
    public void run() {
        // push status 3 marks the note for deletion on the next push
        boolean result = getRepository().updatePushStatus(productId, 3);

        getCallback().onResult(cacheKey(), result);
    }

    @Override
    public void cancel() {
        //no-op
    }

    @Override
    public void onFinished() {
        //no-op
    }
}
