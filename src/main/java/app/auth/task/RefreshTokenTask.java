/*
 * Base for tasks that refresh the access token and then continue in a subclass. run starts a
 * non-forced refresh. refreshToken schedules a TokenCheckTask on this task's executor and calls
 * onRefreshSuccess for a non-null token or onRefreshFailure for null. canRetry gives subclasses a
 * bounded retry count.
 */
package app.auth.task;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.task.AbstractAgentTask;
import app.auth.model.OAuthToken;
import app.base.ServiceLocator;
import app.session.AppSession;

import android.content.Context;

public abstract class RefreshTokenTask<ResultType, ProgressType> extends
        AbstractAgentTask<ResultType, ProgressType> {

    private static final String           TAG = RefreshTokenTask.class.getSimpleName();

    private final AppSession authManager;

    private Context                       context;

    private int                           maxRetries = 2;
    private int                           retryCount = 1;

    public RefreshTokenTask(final Context context) {
        // Only the application context is kept, so the task holds no reference to the context it
        // was given.
        this.context = context.getApplicationContext();
        this.authManager = ServiceLocator.get(AppSession.class);
    }

    protected AppSession getAuthManager() {
        return authManager;
    }

    protected Context getContext() {
        return context;
    }

    protected void refreshToken(final boolean forced) {

        String message = "refreshAccessToken() forceRefresh:" + forced;

        ExecutionBuilder builder = AgentHub.prepareFor(getExecutor(), new TokenCheckTask(this.context, authManager, forced));
        builder.onError(new SimpleCallback<OAuthToken, Void>() {

            @Override
            public void onResult(String taskKey, OAuthToken result) {
                if(result != null) {
                    onRefreshSuccess();
                } else {
                    onRefreshFailure();
                }
            }
        });

        builder.build();
    }

    protected boolean canRetry() {
        // Post-increment: with retryCount 1 and maxRetries 2, the first call compares 1 < 2 and
        // returns true. The second compares 2 < 2 and returns false, as does every later call.
        return retryCount++ < maxRetries;
    }

    protected abstract void onRefreshSuccess();

    protected abstract void onRefreshFailure();

    @Override
    public void run() {
        this.refreshToken(false);
    }
}
