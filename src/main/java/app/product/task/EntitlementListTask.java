package app.product.task;

import android.content.Context;

import java.util.List;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.model.Category;

/**
 * Custom agent task to fetch the category list from the API through the product store controller.
 */
public class EntitlementListTask extends BaseAgentTask<AuthResult<List<Category>>, Void> {

    private static final String TAG = EntitlementListTask.class.getSimpleName();

    private String cachedTaskKey;

    /**
     * Create an instance of the entitlement lookup task.
     *
     * @param context the current context
     */
    public EntitlementListTask(Context context) {
        super(context);
    }

    @Override
    protected void onRefreshSuccess() {
        // Fetch the entitlement list from the api now and return the result.
        try {
            // An AuthException requests another token refresh while canRetry allows it. After that
            // the task reports AUTH_FAILURE instead.
            List<Category> result = getProductStore().fetchProductCatalogFromApi();
            AuthResult<List<Category>> authResult = new AuthResult<>();
            authResult.setStatus(AuthStatus.AUTH_OK);
            authResult.setResult(result);
            getCallback().onCompletion(getKey(), authResult);
        } catch (AuthException e) {
            if (canRetry()) {
                refreshToken(true);
            } else {
                onRefreshFailure();
            }
        }
    }

    @Override
    protected void onRefreshFailure() {
        // Report an authentication failure without a result.
        AuthResult<List<Category>> result = new AuthResult<>();
        // The null result marks that no category list was fetched, so callers must check the
        // status before reading it.
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().onCompletion(getKey(), result);
    }

    @Override
    public String getKey() {
        if (cachedTaskKey == null) {
            // The key is built only from the task and controller class names, so every instance
            // sharing a controller gets the same key.
            cachedTaskKey = EntitlementListTask.class.getCanonicalName() +
                    getProductStore().getClass().getCanonicalName();
        }
        return cachedTaskKey;
    }

    @Override
    public void cancel() {
        // No need to do anything.
    }

    @Override
    public void onFinish() {
        // No need to do anything.
    }
}
