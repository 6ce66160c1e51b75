/*
 * Fetches the payment settings as a ConfigResponse from the order controller, passing the auth,
 * session and device cookies, and reports them in an AuthResult. The context saved as context3 is
 * used to record the payment-process time in AppPreferences before each controller call. An
 * AuthException leads to refreshToken(true) while canRetry() allows it, and otherwise to
 * onRefreshFailure, which sends AUTH_FAILURE with a null result under the same key.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.order.model.ConfigResponse;
import app.prefs.AppPreferences;

import java.net.HttpCookie;

/**
 * Fetches the encrypted payment settings.
 */
public class FetchSessionTask extends RefreshTokenTask<AuthResult<ConfigResponse>, Void> {
    private static final String TAG15 = FetchSessionTask.class.getSimpleName();

    private OrderController service;

    private HttpCookie authCookie;
    private HttpCookie sessionCookie;
    private HttpCookie deviceCookie;
    private Context context3;
    private String cachedKey;

    /**
     * Constructor.
     *
     * @param context       The context of the task.
     * @param authCookie    The auth cookie.
     * @param sessionCookie The session cookie.
     * @param deviceCookie  The device cookie.
     */
    public FetchSessionTask(Context context,
                            HttpCookie authCookie,
                            HttpCookie sessionCookie, HttpCookie deviceCookie) {
        super(context);
        context3 = context;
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
            // Because this runs before the fetch, the stored time changes on every attempt,
            // including attempts that end in AuthException.
            AppPreferences.setCdsPaymentProcessTimestamp(context3, System.currentTimeMillis());
            // The response is passed on as it is. A null ConfigResponse would still be reported
            // with AUTH_OK status.
            ConfigResponse result = service.fetchEncryptedPaymentSettings(authCookie,
                                                            sessionCookie,
                                                            deviceCookie);

            AuthResult<ConfigResponse> answer = new AuthResult<ConfigResponse>();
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
        AuthResult<ConfigResponse> answer = new AuthResult<ConfigResponse>();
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
            // The key is cached after the first call. It is made of the class names and the auth
            // and session cookie strings, not the device cookie. Both of those cookies must be
            // non-null.
            cachedKey = FetchSessionTask.class.getCanonicalName()
                        + service.getClass().getCanonicalName()
                        + authCookie.toString()
                        + sessionCookie.toString();
        }

        return cachedKey;
    }

}
