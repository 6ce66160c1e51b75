/*
 * Sends an amount together with the auth, session and device cookies to the order controller and
 * reports the controller's Boolean answer inside an AuthResult. The controller is looked up once
 * in the constructor through ServiceLocator and reused for every attempt. onRefreshSuccess makes
 * the call and reports AUTH_OK. An AuthException leads to refreshToken(true) while canRetry()
 * allows it, and otherwise to onRefreshFailure, which reports AUTH_FAILURE with a null result
 * under the same key.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;

import java.net.HttpCookie;

/**
 * Sends an amount to the service and reports its answer.
 */
public class FetchAmountTask extends RefreshTokenTask<AuthResult<Boolean>, Void> {
    private static final String TAG18 = FetchAmountTask.class.getSimpleName();

    private OrderController service;

    private HttpCookie authCookie;
    private HttpCookie sessionCookie;
    private HttpCookie deviceCookie;
    private double amount;
    private String cachedKey;

    /**
     * Constructor.
     *
     * @param context       The context of the task.
     * @param authCookie    The auth cookie.
     * @param sessionCookie The session cookie.
     */
    public FetchAmountTask(Context context,
                            double dbalance,
                            HttpCookie authCookie,
                            HttpCookie sessionCookie,
                            HttpCookie deviceCookie) {
        super(context);

        amount = dbalance;
        this.authCookie = authCookie;
        this.sessionCookie = sessionCookie;
        this.deviceCookie = deviceCookie;
        service = ServiceLocator.get(OrderController.class);
    }

    private OrderController getService() {
        return service;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected void onRefreshSuccess() {
        try {
            // If this call throws AuthException, no AUTH_OK answer is sent for this attempt, and
            // the catch block below decides between another refresh and the failure report.
            Boolean result= service.receiveCdsCardResponse(amount, authCookie,sessionCookie,deviceCookie);

            AuthResult<Boolean> answer = new AuthResult<Boolean>();
            answer.setStatus(AuthStatus.AUTH_OK);
            answer.setResult(result);
            this.getCallback().onResult(getKey(), answer);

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
        AuthResult<Boolean> answer = new AuthResult<Boolean>();
        answer.setStatus(AuthStatus.AUTH_FAILURE);
        answer.setResult(null);
        this.getCallback().onResult(getKey(), answer);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // The key is built on first use and then cached. It contains the two class names, the
            // auth and session cookie strings and the amount. The device cookie is left out, so it
            // does not affect the key. For an amount of 12.5, Double.toString appends "12.5" after
            // the cookie text. Both authCookie and sessionCookie must be non-null, because
            // toString is called on them.
            cachedKey = FetchAmountTask.class.getCanonicalName()
                        + service.getClass().getCanonicalName()
                        + authCookie.toString()
                        + sessionCookie.toString() + Double.toString(amount);
        }

        return cachedKey;
    }

}
