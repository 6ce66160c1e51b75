/*
 * After a token refresh, asks AuthChecker whether the consultant post succeeds and reports the
 * boolean in an AUTH_OK result. A 401 inside the check triggers another refresh while canRetry
 * allows; once retries run out, the callback gets AUTH_FAILURE with a null result.
 */
package app.auth.task2;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;

public class ConsultantCheckTask
        extends AuthTask<AuthResult<Boolean>, Void> {

    public ConsultantCheckTask(Context context) {
        super(context);
    }

    @Override
    protected void onRefreshSuccess() {
        try {
            AuthResult<Boolean> finalResult = new AuthResult<>();
            // Makes the HTTP call synchronously on the thread running onRefreshSuccess; false
            // covers logged-out sessions, non-401 failures and IO errors alike.
            boolean isValid = getChecker().isConsultantValid();
            finalResult.setResult(isValid);
            finalResult.setStatus(AuthStatus.AUTH_OK);
            getCallback().onResult(getTaskKey(), finalResult);
        } catch (AuthException e) {
            if (canRetry()) {
                refreshToken(true);
            } else {
                onRefreshFailure();
            }
       }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<Boolean> finalResult = new AuthResult<>();
        finalResult.setStatus(AuthStatus.AUTH_FAILURE);
        finalResult.setResult(null);
        getCallback().onResult(getTaskKey(), finalResult);
    }

    @Override
    public String getTaskKey() {
        return ConsultantCheckTask.class.getCanonicalName();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onFinish() {

    }
}
