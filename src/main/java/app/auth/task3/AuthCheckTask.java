/*
 * Decides whether the session counts as authenticated and delivers that Boolean to the callback
 * under getKey(). Offline it relies only on a stored user profile. Online it fetches the
 * consultant and checks it through the auth manager, or falls back to the stored profile when
 * nothing comes back. A 401, surfaced as AuthException, leads to one more identical fetch, but
 * only when an in-memory or stored token exists. cancel() and release() do nothing.
 */
package app.auth.task3;

import android.content.Context;

import app.auth.api.AuthApiClient;
import app.auth.model.AuthException;
import app.auth.model.OAuthToken;
import app.auth.model2.UserProfile;
import app.auth.task.SessionAwareTask;
import app.base.ServiceLocator;
import app.net.util.ConnectivityUtil;

public class AuthCheckTask extends SessionAwareTask<Boolean, Void> {

    private static final String TAG = AuthCheckTask.class.getSimpleName();

    // members

    private Context context;

    private AuthApiClient api;

    private String cachedKey;


    public AuthCheckTask(Context context) {
        super();
        // Keeps only the application context, so the task does not hold a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
        this.api = ServiceLocator.get(AuthApiClient.class);

    }

    protected AuthApiClient getApi() {
        return this.api;
    }

    @Override
    public String getKey() {
        if(cachedKey == null) {
            // Built once and then reused. It combines the task and API class names, so a different
            // AuthApiClient subclass gives a different key.
            cachedKey = AuthCheckTask.class.getCanonicalName() + getApi().getClass().getCanonicalName();
        }
        return cachedKey;
    }

    @Override
    public void run() {
        // Starts true, so an offline run with a stored profile reports authenticated.
        boolean authenticated = true;
        // offline...
        // only if no user profile is stored are we not authenticated
        if (!ConnectivityUtil.isConnected(context)) {
            if (getAuthManager().getUserProfile() == null) {
                authenticated = false;
            }
        } else {
            try {
                UserProfile consultant = getApi().fetchConsultant();
                if (consultant != null) {
                    authenticated = getAuthManager().isValid(consultant);
                } else {
                    // no profile received, fall back to the stored user profile
                    consultant = getAuthManager().getUserProfile();
                    authenticated = consultant != null;
                }
            } catch (AuthException e) {
                // Set false first, so the result stays false when no token exists or the second
                // fetch also throws.
                authenticated = false;
                // retry once if a token is available
                OAuthToken token = getAuthManager().getToken();
                if (token == null) {
                    token = getAuthManager().getStoredToken();
                }
                if (token != null) {
                    try {
                        // The token is only checked for presence. The same fetchConsultant() call
                        // is repeated without passing it.
                        UserProfile consultant = getApi().fetchConsultant();
                        if (consultant != null) {
                            authenticated = getAuthManager().isValid(consultant);
                        } else {
                            // no profile received, fall back to the stored user profile
                            consultant = getAuthManager().getUserProfile();
                            authenticated = consultant != null;
                        }
                    } catch (AuthException f) {
                        // stays unauthenticated
                    }
                }
            }
        }
        // Every branch above reaches this single delivery, so each run reports exactly one result.
        getCallback().deliverResult(getKey(), authenticated);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void release() {

    }
}
