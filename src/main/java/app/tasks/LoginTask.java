/*
 * Drives login after a token refresh. It runs AuthCheckTask and stores a changed tag set locally;
 * otherwise it runs PendingSyncTask to push unsynced tags. The outcome is reported as an
 * AuthResult<Boolean>. AUTH_OK with true means the tags were replaced or the pending sync
 * succeeded. AUTH_OK with false means there was no connection or the sync failed. AUTH_FAILURE
 * with false means the refresh could not be retried.
 */
package app.tasks;

import android.content.Context;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.db.tag.models.TagSet;
import app.net.util.ConnectivityUtil;
import app.tag.store.ChatDao;

public class LoginTask extends RefreshTokenTask<AuthResult<Boolean>, Void> {

    private static final String TAG = LoginTask.class.getSimpleName();
    private String taskKey;
    private ChatDao repository;
    /**
     * Receives the AuthCheckTask result and chooses between storing new tags, syncing pending
     * ones, or refreshing the token again.
     */
    private Callback<AuthResult<TagSet>, Void> resultListener = new SimpleCallback<AuthResult<TagSet>, Void>() {
        @Override
        public void onResult(String taskId, AuthResult<TagSet> result) {
            if (result.getStatus() == AuthStatus.AUTH_OK) {
                TagSet tagSet = result.getResult();
                TagSet savedTagSet = getRepository().getTagLastSyncData();
                // A null tag set, or one equal to the saved sync data, skips the replace and falls
                // through to pushing local changes. For example, an unchanged server set leads to
                // the PendingSyncTask branch.
                if(tagSet != null && !tagSet.equals(savedTagSet)) {
                    getRepository().replaceAllTags(tagSet.getTags());
                    getRepository().saveTagLastSyncData(tagSet);
                    postTrue();
                }else {
                    if(ConnectivityUtil.isConnected(getContext())) {
                        // Here this is the anonymous callback, not the LoginTask, so the sync task
                        // is tagged with the listener.
                        ExecutionBuilder<Boolean, Void> syncTask = AgentHub.prepareWithTag(this, new PendingSyncTask());
                        syncTask.onSuccess(new SimpleCallback<Boolean, Void>() {
                            @Override
                            public void onResult(String taskId, Boolean result) {
                                if(result)
                                    postTrue();
                                else
                                    postFalse();
                            }
                        });
                        syncTask.setCacheable(true);
                        syncTask.build();
                    }else
                        postFalse();
                }
            } else {
                // An AUTH_FAILURE from the check triggers another token refresh while canRetry
                // allows it; otherwise the failure is reported.
                if (canRetry()) {
                    refreshToken(true);
                } else
                    onRefreshFailure();
            }
        }
    };

    public LoginTask(Context context) {
        super(context);
        repository = ServiceLocator.get(ChatDao.class);
    }

    private void postFalse() {
        AuthResult<Boolean> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_OK);
        authResult.setResult(false);
        getCallback().onResult(getTaskKey(), authResult);
    }

    private void postTrue() {
        AuthResult<Boolean> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_OK);
        authResult.setResult(true);
        getCallback().onResult(getTaskKey(), authResult);
    }

    protected ChatDao getRepository() {
        return repository;
    }

    @Override
    protected void onRefreshSuccess() {
        // Without a connection no check runs, and the caller gets AUTH_OK with false.
        if (ConnectivityUtil.isConnected(getContext())) {
            ExecutionBuilder<AuthResult<TagSet>, Void> loadTask = AgentHub.prepareWithTag(this, new AuthCheckTask());
            loadTask.onSuccess(resultListener);
            loadTask.setCacheable(true);
            loadTask.build();
        }else
            postFalse();
    }

    @Override
    protected void onRefreshFailure() {
        // Unlike postFalse, this result carries AUTH_FAILURE, so the caller can tell an auth
        // failure from a failed sync.
        AuthResult<Boolean> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_FAILURE);
        authResult.setResult(false);
        getCallback().onResult(getTaskKey(), authResult);
    }

    @Override
    public String getTaskKey() {
        // The key is constant, so all LoginTask instances share it.
        if (taskKey == null)
            taskKey = LoginTask.class.getCanonicalName();
        return taskKey;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void release() {
    }
}
