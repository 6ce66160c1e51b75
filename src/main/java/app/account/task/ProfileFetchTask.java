/*
 * Starts an express checkout for a user and session cookie through the order controller. First it
 * waits until at least 30 seconds have passed since the payment timestamp in preferences, which
 * LoginTask and TokenFetchTask also write. The reply is delivered in an AUTH_OK result. An auth
 * exception triggers a forced token refresh while retries remain. Otherwise, that exception or an
 * interrupt during the wait ends in an AUTH_FAILURE result with a null payload.
 */
package app.account.task;

import android.content.Context;
import android.util.Log;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.order.model.PaymentResponse;
import app.prefs.AppPreferences;

import java.net.HttpCookie;

public class ProfileFetchTask extends RefreshTokenTask<AuthResult<PaymentResponse>, Void> {
    private static final String TAG = ProfileFetchTask.class.getSimpleName();
    private Context context;
    private String userId;
    private HttpCookie sessionCookie;
    private String cacheKey;
    private OrderController authService;

    public ProfileFetchTask(Context context, HttpCookie sessionCookie, String userId) {
        super(context);
        this.context = context;
        this.sessionCookie = sessionCookie;
        this.userId = userId;
        authService = ServiceLocator.get(OrderController.class);
    }

    private OrderController getAuthService() {
        return this.authService;
    }

    @Override
    protected void onRefreshSuccess() {
        try {
            // Keep at least 30 seconds between payment calls
            long lastPaymentTime = AppPreferences.getCdsPaymentProcessTimestamp(context);
            // If the last stamp was 12 seconds ago, delta is 12000 and the thread sleeps 18000 ms.
            // A delta of 30000 or more skips the wait.
            long delta  =  System.currentTimeMillis() - lastPaymentTime;
            if (delta < 30000) {
                Thread.sleep(30000 - delta);
            }
            // Stamped after the wait and before the call, so the next payment call measures from
            // this point.
            AppPreferences.setCdsPaymentProcessTimestamp(context, System.currentTimeMillis());
            PaymentResponse result = getAuthService().startExpressCheckout(sessionCookie, userId);
            AuthResult<PaymentResponse> authResult = new AuthResult<>();
            authResult.setStatus(AuthStatus.AUTH_OK);
            authResult.setResult(result);
            getCallback().deliver(getKey(), authResult);
        } catch (AuthException ex) {
            if (canRetry()) {
                refreshToken(true);
            } else {
                onRefreshFailure();
            }
        } catch (InterruptedException exception) {
            Log.e(TAG, exception.toString());
            // Restores the interrupt flag that was cleared when the exception was caught, so
            // callers up the stack can still see it, then reports failure.
            Thread.currentThread().interrupt();
            onRefreshFailure();
        }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<PaymentResponse> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public String getKey() {
        if (cacheKey == null) {
            // The key holds no user or cookie data, so all instances with the same controller
            // share one key.
            cacheKey = ProfileFetchTask.class.getCanonicalName() + getAuthService().getClass().getCanonicalName();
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
