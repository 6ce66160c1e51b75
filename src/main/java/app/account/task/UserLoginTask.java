/*
 * Asks the service to finish the express checkout for the given session cookie and order GUID, and
 * delivers the PaymentResult in an AUTH_OK result. On AuthException it calls refreshToken(true)
 * while canRetry() allows it. Otherwise it sends an AUTH_FAILURE result with no payment result.
 */
package app.account.task;

import android.content.Context;

import java.net.HttpCookie;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.PaymentResult;

/**
 * After a token check, finishes the CDS checkout of the order and delivers the charge status.
 */
public class UserLoginTask extends BaseServiceTask<AuthResult<PaymentResult>, Void> {

    private final HttpCookie sessionCookie;
    private final String orderGuid;

    public UserLoginTask(Context context, HttpCookie sessionCookie, String orderGuid) {
        super(context);
        this.sessionCookie = sessionCookie;
        this.orderGuid = orderGuid;
    }

    @Override
    protected void execute() {
        try {
            AuthResult<PaymentResult> result = new AuthResult<>();
            result.setStatus(AuthStatus.AUTH_OK);
            result.setResult(getService().finishExpressCheckout(sessionCookie, orderGuid));
            getCallback().onResult(getKey(), result);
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
        AuthResult<PaymentResult> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        getCallback().onResult(getKey(), result);
    }

    @Override
    public String getKey() {
        // The order GUID is part of the key, so checkouts for different orders get separate keys;
        // with a null GUID the key ends in "null".
        return UserLoginTask.class.getCanonicalName() + orderGuid;
    }

    @Override
    public void cancel() {
    }
}
