/*
 * Stamps the shared payment-process timestamp in app preferences, then sets the shipping type for
 * a user through the order controller, passing the session, login and token cookies. The boolean
 * reply is delivered in an AUTH_OK result. If the call throws an auth exception, the task requests
 * a forced token refresh while retries remain, and otherwise delivers an AUTH_FAILURE result with
 * a null payload. The controller is looked up once at construction.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.order.model.Order;
import app.prefs.AppPreferences;

import java.net.HttpCookie;

public class LoginTask extends RefreshTokenTask<AuthResult<Boolean>, Void> {
    private
    Context context;
    private
    String username;
    private
    Order.ShippingType clientInfo;
    private
    HttpCookie sessionCookie;
    private
    HttpCookie loginCookie;
    private
    HttpCookie tokenCookie;
    private
    String cacheKey;
    private
    OrderController authService;

    public LoginTask(Context context, String username, Order.ShippingType clientInfo, HttpCookie sessionCookie, HttpCookie loginCookie, HttpCookie tokenCookie) {
        super(context);
        this.context = context;
        this.username = username;
        this.clientInfo = clientInfo;
        this.sessionCookie = sessionCookie;
        this.loginCookie = loginCookie;
        this.tokenCookie = tokenCookie;
        authService = ServiceLocator.get(OrderController.class);
    }

    private OrderController getAuthService() {
        return this.authService;
    }

    @Override
    protected void onRefreshSuccess() {
        try {
            // Written before the call, so the 30-second wait in ProfileFetchTask is measured from
            // the start of this request.
            AppPreferences.setCdsPaymentProcessTimestamp(context, System.currentTimeMillis());
            Boolean result = getAuthService().setCdsShippingType(username, clientInfo, sessionCookie, loginCookie, tokenCookie);
            AuthResult<Boolean> authResult = new AuthResult<>();
            authResult.setStatus(AuthStatus.AUTH_OK);
            authResult.setResult(result);
            getCallback().deliver(getKey(), authResult);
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
        AuthResult<Boolean> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public String getKey() {
        // Cached on first use. clientInfo, sessionCookie and loginCookie must be non-null here,
        // since toString is called on each. The token cookie is not part of the key.
        if (cacheKey == null) {
            cacheKey = LoginTask.class.getCanonicalName() + getAuthService().getClass().getCanonicalName() + username +
                    clientInfo.toString() + sessionCookie.toString() + loginCookie.toString();
        }
        return cacheKey;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onComplete() {
    }
}
