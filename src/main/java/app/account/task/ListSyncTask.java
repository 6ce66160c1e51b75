/*
 * Downloads promotions when the device is online and stores them as the active set, then delivers
 * an AUTH_OK result whose boolean says whether the online path was taken. When offline it delivers
 * false without touching storage. An auth exception from the fetch or the save triggers a forced
 * token refresh while retries remain, and otherwise an AUTH_FAILURE result carrying false.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.Promotion;
import app.net.util.ConnectivityUtil;

import java.util.List;

public class ListSyncTask extends BaseServiceTask<AuthResult<Boolean>, Void> {
    private static final String TAG = ListSyncTask.class.getSimpleName();
    private String cacheKey;

    public ListSyncTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        try {
            if (ConnectivityUtil.isConnected(getContext())) {
                List<Promotion> items = getService().fetchPromotions();
                // A null list skips the save, but the result is still true because only
                // connectivity decides it.
                if (items != null) {
                    getService().saveActivePromotions(items);
                }
                AuthResult<Boolean> promotions = new AuthResult<>();
                promotions.setStatus(AuthStatus.AUTH_OK);
                promotions.setResult(true);
                getCallback().deliver(getKey(), promotions);
            } else {
                AuthResult<Boolean> promotions = new AuthResult<>();
                promotions.setStatus(AuthStatus.AUTH_OK);
                promotions.setResult(false);
                getCallback().deliver(getKey(), promotions);
            }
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
        // The failure payload is false rather than null, so this task never delivers a null
        // Boolean.
        result.setResult(false);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public void onComplete() {
    }

    @Override
    public String getKey() {
        if (cacheKey == null) {
            cacheKey = ListSyncTask.class.getCanonicalName() + getService().getClass().getCanonicalName();
        }
        return cacheKey;
    }

    @Override
    public void cancel() {
    }
}
