/*
 * Fetches the checkout session cookie from the service and delivers it in an AUTH_OK result keyed
 * by the class name. When the service throws AuthException, the task calls refreshToken(true)
 * while canRetry() allows it. Otherwise onRefreshFailure() reports an AUTH_FAILURE result that
 * carries no cookie.
 */
package app.account.task;

import android.content.Context;

import java.net.HttpCookie;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;

/**
 * After a token check, signs in to the checkout pages and delivers their session cookie.
 */
public class CookieFetchTask extends BaseServiceTask<AuthResult<HttpCookie>, Void> {

    public CookieFetchTask(Context context) {
        super(context);
    }

    @Override
    protected void execute() {
        try {
            AuthResult<HttpCookie> result = new AuthResult<>();
            result.setStatus(AuthStatus.AUTH_OK);
            result.setResult(getService().fetchSessionCookie());
            getCallback().onResult(getKey(), result);
        } catch (AuthException ex) {
            if (canRetry()) {
                refreshToken(true);
            } else {
                onRefreshFailure();
            }
        }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<HttpCookie> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        getCallback().onResult(getKey(), result);
    }

    @Override
    public String getKey() {
        // The key has no per-call part, so every instance of this task shares one key.
        return CookieFetchTask.class.getCanonicalName();
    }

    @Override
    public void cancel() {
    }
}
