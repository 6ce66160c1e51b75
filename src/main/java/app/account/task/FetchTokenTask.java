/*
 * Submits a token, a remember-me flag and three cookies to the order controller, and reports the
 * controller's Boolean verdict together with its message. The context (context6) is used to store
 * the payment-process time in AppPreferences before each call. An AuthException leads to
 * refreshToken(true) while canRetry() allows it. Otherwise it leads to onRefreshFailure, which
 * reports AUTH_FAILURE with a null result under the same key.
 */
package app.account.task;

import android.content.Context;
import android.util.Pair;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.prefs.AppPreferences;

import java.net.HttpCookie;

/**
 * Submits a token to the service and reports its answer.
 */
public class FetchTokenTask extends RefreshTokenTask<AuthResult<Boolean>, Void> {
    private static final String TAG19 = FetchTokenTask.class.getSimpleName();

    private OrderController service;

    private HttpCookie authCookie;
    private HttpCookie sessionCookie;
    private HttpCookie deviceCookie;
    private Context context6;
    private String token;
    private String cachedKey;
    private boolean rememberMe;

    /**
     * Constructor.
     *
     * @param context       The context of the task.
     * @param authCookie    The auth cookie.
     * @param sessionCookie The session cookie.
     */
    public FetchTokenTask(Context context,
                               HttpCookie authCookie,
                               HttpCookie sessionCookie,
                            HttpCookie deviceCookie,
                               String token, boolean rememberMe) {
        super(context);

        context6 = context;
        this.authCookie = authCookie;
        this.sessionCookie = sessionCookie;
        this.deviceCookie = deviceCookie;
        this.token=token;
        this.rememberMe = rememberMe;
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

            // The time is stored ahead of the controller call, so every attempt updates it, even
            // one that throws.
            AppPreferences.setCdsPaymentProcessTimestamp(context6, System.currentTimeMillis());
            // The token and the rememberMe flag are passed through unchanged. The returned pair
            // supplies the result from its first element and the message from its second.
            Pair<Boolean, String> result= service.receiveSwipeResponse(authCookie,
                                                                       sessionCookie,
                                                                       deviceCookie,
                                                                       token, rememberMe);

            AuthResult<Boolean> answer = new AuthResult<Boolean>();
            answer.setStatus(AuthStatus.AUTH_OK);
            answer.setResult(result.first);
            answer.setMessage(result.second);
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
        // A null result, rather than false, signals failure here, so callers must check the status
        // before they unbox it.
        answer.setResult(null);
        this.getCallback().onResult(getKey(), answer);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // The key is cached after first use. It combines the class names, the auth and session
            // cookie text and the token. rememberMe and the device cookie are left out, so two
            // tasks that differ only in those values get the same key. A null token appears as
            // "null", but the two cookies must be non-null.
            cachedKey = FetchTokenTask.class.getCanonicalName()
                        + service.getClass().getCanonicalName()
                        + authCookie.toString()
                        + sessionCookie.toString() + token;
        }

        return cachedKey;
    }

}
