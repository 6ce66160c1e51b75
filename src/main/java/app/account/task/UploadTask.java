/*
 * Posts a replenishment order for a list of items and turns the service's error info into one
 * delivered result. That result is AUTH_OK carrying the successful flag, or AUTH_FAILURE with no
 * payload when the service reports status 401. This execute method never calls refreshToken.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.OrderItem;
import app.search.model.SearchErrorInfo;

import java.util.List;

public class UploadTask extends BaseServiceTask<AuthResult<Boolean>, Void> {
    private String cacheKey;
    private List<OrderItem> orders;

    public UploadTask(Context context, List<OrderItem> orders) {
        super(context);
        this.orders = orders;
    }

    @Override
    protected void execute() {
        // The returned error info must be non-null; its successful flag is the result.
        SearchErrorInfo error = getService().postReplenishmentOrder(orders);
        boolean success = error.isSuccessful();
        // A 401 delivers AUTH_FAILURE and nothing else.
        if (error.getStatusCode() == 401) {
            onRefreshFailure();
            return;
        }
        AuthResult<Boolean> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_OK);
        result.setResult(success);
        getCallback().deliver(getKey(), result);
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
            // The key holds no item data, so all uploads against the same service share it.
            cacheKey = UploadTask.class.getCanonicalName() + getService().getClass().getCanonicalName();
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
