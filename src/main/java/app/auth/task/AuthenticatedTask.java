/*
 * Gates a wrapped SessionAwareTask behind a token check and reports its outcome as an AuthResult.
 * run asks the wrapped task whether it needs authentication. If it does, run schedules a
 * TokenCheckTask on the same executor and maps a non-null token to AUTH_OK and a null one to
 * AUTH_FAILURE. handleAuthStatus then either schedules the wrapped task, whose results the inner
 * callback wraps, or reports the failing status alone. Cancel, completion, expiry, start time and
 * timeout are forwarded to the wrapped task.
 */
package app.auth.task;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.task.AbstractAgentTask;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.model.OAuthToken;
import app.session.AppSession;

import android.content.Context;

public class AuthenticatedTask<ResultType, ProgressType>
        extends AbstractAgentTask<AuthResult<ResultType>, ProgressType> {

    private static final String TAG = AuthenticatedTask.class.getSimpleName();

    private final Context        context;

    private final AppSession     authManager;

    private final SessionAwareTask<ResultType, ProgressType>  task;

    public AuthenticatedTask(final Context context,
                             final AppSession authManager,
                             final SessionAwareTask<ResultType, ProgressType> task) {
        this.context = context;
        this.authManager = authManager;
        this.task = task;
        // The wrapped task gets the same session here, so its getAuthManager is set before the
        // task can run.
        this.task.setAuthManager(authManager);
    }

    /**
     * Receives the wrapped task's results. A value that is already an AuthResult is passed on as
     * is, and anything else is wrapped with status AUTH_OK; both go out under this task's key.
     */
    private Callback<ResultType, ProgressType>  callback = new Callback<ResultType, ProgressType>() {

        @Override
        public void onResult(String taskKey, ResultType result) {
            if(result instanceof AuthResult) {
                AuthResult<ResultType> authResult = (AuthResult<ResultType>) result;
                getCallback().onResult(getKey(), authResult);
            } else {
                AuthResult<ResultType> authResult = new AuthResult<>();
                authResult.setStatus(AuthStatus.AUTH_OK);
                authResult.setResult(result);
                getCallback().onResult(getKey(), authResult);
            }
        }
    };

    private void handleAuthStatus(AuthStatus authStatus) {

        if(authStatus.equals(AuthStatus.AUTH_OK)) {
            ExecutionBuilder builder = AgentHub.prepareFor(getExecutor(), task);
            builder.onError(callback);
            builder.build();
        } else {
            String message = authStatus.toString();
            // On failure the AuthResult carries only the status, with no result set.
            AuthResult<ResultType> result = new AuthResult<>();
            result.setStatus(authStatus);
            getCallback().onResult(getKey(), result);
        }
    }

    @Override
    public void cancel() {
        task.cancel();
    }

    @Override
    public void onComplete() {
        task.onComplete();
    }

    @Override
    public long getExpiry() {
        return task.getExpiry();
    }

    @Override
    public long getStartTime() {
        return task.getStartTime();
    }

    @Override
    public String getKey() {
        // Prefixing the wrapped task's key keeps this wrapper's key distinct from the key of the
        // task it schedules.
        return AuthenticatedTask.class.getCanonicalName() + task.getKey();
    }

    @Override
    public long getTimeout() {
        return task.getTimeout();
    }

    @Override
    public void run() {
        if(task.requiresAuth()) {
            ExecutionBuilder builder = AgentHub.prepareFor(getExecutor(), new TokenCheckTask(this.context, authManager, false));
            builder.onError(new SimpleCallback<OAuthToken, Void>() {

                @Override
                public void onResult(String taskKey, OAuthToken result) {
                    handleAuthStatus(result != null ? AuthStatus.AUTH_OK : AuthStatus.AUTH_FAILURE);
                }
            });
            builder.build();
        } else {
            handleAuthStatus(AuthStatus.AUTH_OK);
        }
    }
}
