/*
 * Resolves an access token for the session and reports it, or null on failure. A logged-out
 * session fails at once. When offline, or when no refresh is forced and the token is not expired,
 * the stored access token is returned. Otherwise getApiToken is asked for a token, and null from
 * it becomes a failure. cancel and onComplete do nothing.
 */
package app.auth.task;

import agent.task.AbstractAgentTask;
import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.util.ConnectivityUtil;

import android.content.Context;

public class TokenCheckTask extends AbstractAgentTask<OAuthToken, Void> {
    @SuppressWarnings("unused")
    private static final String   TAG                 = TokenCheckTask.class.getSimpleName();

    private final Context         context;

    private final AppSession      authManager;

    /**
     * When true, the expiry check is bypassed and getApiToken is called whenever the device is
     * connected.
     */
    private final boolean         forceRefresh;

    public TokenCheckTask(Context context, AppSession authManager, boolean forceRefresh) {
        this.context = context;
        this.authManager = authManager;
        this.forceRefresh = forceRefresh;
    }

    private void notifyFailure() {
        getCallback().onResult(getKey(), null);
    }

    private void notifyResult(final OAuthToken token) {
        getCallback().onResult(getKey(), token);
    }

    @Override
    public void run() {

        if (!authManager.isLoggedIn()) {
            notifyFailure();
        } else {
            OAuthToken token = authManager.getAccessToken();
            // Without a connection the stored token is handed back as is
            if (!ConnectivityUtil.isConnected(context)) {
                notifyResult(token);
            } else if (!forceRefresh && !authManager.isTokenExpired()) {
                notifyResult(token);
            } else {
                // Reached only when connected and either forced or expired.
                token = authManager.getApiToken();
                if(token != null) {
                    notifyResult(token);
                } else {
                    notifyFailure();
                }
            }
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public String getKey() {
        // All TokenCheckTask instances will share this key
        return TokenCheckTask.class.getCanonicalName();
    }
}
