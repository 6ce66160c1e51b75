/*
 * After a successful token refresh, chains two sub-tasks and reports one AuthResult<Session> to
 * its callback. onRefreshSuccess runs TermsCheckTask; on AUTH_OK it creates a new Session. When
 * terms are pending, it marks the session logged in and runs AssetsTask through fetchConsultant
 * before delivering; otherwise it marks it logged out and delivers at once. A failed terms check
 * goes straight to onRefreshFailure, which delivers AUTH_FAILURE with a null result; a failed
 * asset load first refreshes again while canRetry allows.
 */
package app.auth.task2;

import android.content.Context;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

import app.assets.model.AssetCatalog;
import app.assets.task.AssetsTask;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.session2.Session;

/**
 * Runs the terms check, loads the consultant assets when needed and delivers the session.
 *
 */
public class ConsultantAuthTask
        extends AuthTask<AuthResult<Session>, Void> {

    /**
     * Created fresh on each successful terms check; read afterwards by the asset callback and by
     * deliverSuccess.
     */
    private Session consultant;

    public ConsultantAuthTask(Context context) {
        super(context);
    }

    /*
        Fetch consultant assets
     */
    private void fetchConsultant() {
        ExecutionBuilder eb = AgentHub.prepareWithTag(this, new AssetsTask(getContext()));
        eb.onSuccess(new SimpleCallback<AuthResult<AssetCatalog>, Void>() {
            @Override
            public void onResult(String taskKey, AuthResult<AssetCatalog> result) {
                if (result.getStatus() == AuthStatus.AUTH_OK){
                    AssetCatalog catalog = result.getResult();
                    if (catalog != null) {
                        // The session token becomes the primary asset's key; a null catalog
                        // delivers the session without a token.
                        consultant.setToken(catalog.getPrimary().getKey());
                    }
                    //else Nothing to parse
                    deliverSuccess();
                } else if (canRetry()) {
                    refreshToken(true);
                } else {
                    onRefreshFailure();
                }
            }
        });
        eb.setCacheable(true);
        eb.build();
    }

    private void deliverSuccess() {
        AuthResult<Session> newAuthResult = new AuthResult<>();
        newAuthResult.setStatus(AuthStatus.AUTH_OK);
        newAuthResult.setResult(consultant);
        // Relies on consultant being set; every path here first passes through the terms callback,
        // which assigns it.
        getCallback().onResult(getTaskKey(), newAuthResult);
    }

    @Override
    protected void onRefreshSuccess() {
        ExecutionBuilder eb = AgentHub.prepareWithTag(this, new TermsCheckTask(getContext()));
        eb.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
            @Override
            public void onResult(String taskKey, AuthResult<Boolean> result) {
                if (result.getStatus() == AuthStatus.AUTH_OK) {
                    consultant = new Session();
                    // Unboxes the Boolean; TermsCheckTask sets it on every AUTH_OK result, so it
                    // is not null here.
                    if (result.getResult()) {
                        //terms pending: load the consultant assets (terms page url) before delivering
                        consultant.setLoggedIn(true);
                        fetchConsultant();
                    } else {
                        consultant.setLoggedIn(false);
                        deliverSuccess();
                    }
                } else {
                    onRefreshFailure();
                }
            }
        });
        eb.setCacheable(true);
        eb.build();
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<Session> finalResult = new AuthResult<>();
        finalResult.setStatus(AuthStatus.AUTH_FAILURE);
        finalResult.setResult(null);
        // Uses the same callback as success, so receivers must tell the two apart by status.
        getCallback().onResult(getTaskKey(), finalResult);
    }

    @Override
    public String getTaskKey() {
        return ConsultantAuthTask.class.getCanonicalName();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onFinish() {

    }
}
