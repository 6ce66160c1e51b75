/*
 * Asks the service whether the order may be paid, passing the three cookies given at construction,
 * and delivers the Boolean answer in an AUTH_OK result. An AuthException leads to
 * refreshToken(true) while canRetry() allows it. Otherwise onRefreshFailure() sends an
 * AUTH_FAILURE result whose value is left unset.
 */
package app.account.task;

import android.content.Context;

import java.net.HttpCookie;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;

/**
 * After a token check, asks the bonus page whether the order may be paid.
 */
public class CookieLoginTask extends BaseServiceTask<AuthResult<Boolean>, Void> {

    /**
     * These are stored at construction and passed unchanged to checkBonusEligibility each time
     * execute() runs.
     */
    private final HttpCookie cookie;
    private final HttpCookie cdsStateCookie;
    private final HttpCookie hcktCookie;

    public CookieLoginTask(Context context, HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie) {
        super(context);
        this.cookie = cookie;
        this.cdsStateCookie = cdsStateCookie;
        this.hcktCookie = hcktCookie;
    }

    @Override
    protected void execute() {
        try {
            AuthResult<Boolean> result = new AuthResult<>();
            result.setStatus(AuthStatus.AUTH_OK);
            result.setResult(getService().checkBonusEligibility(cookie, cdsStateCookie, hcktCookie));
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
        AuthResult<Boolean> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        getCallback().onResult(getKey(), result);
    }

    @Override
    public String getKey() {
        // The key is only the class name, so two instances holding different cookies share a key.
        return CookieLoginTask.class.getCanonicalName();
    }

    @Override
    public void cancel() {
    }
}
