/*
 * Loads the product search result stored for an order id, together with its TimedValue timing, and
 * reports it to the callback as an AuthResult. An AuthException from the service becomes an
 * AUTH_FAILURE result with a null value instead of propagating. There is no retry, and other
 * exceptions are not caught here.
 */
package app.account.task;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.ProductSearchResult;
import app.sync.model.TimedValue;

public class LoadOrderByIdTask extends ServiceBackedTask<AuthResult<TimedValue<ProductSearchResult>>, Void> {
    private static final String TAG = LoadOrderByIdTask.class.getSimpleName();

    private long orderId;

    private String cacheKey;

    public LoadOrderByIdTask(long orderId) {
        this.orderId = orderId;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getTaskKey() {
        if (cacheKey == null) {
            // The long id is appended in decimal form, so id 42 gives both class names followed by
            // "42". The key is built once and cached.
            cacheKey = LoadOrderByIdTask.class.getCanonicalName() + getService().getClass().getCanonicalName() + orderId;
        }
        return cacheKey;
    }

    @Override
    public void run() {

        try {
            TimedValue<ProductSearchResult> result = getService().loadProductSearchResult(orderId);
            AuthResult<TimedValue<ProductSearchResult>> aResult = new AuthResult<TimedValue<ProductSearchResult>>();
            aResult.setStatus(AuthStatus.AUTH_OK);
            aResult.setResult(result);
            getCallback().onResult(getTaskKey(), aResult);
        } catch (AuthException e) {
            deliverAuthFailure();
        }

    }

    private void deliverAuthFailure(){
        AuthResult<TimedValue<ProductSearchResult>> aResult = new AuthResult<TimedValue<ProductSearchResult>>();
        aResult.setStatus(AuthStatus.AUTH_FAILURE);
        aResult.setResult(null);
        getCallback().onResult(getTaskKey(), aResult);
    }

}
