/*
 * Fetches the server's tag set and reports it through the callback as an AuthResult. Success gives
 * AUTH_OK with the tag set, and an AuthException gives AUTH_FAILURE with a null result.
 */
package app.tasks;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.db.tag.models.TagSet;

public class AuthCheckTask extends RepositoryTask<AuthResult<TagSet>, Void> {

    private static final String TAG = AuthCheckTask.class.getSimpleName();
    private String taskKey;

    @Override
    public String getTaskKey() {
        // The key is built once and cached. It combines this class's and the repository's
        // canonical names, so every instance with the same repository type shares one key.
        if (taskKey == null)
            taskKey = AuthCheckTask.class.getCanonicalName() + getRepository().getClass().getCanonicalName();
        return taskKey;
    }

    @Override
    public void run() {
        try {
            // obtain tags
            TagSet tagSet = getRepository().fetchTagListFromServer();
            AuthResult<TagSet> authResult = new AuthResult<>();
            authResult.setStatus(AuthStatus.AUTH_OK);
            authResult.setResult(tagSet);
            getCallback().onResult(getTaskKey(), authResult);
        } catch (AuthException e) {
            showAuthFailure();
        }
    }

    private void showAuthFailure() {
        AuthResult<TagSet> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_FAILURE);
        authResult.setResult(null);
        getCallback().onResult(getTaskKey(), authResult);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void release() {
    }
}
