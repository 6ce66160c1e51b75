/*
 * Reports whether the given session currently yields an API token, sending true for non-null and
 * false otherwise; cancel sends null instead.
 */
package app.auth.task;

import agent.task.AbstractAgentTask;
import app.auth.model.OAuthToken;
import app.auth.request.RefreshTokenRequest;
import app.session.AppSession;

public class HasAccountTask extends AbstractAgentTask<Boolean, Void> {

    private final AppSession            authManager;

    public HasAccountTask(AppSession authManager) {
        super();
        this.authManager = authManager;
    }

    @Override
    public void run() {
        OAuthToken accessToken = authManager.getApiToken();
        Boolean accountExists = accessToken != null;
        getCallback().onResult(getKey(), accountExists);
    }

    @Override
    public void cancel() {
        getCallback().onResult(getKey(), null);
    }

    @Override
    public String getKey() {
        // The key is RefreshTokenRequest's canonical name, not this class's.
        return RefreshTokenRequest.class.getCanonicalName();
    }

    @Override
    public void onComplete() {
    }
}
