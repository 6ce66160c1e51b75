/*
 * Fetches the note list for a numeric id from the note store and reports it, with its time, as an
 * AuthResult. Success gives AUTH_OK with the TimedValue, and an AuthException from the store gives
 * AUTH_FAILURE with a null result. Other exceptions are not caught and leave run.
 */
package app.sync.task;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.data.note.model.NoteListResponse;
import app.sync.model.TimedValue;

public class ProductDetailFetchTask extends RepositorySyncTask<AuthResult<TimedValue<NoteListResponse>>, Void> {

    private static final String TAG = ProductDetailFetchTask.class.getSimpleName();

    private String cacheKey;
    private long id;

    public ProductDetailFetchTask(long id) {
        super();
        this.id = id;
    }

    private void reportAuthFailure() {
        AuthResult<TimedValue<NoteListResponse>> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().onResult(cacheKey(), result);
    }

    @Override
    public String cacheKey() {
        if(cacheKey == null){
            // The key leaves out id, so fetches for different ids share one cache key.
            cacheKey = ProductDetailFetchTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName();
        }
        return cacheKey;
    }

    @Override
    public void run() {
        try {
            TimedValue<NoteListResponse> response = getRepository().fetchNoteList(id);

            AuthResult<TimedValue<NoteListResponse>> result = new AuthResult<>();
            result.setStatus(AuthStatus.AUTH_OK);
            result.setResult(response);
            getCallback().onResult(cacheKey(), result);
        } catch (AuthException ex) {
            reportAuthFailure();
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onFinished() {

    }
}
