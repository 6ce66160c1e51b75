/*
 * After the token refresh in RefreshTokenTask succeeds, works out whether the consultant has an
 * active subscription and delivers an AuthResult<Boolean> under a fixed key. Online it asks the
 * API but uses the stored preference when the server answers 503. Offline it uses the stored
 * preference directly. On a 401 it refreshes the token again while canRetry() allows. Otherwise it
 * reports AUTH_FAILURE with a null result.
 */
package app.auth.task3;

import android.content.Context;

import app.auth.api.AuthApiClient;
import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.net.util.ConnectivityUtil;
import app.prefs.AppPreferences;
import app.search.model.ValueHolder;

import java.net.HttpURLConnection;

public class SubscriptionCheckTask extends RefreshTokenTask<AuthResult<Boolean>,Void> {

    private AuthApiClient api;

    public SubscriptionCheckTask(Context context) {
        super(context);
        this.api = ServiceLocator.get(AuthApiClient.class);
    }

    @Override
    protected void onRefreshSuccess() {
        AuthResult<Boolean> response = new AuthResult<>();
        boolean result = true;
        if(ConnectivityUtil.isConnected(getContext())) {
            try {
                ValueHolder<Boolean> tmp = api.fetchSubscription();
                // On a 503 the last value saved by a successful fetchSubscription is used instead
                // of the false the API returns.
                if(tmp.getPosition() == HttpURLConnection.HTTP_UNAVAILABLE) { // 503
                    result = AppPreferences.isHasActiveSubscriptionStatus(getContext());
                } else {
                    // Other failures, such as a 500, give false, because fetchSubscription returns
                    // false when no flag was read.
                    result = tmp.getValue();
                }
            } catch (AuthException e) {
                if(canRetry()) {
                    // Returns without delivering a result from this call.
                    refreshToken(true);
                    return;
                } else {
                    onRefreshFailure();
                    return;
                }
            }
        } else {
            result = AppPreferences.isHasActiveSubscriptionStatus(getContext());
        }
        response.setStatus(AuthStatus.AUTH_OK);
        response.setResult(result);
        getCallback().deliverResult(getKey(), response);
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<Boolean> response = new AuthResult<>();
        response.setStatus(AuthStatus.AUTH_FAILURE);
        // A failure carries a null result, so callers must check the status before reading the
        // value.
        response.setResult(null);
        getCallback().deliverResult(getKey(), response);
    }

    @Override
    public String getKey() {
        // A fixed key, unlike AuthCheckTask, whose key also includes the API class name.
        return SubscriptionCheckTask.class.getCanonicalName();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void release() {

    }
}
