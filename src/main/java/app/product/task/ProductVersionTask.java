package app.product.task;

import android.content.Context;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;

/**
 * A task for fetching the product catalog version from the server.
 */
public class ProductVersionTask extends BaseAgentTask<AuthResult<String>, Void> {

    @SuppressWarnings("all")
    private static final String TAG = ProductVersionTask.class.getSimpleName();

    private String cachedTaskKey;

    /**
     * The agent responsible for fetching the product catalog version from the server.
     */
    public ProductVersionTask(Context context) {
        super(context);
    }

    @Override
    protected void onRefreshSuccess() {
        String freshVersion;
        try {
            // Fetch the version of the current product catalog from the server.
            freshVersion = getProductStore().fetchProductCatalogVersionFromApi();
            AuthResult<String> result = new AuthResult<>();
            result.setStatus(AuthStatus.AUTH_OK);
            result.setResult(freshVersion);
            getCallback().onCompletion(getKey(), result);
        } catch (AuthException e) {
            // Retry with a refreshed token if allowed, otherwise fail.
            if (canRetry()) {
                // Retries last only while canRetry allows them. Once it returns false,
                // AUTH_FAILURE is reported.
                refreshToken(true);
            } else {
                onRefreshFailure();
            }
        }
    }

    @Override
    protected void onRefreshFailure() {
        // Failed to refresh the token.
        AuthResult<String> result = new AuthResult<>();
        // A null result with AUTH_FAILURE tells callers that no version is available.
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().onCompletion(getKey(), result);
    }

    @Override
    public void cancel() {
        // No need to do anything right now.
    }

    /**
     * Return the unique key for this task which is namespaced by the name of the controller currently in charge of
     * talking to the API and interacting with the data store.
     *
     * @return the unique key for this task
     */
    @Override
    public String getKey() {
        if (cachedTaskKey == null) {
            // No per-instance data goes into the key, so all instances sharing a controller class
            // share one key.
            cachedTaskKey = ProductVersionTask.class.getCanonicalName() + getProductStore().getClass().getCanonicalName();
        }
        return cachedTaskKey;
    }

    @Override
    public void onFinish() {
        // No need to do anything right now.
    }
}
