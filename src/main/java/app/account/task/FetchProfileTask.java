/*
 * Loads an AccountSummary of totals and payments from the order controller using the auth, session
 * and device cookies, and reports it inside an AuthResult. The controller and the context (kept as
 * context4) are captured in the constructor. Each attempt first stamps the payment-process time in
 * AppPreferences and then calls the controller. An AuthException leads to refreshToken(true) while
 * canRetry() allows it, and otherwise to onRefreshFailure, which reports AUTH_FAILURE with a null
 * summary.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.order.model.AccountSummary;
import app.prefs.AppPreferences;

import java.net.HttpCookie;

/**
 * Task that fetches the account summary.<br>
 * <br>
 * The access token retrieval is handled by the super class.
 */
public class FetchProfileTask extends RefreshTokenTask<AuthResult<AccountSummary>, Void> {
    private static final String TAG16 = FetchProfileTask.class.getSimpleName();

    private OrderController service;

    private HttpCookie authCookie;
    private HttpCookie sessionCookie;
    private HttpCookie deviceCookie;
    private Context context4;
    private String cachedKey;

    /**
     * Constructor.
     *
     * @param context       The context of the task.
     * @param authCookie    The auth cookie.
     * @param sessionCookie The session cookie.
     * @param deviceCookie  The deviceCookie.
     */
    public FetchProfileTask(Context context,
                            HttpCookie authCookie,
                            HttpCookie sessionCookie, HttpCookie deviceCookie) {
        super(context);
        context4 = context;
        this.authCookie = authCookie;
        this.sessionCookie = sessionCookie;
        this.deviceCookie=deviceCookie;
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

            // The timestamp is stored before fetching, so a failed or retried attempt still
            // overwrites it with the time of that attempt.
            AppPreferences.setCdsPaymentProcessTimestamp(context4, System.currentTimeMillis());
            // The summary is not checked. Whatever the controller returns, including null, is sent
            // with AUTH_OK.
            AccountSummary as = service.fetchTotalsAndPayments(authCookie,
                                                               sessionCookie,
                                                               deviceCookie);

            AuthResult<AccountSummary> answer = new AuthResult<AccountSummary>();
            answer.setStatus(AuthStatus.AUTH_OK);
            answer.setResult(as);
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
        AuthResult<AccountSummary> answer = new AuthResult<AccountSummary>();
        answer.setStatus(AuthStatus.AUTH_FAILURE);
        // A null result marks the failure case, so callers need to check the status before they
        // use the summary.
        answer.setResult(null);
        this.getCallback().onResult(getKey(), answer);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // The key is built on first call and then reused. It is made from the class names plus
            // the auth and session cookie text, so tasks that differ only in their device cookie
            // produce the same key. Both cookies must be non-null here.
            cachedKey = FetchProfileTask.class.getCanonicalName()
                        + service.getClass().getCanonicalName()
                        + authCookie.toString()
                        + sessionCookie.toString();
        }

        return cachedKey;
    }

}
