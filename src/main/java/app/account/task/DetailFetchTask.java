/*
 * Validates the delivery address for one item through the order controller and delivers the
 * outcome, wrapped in an auth result, to the task callback under a key built from the item id. The
 * controller is looked up once in the constructor and reused for every call. If the call throws an
 * auth exception, the task requests a forced token refresh while retries remain, and otherwise
 * delivers a failure result with no payload.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.order.model.AddressValidationResult;

public class DetailFetchTask extends RefreshTokenTask<AuthResult<AddressValidationResult>, Void> {
    private static final String TAG = DetailFetchTask.class.getSimpleName();
    private String itemId;
    private String cacheKey;
    private OrderController authService;

    public DetailFetchTask(Context context, String itemId) {
        super(context);
        this.itemId = itemId;
        authService = ServiceLocator.get(OrderController.class);
    }

    private OrderController getAuthService() {
        return this.authService;
    }

    @Override
    protected void onRefreshSuccess() {
        try {
            AddressValidationResult validationResult = getAuthService().validateDeliveryAddress(itemId);
            AuthResult<AddressValidationResult> authResult = new AuthResult<>();
            authResult.setStatus(AuthStatus.AUTH_OK);
            authResult.setResult(validationResult);
            getCallback().deliver(getKey(), authResult);
        } catch (AuthException ex) {
            // While canRetry allows it, a forced refresh is requested instead of reporting. Once
            // retries are used up, one AUTH_FAILURE result with a null payload is delivered.
            if (canRetry()) {
                refreshToken(true);
            } else {
                onRefreshFailure();
            }
        }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<AddressValidationResult> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public String getKey() {
        // Built once and then cached. For item id 42 the key is the two canonical class names
        // followed by 42, so each item gets its own key.
        if (cacheKey == null) {
            cacheKey = DetailFetchTask.class.getCanonicalName() + getAuthService().getClass().getCanonicalName() + itemId;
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
