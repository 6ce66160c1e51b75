/*
 * Posts each note pending push to the server through the note store and sets its local push status
 * from the response. Success deletes or resets the note, a 400 or 404 marks it for retry, a 401
 * ends the run with AUTH_FAILURE, and any other failure leaves it as is. Otherwise the run ends
 * with AUTH_OK carrying the error info of the last post.
 */
package app.sync.task;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.search.model.SearchErrorInfo;
import app.data.note.model.Note;

import java.net.HttpURLConnection;
import java.util.List;

public class ProductPushTask extends RepositorySyncTask<AuthResult<SearchErrorInfo>, Void>{

    private static final String TAG = ProductPushTask.class.getSimpleName();

    private String cacheKey;

    private void markRetry(Note note) {
        int status;
        // Push status 2 becomes 5, and any other status becomes 4.
        if(note.getPushStatus() == 2){
            status = 5;
        } else {
            status = 4;
        }
        getRepository().updatePushStatus(note.getNoteGuid(), status);
    }

    protected void publishAuthFailure(SearchErrorInfo searchErrorInfo) {
        AuthResult<SearchErrorInfo> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_FAILURE);
        authResult.setResult(searchErrorInfo);
        getCallback().onResult(cacheKey(), authResult);
    }

    @Override
    public String cacheKey() {
        if(cacheKey == null){
            cacheKey = ProductPushTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName();
        }
        return cacheKey;
    }
    @Override
    public void run() {
        List<Note> nhList = getRepository().getNotesPendingPush();
        // With no pending notes, this info reports success.
        SearchErrorInfo errorInfo = new SearchErrorInfo();
        errorInfo.setSuccessful(true);

        for (Note note : nhList) {
            // errorInfo is overwritten for each note, so the final result reflects only the last
            // post: if note A fails with 500 and note B then succeeds, the report says successful.
            errorInfo = getRepository().postNote(note);
            // isSuccessful() true is the success path here. A note with status 3 is removed
            // locally, and any other is reset to 0.
            if (errorInfo.isSuccessful()) {
                if (note.getPushStatus() == 3) {
                    getRepository().deleteNoteFromDb(note.getNoteGuid());
                } else {
                    getRepository().updatePushStatus(note.getNoteGuid(), 0);
                }
            } else {
                String errorMsg = "post failed... code:" + errorInfo.getStatusCode();
                if (errorInfo.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || errorInfo.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Other failing codes, such as 500, fall through with no status change, and
                    // the loop moves on.
                    markRetry(note);
                } else if (errorInfo.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                    // The loop stops after this, and AUTH_OK is not sent.
                    publishAuthFailure(errorInfo);
                    return;
                }
            }
        }

        // InventorySyncTask reads isSuccessful on this result to choose SYNC_OK or SYNC_FAILED.
        AuthResult<SearchErrorInfo> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_OK);
        authResult.setResult(errorInfo);
        getCallback().onResult(cacheKey(), authResult);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onFinished() {

    }
}
