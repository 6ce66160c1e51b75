/*
 * Deletes one payment through the service and delivers the service's boolean in an AUTH_OK result,
 * under a key tied to the payment guid. If the call throws an auth exception, the task requests a
 * forced token refresh while retries remain, and otherwise delivers one AUTH_FAILURE result with a
 * null payload.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.Payment;

public class StatusCheckTask extends BaseServiceTask<AuthResult<Boolean>, Void> {
    private static final String TAG = StatusCheckTask.class.getSimpleName();
    private Payment request;
    private String cacheKey;

    public StatusCheckTask(Context context, Payment request) {
        super(context);
        this.request = request;
    }

    @Override
    protected void execute() {
        try {
            // Nothing is delivered before this call returns, so if it throws, only the catch below
            // reports.
            boolean result = getService().deletePayment(request);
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
        if (cacheKey == null) {
            // Cached on first use. The payment guid keeps deletes for different payments apart.
            cacheKey = StatusCheckTask.class.getCanonicalName() + getService().getClass().getCanonicalName() + request.getPaymentGuid();
        }
        return cacheKey;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void cancel() {
    }
}
