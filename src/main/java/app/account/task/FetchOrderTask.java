/*
 * Fetches one order by id when the base task reaches its refresh-success hook, and reports it to
 * the callback wrapped in an AuthResult. A holder position of 401 and the base task's refresh
 * failure both end in the same AUTH_FAILURE result with a null value, so callers only need to
 * check the status.
 */
package app.account.task;

import android.content.Context;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.Order;
import app.search.model.ValueHolder;

public class FetchOrderTask extends BaseServiceTask<AuthResult<Order>, Void> {

    private static final String TAG = FetchOrderTask.class.getSimpleName();

    private String orderId;

    private String cacheKey;

    public FetchOrderTask(Context context, String orderId) {
        super(context);

        this.orderId = orderId;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onRefreshSuccess() {
        ValueHolder<Order> result = getService().fetchOrder(orderId);
        if (result.getPosition() == 401) {
            onRefreshFailure();
            return;
        }
        AuthResult<Order> aResult = new AuthResult<Order>();
        aResult.setStatus(AuthStatus.AUTH_OK);
        aResult.setResult(result.getValue());
        getCallback().onResult(getTaskKey(), aResult);
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<Order> aResult = new AuthResult<Order>();
        aResult.setStatus(AuthStatus.AUTH_FAILURE);
        aResult.setResult(null);
        getCallback().onResult(getTaskKey(), aResult);
    }

    @Override
    public String getTaskKey() {
        if (cacheKey == null) {
            // Built on first use and then reused: the two canonical class names followed by the
            // order id. A service must be attached by the first call, since its class name is part
            // of the key.
            cacheKey = FetchOrderTask.class.getCanonicalName()+getService().getClass().getCanonicalName() + orderId;
        }
        return cacheKey;
    }
}
