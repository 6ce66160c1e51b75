/*
 * Saves one note through the note store's hasNote and reports the boolean it returns.
 */
package app.sync.task;

import app.data.note.model.Note;

public class SingleProductUpdateTask extends RepositorySyncTask<Boolean, Void> {

    private String cacheKey;
    private Note product;

    public SingleProductUpdateTask(Note product) {
        super();
        this.product = product;
    }

    @Override
    public String cacheKey() {
        if(cacheKey == null){
            // Reads the note's guid, so product must be non-null by the first cacheKey call; each
            // guid gives its own key.
            cacheKey = SingleProductUpdateTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName() + product.getNoteGuid();
        }
        return cacheKey;
    }

    @Override
    public void run() {
        boolean result = getRepository().hasNote(product);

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
