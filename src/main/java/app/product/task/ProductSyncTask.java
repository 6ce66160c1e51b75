package app.product.task;

import android.content.Context;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.TimeUnit;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.api.product.BestSellersRequest;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.catalog.route.ProductCatalogController;
import app.catalog.route.ProductVersionRepository;
import app.model.Category;
import app.model.Product;
import app.net.util.ConnectivityUtil;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;

/**
 * Agent task for synchronizing the product catalog version with the API server, and fetching an update if necessary.
 * This task is also responsible for cache maintenance and clearing out invalid cache data.
 */
public class ProductSyncTask extends RefreshTokenTask<AuthResult<SyncResult<Boolean>>, Void> {

    @SuppressWarnings("all")
    private static final String TAG = ProductSyncTask.class.getSimpleName();

    /**
     * Tracks each of the two parallel fetches. The new version is saved only when both reach
     * SUCCESS.
     */
    private enum UpdateState {
        NOT_ATTEMPTED,
        SUCCESS,
        FAIL
    }

    private UpdateState productSyncState = UpdateState.NOT_ATTEMPTED;
    private UpdateState entitlementSyncState = UpdateState.NOT_ATTEMPTED;
    private int productFailures = 0;
    private int entitlementFailures = 0;
    /**
     * These are extra version requests made when the server returns no version. With 3, up to four
     * requests are made in total.
     */
    private int versionTriesLeft = 3;
    /**
     * Holds the new version until both fetches succeed, so a failed fetch never records it.
     */
    private String fetchedVersion;

    private ProductCatalogController productStore;
    private ProductVersionRepository syncStore;
    private String cachedKey;
    /**
     * first is the stored version string, and second is the time of the last sync in milliseconds.
     */
    private Pair<String, Long> lastSyncInfo;

    /**
     * Create an instance to refresh products and categories via the API and chain those requests.
     *
     * @param context the current context
     */
    public ProductSyncTask(Context context) {
        super(context);
        productStore = ServiceLocator.get(ProductCatalogController.class);
        syncStore = ServiceLocator.get(ProductVersionRepository.class);
    }

    @Override
    public void onFinish() {
        // No need to do anything.
    }

    @Override
    protected void onRefreshSuccess() {
        if (ConnectivityUtil.isConnected(getContext())) {
            lastSyncInfo = syncStore.getVersion();
            long now = System.currentTimeMillis();
            // This is 3,600,000 ms.
            long hours = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
            // getVersion must return a pair with a non-null time, since the value is unboxed here.
            long timeElapsed = now - lastSyncInfo.second;
            boolean hasVersion = syncStore.hasVersion();

            // No need to contact the server if we've synced less than an hour ago and the DB is populated.
            if (hours > timeElapsed && hasVersion && !productStore.isProductCatalogEmpty()) {
                reportSyncOk();
            } else {
                // Fetch the latest product catalog version string from the server.
                ExecutionBuilder productVersionTask = AgentHub.prepareWithTag(this,
                        new ProductVersionTask(getContext()));
                productVersionTask.onSuccess(mProductCatalogVersionFromApiAgent);
                productVersionTask.setCacheable(true);
                productVersionTask.build();
            }
        } else {
            // When offline, any stored version counts as success, however old it is.
            if (syncStore.hasVersion()) {
                reportSyncOk();
            } else {
                reportSyncFailed();
            }
        }
    }

    private Callback<AuthResult<String>, Void> mProductCatalogVersionFromApiAgent = new SimpleCallback<AuthResult<String>, Void>() {
        @Override
        public void onCompletion(String agentIdentifier, AuthResult<String> resultOrNull) {
            if (resultOrNull != null) {
                // This local shadows the field, hence the qualified assignment below.
                String fetchedVersion = resultOrNull.getResult();
                // equalsIgnoreCase returns false for a null stored version, so any non-null server
                // version counts as new when none was stored.
                if (fetchedVersion != null && !fetchedVersion.equalsIgnoreCase(lastSyncInfo.first)) {
                    // The server has a new product catalog version, we need to fetch a new catalog
                    // after clearing all catalog data from the old one for good measure.
                    productStore.clearCatalogTables();

                    // Keep this around instead of putting it in the DB immediately in
                    // case there is a connectivity error or something during the fetch,
                    // we persist it later after _all_ operations complete.
                    ProductSyncTask.this.fetchedVersion = fetchedVersion;
                    fetchProductList();
                } else if (fetchedVersion != null && fetchedVersion.equalsIgnoreCase(lastSyncInfo.first)) {
                    // No need to clear data, no update required right now, just return that the sync was successful.
                    syncStore.updateVersionDate(System.currentTimeMillis());
                    reportSyncOk();
                } else {
                    // There is no version string being returned by the server, see if we have any version at all. If
                    // our latest sync was successful and we haven't destroyed our data, then we can at least
                    // confidently return that "the last known sync was successful".
                    if (versionTriesLeft > 0) {
                        versionTriesLeft--;
                        ExecutionBuilder productVersionTask = AgentHub.prepareWithTag(ProductSyncTask.this, new ProductVersionTask(getContext()));
                        productVersionTask.onSuccess(mProductCatalogVersionFromApiAgent);
                        // Cached version results up to 30 seconds old may be reused.
                        productVersionTask.setMaxAgeMillis(30000);
                        productVersionTask.setCacheable(true);
                        productVersionTask.build();
                    } else {
                        // With no retries left, a previously stored version still counts as
                        // success.
                        if (lastSyncInfo != null && lastSyncInfo.first != null) {
                            reportSyncOk();
                            resetSyncState();
                        } else {
                            reportSyncFailed();
                        }
                    }
                }
            } else {
                // A null result from the version task counts as a sync failure.
                reportSyncFailed();
            }
        }
    };

