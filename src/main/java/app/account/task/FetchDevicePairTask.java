/*
 * Runs a payment step through the order controller using three cookies, then reports the
 * controller's Boolean verdict together with a message. Before each call it records the current
 * time as the payment-process timestamp in AppPreferences, using the context kept in context5. An
 * AuthException leads to refreshToken(true) while canRetry() allows it, and otherwise to
 * onRefreshFailure. Both outcomes are reported through the callback under the key from getKey.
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

public class FetchDevicePairTask  extends RefreshTokenTask<AuthResult<Boolean>, Void> {
    private static final String TAG17 = FetchDevicePairTask.class.getSimpleName();

    private OrderController service;

    private HttpCookie authCookie;
    private HttpCookie sessionCookie;
    private HttpCookie deviceCookie;
    private Context context5;
    private String cachedKey;

    /**
     * Constructor.
     *
     * @param context       The context of the task.
     * @param authCookie    The auth cookie.
     * @param sessionCookie The session cookie.
     */
    public FetchDevicePairTask(Context context,
                            HttpCookie authCookie,
                            HttpCookie sessionCookie,
                            HttpCookie deviceCookie) {
        super(context);

        context5 = context;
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
            // The timestamp is written before the controller call. It is therefore updated even
            // when the call throws, and again on every retry through refreshToken.
            AppPreferences.setCdsPaymentProcessTimestamp(context5, System.currentTimeMillis());
            // The pair's first element becomes the AuthResult's result and its second element
            // becomes the message sent with AUTH_OK.
            Pair<Boolean, String> result = service.processProPayPayment(authCookie,
                                                                        sessionCookie,
                                                                        deviceCookie);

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
        // This failure path sets the result to false, where the other tasks here set null, so a
        // caller reading the Boolean still gets a value.
        answer.setResult(false);
        this.getCallback().onResult(getKey(), answer);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // The key is built once and cached, from the class names and the auth and session
            // cookie strings. The device cookie does not change it. Both cookies must be non-null,
            // because toString is called on them.
            cachedKey = FetchDevicePairTask.class.getCanonicalName()
                        + service.getClass().getCanonicalName()
                        + authCookie.toString()
                        + sessionCookie.toString();
        }

        return cachedKey;
    }
}
