/*
 * Sends an item id and item type to the order controller's credit card payment call and delivers
 * the returned product selection in an auth result. The controller is resolved once at
 * construction. If the call throws an auth exception, the task requests a forced token refresh
 * while retries remain, and otherwise reports a failure with a null payload.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.order.model.ProductSelection;

public class ItemFetchTask extends RefreshTokenTask<AuthResult<ProductSelection>, Void> {
    private static final String TAG = ItemFetchTask.class.getSimpleName();
    private String itemId;
    private String itemType;
    private String cacheKey;
    private OrderController authService;

    public ItemFetchTask(Context context, String itemId, String itemType) {
        super(context);
        this.itemId = itemId;
        this.itemType = itemType;
        authService = ServiceLocator.get(OrderController.class);
    }

    private OrderController getAuthService() {
        return this.authService;
    }

    @Override
    protected void onRefreshSuccess() {
        try {
            ProductSelection selection = getAuthService().processCreditCardPayment(itemId, itemType);
            AuthResult<ProductSelection> authResult = new AuthResult<>();
            authResult.setStatus(AuthStatus.AUTH_OK);
            authResult.setResult(selection);
            getCallback().deliver(getKey(), authResult);
        } catch (AuthException ex) {
            // A retry re-requests the token rather than delivering. Only when retries are
            // exhausted does onRefreshFailure deliver AUTH_FAILURE.
            if (canRetry()) {
                refreshToken(true);
            } else {
                onRefreshFailure();
            }
        }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<ProductSelection> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public String getKey() {
        if (cacheKey == null) {
            // Cached after the first call. The id and type are appended with no separator, so id 7
            // with type A gives a key ending in 7A.
            cacheKey = ItemFetchTask.class.getCanonicalName() + getAuthService().getClass().getCanonicalName() + itemId + itemType;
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