    /**
     * Called from both fetch callbacks. Only the one completing second finds both states at
     * SUCCESS and saves the version with the current time.
     */
    private void onBothSucceeded() {
        if (productSyncState == UpdateState.SUCCESS && entitlementSyncState == UpdateState.SUCCESS) {
            syncStore.saveVersion(fetchedVersion, System.currentTimeMillis());
            reportSyncOk();
            resetSyncState();
        }
    }

    private void fetchProductList() {
        // First, fetch the product list.
        ExecutionBuilder publisherProductTask = AgentHub.prepareWithTag(this,
                new ProductListByTypeTask(getContext(), BestSellersRequest.ProductListKind.PRODUCT_LIST));
        publisherProductTask.onSuccess(new SimpleCallback<AuthResult<List<Product>>, Void>() {

            @Override
            public void onCompletion(String agentIdentifier, AuthResult<List<Product>> productListAuthResult) {
                if (productListAuthResult != null) {
                    if (productListAuthResult.getStatus() == AuthStatus.AUTH_OK) {
                        productSyncState = UpdateState.SUCCESS;
                        productStore.saveProducts(productListAuthResult.getResult());
                        onBothSucceeded();
                    } else if (productFailures == 0) {
                        productFailures++;
                        refreshToken(true);
                    } else {
                        productSyncState = UpdateState.FAIL;
                        if (entitlementSyncState != UpdateState.FAIL) {
                            onRefreshFailure();
                        }
                    }
                } else {
                    // A null product result clears the catalog tables before reporting failure. A
                    // null category result below reports failure without clearing.
                    productSyncState = UpdateState.FAIL;
                    if (entitlementSyncState != UpdateState.FAIL) {
                        clearProductsAndFail();
                    } else {
                        productStore.clearCatalogTables();
                    }
                }
            }
        });

        publisherProductTask.setMaxAgeMillis(30000);
        publisherProductTask.setCacheable(true);
        publisherProductTask.build();

        // And fetch the category hierarchy, too.
        ExecutionBuilder entitlementTask = AgentHub.prepareWithTag(this, new EntitlementListTask(getContext()));
        entitlementTask.onSuccess(new SimpleCallback<AuthResult<List<Category>>, Void>() {
            @Override
            public void onCompletion(String agentIdentifier, AuthResult<List<Category>> entitlementResult) {
                if (entitlementResult != null) {
                    if (entitlementResult.getStatus() == AuthStatus.AUTH_OK) {
                        entitlementSyncState = UpdateState.SUCCESS;
                        productStore.saveProductCatalog(entitlementResult.getResult());
                        onBothSucceeded();
                    } else if (entitlementFailures == 0) {
                        entitlementFailures++;
                        refreshToken(true);
                    } else {
                        entitlementSyncState = UpdateState.FAIL;
                        if (productSyncState != UpdateState.FAIL) {
                            onRefreshFailure();
                        }
                    }
                } else {
                    entitlementSyncState = UpdateState.FAIL;
                    if (productSyncState != UpdateState.FAIL) {
                        reportSyncFailed();
                    }
                }
            }
        });
        // No maximum age is set here, unlike the product list fetch.
        entitlementTask.setCacheable(true);
        entitlementTask.build();
    }

    private void resetSyncState() {
        // Set the successful state of both update sequences to their initial state.
        productSyncState = UpdateState.NOT_ATTEMPTED;
        entitlementSyncState = UpdateState.NOT_ATTEMPTED;
    }

    private void reportSyncFailed() {
        AuthResult<SyncResult<Boolean>> result = new AuthResult<>();
        // A sync failure still carries AUTH_OK. SYNC_FAILED marks a sync problem, while
        // onRefreshFailure reports authentication problems as AUTH_FAILURE.
        result.setStatus(AuthStatus.AUTH_OK);
        SyncResult<Boolean> syncResult = new SyncResult<>();
        syncResult.setStatus(SyncStatus.SYNC_FAILED);
        result.setResult(syncResult);
        getCallback().onCompletion(getKey(), result);
    }

    private void clearProductsAndFail() {
        productStore.clearCatalogTables();
        reportSyncFailed();
    }

    private void reportSyncOk() {
        AuthResult<SyncResult<Boolean>> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_OK);
        SyncResult<Boolean> syncResult = new SyncResult<>();
        syncResult.setStatus(SyncStatus.SYNC_OK);
        result.setResult(syncResult);
        getCallback().onCompletion(getKey(), result);
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<SyncResult<Boolean>> result = new AuthResult<>();
        // No SyncResult is attached, so callers must check the status before reading the result.
        result.setStatus(AuthStatus.AUTH_FAILURE);
        getCallback().onCompletion(getKey(), result);
    }

    @Override
    public void cancel() {
        // No need to do anything.
    }

    @Override
    public String getKey() {
        if (cachedKey == null) {
            // The key is constant, so all instances share it.
            cachedKey = ProductSyncTask.class.getCanonicalName();
        }
        return cachedKey;
    }
}
