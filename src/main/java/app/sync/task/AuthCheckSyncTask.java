/*
 * After a token refresh, checks notes whose earlier push failed against the server and reports the
 * outcome as an AuthResult<Boolean> under one class-wide cache key. For each note the server copy
 * is fetched. A found copy is saved locally with push status 0, a 404 deletes the local note, a
 * 401 ends the check as an auth failure, and other statuses leave the note untouched. When
 * offline, nothing is checked and AUTH_OK with false is sent.
 */
package app.sync.task;

import android.content.Context;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.net.util.ConnectivityUtil;
import app.search.model.ValueHolder;
import app.data.note.model.Note;

import java.net.HttpURLConnection;
import java.util.List;

public class AuthCheckSyncTask extends AuthenticatedSyncTask<AuthResult<Boolean>, Void> {

    private String key;

    public AuthCheckSyncTask(Context context) {
        super(context);
    }

    private void publishFalseResult() {
        AuthResult<Boolean> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_OK);
        authResult.setResult(false);
        getCallback().onResult(cacheKey(), authResult);
    }

    private void publishTrueResult() {
        AuthResult<Boolean> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_OK);
        authResult.setResult(true);
        getCallback().onResult(cacheKey(), authResult);
    }

    @Override
    protected void onRefreshSuccess() {
        //check network

        if(ConnectivityUtil.isConnected(getContext())) {
            List<Note> notesFailedPush = getRepository().getNotesFailedPush();
            ValueHolder<Note> resultHolder;

            for (Note note : notesFailedPush) {
                resultHolder = getRepository().fetchNoteDetails(note.getNoteGuid());
                if (resultHolder.getValue() != null) {
                    resultHolder.getValue().setPushStatus(0);
                    getRepository().hasNote(resultHolder.getValue());
                } else {
                    // When no note comes back, getPosition holds the HTTP status of the fetch,
                    // which is compared here against HttpURLConnection codes.
                    if (resultHolder.getPosition() == HttpURLConnection.HTTP_NOT_FOUND) {
                        getRepository().deleteNoteFromDb(note.getNoteGuid());
                    } else if (resultHolder.getPosition() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // The check stops here, so the callback gets AUTH_FAILURE and no
                        // AUTH_OK true afterwards.
                        onRefreshFailure();
                        return;
                    }
                }
            }

            // Also reached with an empty failed-push list, so being online with nothing to fix
            // reports true.
            publishTrueResult();
        } else {
            publishFalseResult();
        }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<Boolean> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_FAILURE);
        authResult.setResult(false);
        getCallback().onResult(cacheKey(), authResult);
    }

    @Override
    public String cacheKey() {
        if(key == null){
            // The canonical class name is the same for every instance, so all checks share one
            // key.
            key = AuthCheckSyncTask.class.getCanonicalName();
        }
        return key;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onFinished() {

    }
}
