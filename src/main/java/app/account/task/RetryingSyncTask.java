/*
 * Obtains the custom order total keys. When online it fetches them from the service and saves any
 * non-empty result to the repository. When offline, or when fetching returns nothing, it falls
 * back to the stored copy. An AUTH_OK result then reports whether any keys are available and
 * attaches a message when none are. An auth exception instead leads to a forced token refresh or
 * an AUTH_FAILURE result.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.CustomOrderKeys;
import app.net.util.ConnectivityUtil;

public class RetryingSyncTask extends BaseServiceTask<AuthResult<Boolean>, Void> {
    /**
     * Upper bound on fetch attempts per run. It is static and not final, so it is shared across
     * instances.
     */
    private static int maxRetries = 2;

    private String cacheKey;

    public RetryingSyncTask(Context context) {
        super(context);
    }

    private boolean hasResults(CustomOrderKeys keys) {
        return keys != null
                && keys.getKeys() != null
                && !keys.getKeys().isEmpty();
    }

    @Override
    protected void execute() {
        CustomOrderKeys keys = null;
        if (ConnectivityUtil.isConnected(getContext())) {
            try {
                int counter = 0;
                // Suppose the first call returns an empty key list: the loop then calls once more.
                // If that is still empty, the counter reaches 2 and the loop stops.
                while (!hasResults(keys) && counter < maxRetries) {
                    keys = getService().getCustomOrderTotalsKeys();
                    counter += 1;
                }
            } catch (AuthException ex) {
                if (canRetry()) {
                    refreshToken(true);
                } else {
                    onRefreshFailure();
                }
                // Returns so that the refresh or the failure delivery is the only outcome of this
                // run.
                return;
            }
            if (hasResults(keys)) {
                getRepository().saveCustomOrderKeys(keys);
            } else {
                keys = getRepository().getCustomOrderKeys();
            }
        } else {
            keys = getRepository().getCustomOrderKeys();
        }
        AuthResult<Boolean> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_OK);
        if (hasResults(keys)) {
            result.setResult(true);
        } else {
            result.setResult(false);
            result.setMessage("MKMC-659");
        }
        getCallback().deliver(getKey(), result);
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<Boolean> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public String getKey() {
        if (cacheKey == null) {
            cacheKey = RetryingSyncTask.class.getCanonicalName() + getService().getClass().getCanonicalName();
        }
        return cacheKey;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void cancel() {
    }
}
