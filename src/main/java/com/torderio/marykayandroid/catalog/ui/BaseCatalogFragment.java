/*
 * Base for catalog screens whose host activity must implement BaseCatalogFragmentCallback;
 * onAttach casts the host and throws if it does not. It holds the order guid and order mode that
 * subclasses read, and the host can overwrite them through setOrderState once its order loads.
 * onResume and onPause turn the lifecycle into empty hooks: resume reports visible and then asks
 * for a load with isAutoSync false, and pause reports hidden. A result with request code 9999
 * carries a new order guid, which is stored here and passed on to a CatalogActivity host.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.content.Context;
import android.content.Intent;

import app.net.util.ConnectivityUtil;
import app.order.model.Order;

import com.torderio.marykayandroid.core.ui.BaseFragment;

public class BaseCatalogFragment extends BaseFragment {

    /**
     * Subclasses fill this from their arguments, and setOrderState can replace it; CatalogActivity
     * rewrites mode 1 to 2 or 3 once its order is known.
     */
    protected int orderMode;
    protected String orderGuid;

    // This is our callback to the host activity
    private BaseCatalogFragmentCallback callback;

    public interface BaseCatalogFragmentCallback {
        void onOrderReady(Order order);
    }

    public void setOrderState(String orderGuid, int orderMode) {
        this.orderGuid = orderGuid;
        this.orderMode = orderMode;
    }

    /**
     * Does nothing until onAttach has stored the host callback.
     */
    protected void notifyOrder(Order order) {
        if (callback != null) {
            callback.onOrderReady(order);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999 && data != null) {
            orderGuid = data.getStringExtra("EXTRA_ORDER_GUID");
            // Any other host gets nothing; only this fragment keeps the new guid.
            if (getActivity() instanceof CatalogActivity) {
                CatalogActivity activity = (CatalogActivity) getActivity();
                activity.setOrderGuid(orderGuid);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onVisibilityChanged(true);
        // Runs after the visibility hook, so a subclass sees the fragment become visible before a
        // load with isAutoSync false.
        onLoadData(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        onVisibilityChanged(false);
    }

    /**
     * Hooks for subclasses: the fragment was shown or hidden, and its data should be loaded.
     */
    public void onVisibilityChanged(boolean isVisible) {
    }

    public void onLoadData(boolean isAutoSync) {
    }

    public void onParentVisibilityChanged(boolean visible) {
    }

    protected void checkConnection() {
        onConnectionChecked(ConnectivityUtil.isConnected(getContext()));
    }

    public void onConnectionChecked(boolean connected) {
    }

    /**
     * Tablets lay product shades out in rows of a grid; phones list them.
     */
    protected boolean isGridLayout() {
        return isTablet();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is rethrown with the host's description, so the error names the activity that
        // lacks the interface.
        try {
            callback = (BaseCatalogFragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BaseCatalogFragmentCallback");
        }
    }
}
