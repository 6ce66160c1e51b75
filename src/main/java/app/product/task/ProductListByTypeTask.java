package app.product.task;

import android.content.Context;

import java.util.List;

import app.api.product.BestSellersRequest;
import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.model.Product;

/**
 * An executable task that requests a list of products of a given kind from the API and returns
 * them wrapped in an {@link AuthResult}.
 */
public class ProductListByTypeTask extends BaseAgentTask<AuthResult<List<Product>>, Void> {

    private static final String TAG = ProductListByTypeTask.class.getSimpleName();

    private String cachedKey;
    private BestSellersRequest.ProductListKind productType;

    /**
     * Create a new instance of this task to fetch a product list based on a grouping outside of their
     * UUID or SKU.
     *
     * @param context     the current context
     * @param productType the product category enum
     */
    public ProductListByTypeTask(Context context, BestSellersRequest.ProductListKind productType) {
        super(context);
        this.productType = productType;
    }

    @Override
    protected void onRefreshSuccess() {
        List<Product> productList;
        try {
            // An AuthException requests another token refresh while canRetry allows it. Otherwise
            // the task reports AUTH_FAILURE.
            productList = getProductStore().getProductListFromApi(productType);
            AuthResult<List<Product>> authResult = new AuthResult<>();
            authResult.setStatus(AuthStatus.AUTH_OK);
            authResult.setResult(productList);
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
        AuthResult<List<Product>> result = new AuthResult<>();
        // The null result signals that no list was fetched. ProductSyncTask checks the status
        // before reading it.
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().onCompletion(getKey(), result);
    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // Appending productType keeps keys for different list kinds apart, since each kind's
            // string form ends the key.
            cachedKey = ProductListByTypeTask.class.getCanonicalName() +
                    getProductStore().getClass().getCanonicalName() +
                    productType;
        }
        return cachedKey;
    }

    @Override
    public void cancel() {
        // No need to do anything right now.
    }

    @Override
    public void onFinish() {
        // No need to do anything right now.
    }
}
