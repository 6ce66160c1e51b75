/*
 * Loads the asset catalog for the device's density qualifier and reports it to the callback
 * wrapped in an AuthResult. onRefreshSuccess performs the fetch. A 401 from the server starts
 * another token refresh while canRetry allows it, and otherwise the failure path reports
 * AUTH_FAILURE with a null result.
 */
package app.assets.task;

import android.content.Context;

import app.assets.AssetUtils;
import app.assets.client.AssetsClient;
import app.assets.model.AssetCatalog;
import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.net.util.ConnectivityUtil;

public class AssetsTask extends RefreshTokenTask<AuthResult<AssetCatalog>, Void> {
    private AssetsClient client = ServiceLocator.get(AssetsClient.class);
    private String cachedKey;

    public AssetsTask(Context context) {
        super(context);
    }

    @Override
    public void onRefreshSuccess() {
        try {
            AssetCatalog assets = null;
            if (ConnectivityUtil.isOnline(getContext())) {
                assets = client.fetchCatalog(AssetUtils.getDensityQualifier(getContext()));
            }
            // AUTH_OK is reported even when offline or when the fetch returned null, so receivers
            // must check the catalog for null.
            AuthResult<AssetCatalog> result = new AuthResult<>();
            result.setStatus(AuthStatus.AUTH_OK);
            result.setResult(assets);
            getCallback().onResult(getKey(), result);
        } catch (AuthException e) {
            if (canRetry()) {
                // Whether another attempt is allowed is decided by canRetry in RefreshTokenTask;
                // when it refuses, the task ends through onRefreshFailure.
                refreshToken(true);
            } else {
                onRefreshFailure();
            }
        }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<AssetCatalog> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().onResult(getKey(), result);
    }

    @Override
    public String getKey() {
        if (cachedKey == null && client != null) {
            // Built once from the two class names, so all AssetsTask instances share one key;
            // stays null if the locator gave no client.
            cachedKey = AssetsTask.class.getCanonicalName() + client.getClass().getCanonicalName();
        }
        return cachedKey;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void release() {

    }
}
