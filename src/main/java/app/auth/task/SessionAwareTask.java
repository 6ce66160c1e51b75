/*
 * Base for tasks run through AuthenticatedTask, which injects the session via the package-private
 * setter. requiresAuth defaults to true, so a subclass overrides it to skip the token check.
 */
package app.auth.task;

import agent.task.AbstractAgentTask;
import app.session.AppSession;

public abstract class SessionAwareTask<ResultType, ProgressType> extends AbstractAgentTask<ResultType, ProgressType> {

    private AppSession     authManager;

    protected AppSession getAuthManager() {
        return authManager;
    }

    void setAuthManager(final AppSession authManager) {
        this.authManager = authManager;
    }

    public boolean requiresAuth() {
        return true;
    }
}
