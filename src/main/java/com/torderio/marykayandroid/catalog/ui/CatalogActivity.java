/*
 * Hosts catalog fragments and keeps the working order: its guid, its mode and the loaded Order
 * drive the shop-bag menu item and the way into the order screen. Each menu preparation calls
 * loadOrder, which fetches the order by guid. On success it turns order mode 1 into 3 or 2 by
 * order type, pushes that to the current BaseCatalogFragment, shows the shop bag and sets its dot.
 * Every instance listens in onCreate for a close-all broadcast, so opening the order screen first
 * finishes all of them. New guids arrive through setOrderGuid, which also records the guid as this
 * activity's result for its caller.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.account.task.LoadOrderByNumberTask;
import app.order.model.Order;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.orders.ui.OrderDetailsActivity;
import com.torderio.marykayandroid.orders.ui.OrderListActivity;
import com.torderio.marykayandroid.packagescan.ui.PackageScanActivity;

public class CatalogActivity extends BaseActivity
        implements BaseCatalogFragment.BaseCatalogFragmentCallback {

    /**
     * Compared with 1 in orderCallback and rewritten there to 2 or 3; forwarded to the no-cost
     * samples screen.
     */
    protected int orderMode;
    protected String orderGuid;
    protected String pendingText;
    protected Order order;

    private MenuItem shopBagMenuItem;

    /**
     * When true, the shop-bag dot stays lit even when the order has no items.
     */
    private boolean keepShopBagVisible = false;

    /**
     * Every catalog activity alive when openOrderScreen broadcasts finishes, this one included.
     */
    private BroadcastReceiver closeAllReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Broadcasts before starting the order screen so the catalog activities close beneath it.
     * Tablets get the order list focused on this guid, and phones get the order details. An order
     * screen that returns result code 1909 is handled in onActivityResult.
     */
    private void openOrderScreen() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("CLOSE_ALL_BASE_CATALOG_ACTIVITY_ACTION");
        sendBroadcast(broadcastIntent);

        Intent intent;

        if (isTablet()) {
            intent = OrderListActivity.createIntentForOrder(this, orderGuid);
        } else {
            intent = OrderDetailsActivity.newIntent(this, orderGuid, false);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1909);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Alpha 255 shows the dot layer of the shop-bag icon and 0 hides it. onCreateOptionsMenu must
     * already have set shopBagMenuItem, and its icon must be a LayerDrawable.
     */
    private void setShopBagDotVisible(boolean visible) {
        int alpha = visible ? 255 : 0;
        ((LayerDrawable) shopBagMenuItem.getIcon()).findDrawableByLayerId(R.id.menu_shopbag_dot).setAlpha(alpha);
    }

    public void loadOrder() {
        // Without a guid there is nothing to fetch, and without the menu item the callback would
        // have no icon to update.
        if (orderGuid == null || shopBagMenuItem == null) {
            return;
        }
        LoadOrderByNumberTask loadOrder = new LoadOrderByNumberTask(orderGuid);
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, loadOrder);
        builder.onSuccess(orderCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * A null result leaves the order, the mode and the menu as they were.
     */
    private Callback<Order, Void> orderCallback = new SimpleCallback<Order, Void>() {
        @Override
        public void onResult(String key, Order value) {

            if (value != null) {
                order = value;

                // Once the order is loaded, order mode 1 becomes 3 for inventory orders and 2 otherwise
                if (orderMode == 1) {
                    if (order.getOrderType() == Order.OrderType.INVENTORY) {
                        orderMode = 3;
                    } else {
                        orderMode = 2;
                    }
                    // Only the fragment in content_frame is updated, and only if it is a
                    // BaseCatalogFragment. Example: mode 1 with a non-inventory order becomes 2,
                    // and that fragment receives the order's guid and 2.
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (currentFragment instanceof BaseCatalogFragment) {
                        ((BaseCatalogFragment) currentFragment).setOrderState(order.getOrderGuid(), orderMode);
                    }
                }
                shopBagMenuItem.setVisible(true);

                // Example: zero items with keepShopBagVisible false hides the dot; one item, or
                // keepShopBagVisible true, shows it.
                if (order.getItems().size() == 0 && !keepShopBagVisible) {
                    setShopBagDotVisible(false);
                } else {
                    setShopBagDotVisible(true);
                }
            }
        }
    };

    /**
     * Result code 9999 with the guid extra lets the activity that started this one take the guid
     * in its own onActivityResult; the order is then fetched again.
     */
    public void setOrderGuid(String orderGuid) {
        this.orderGuid = orderGuid;
        Intent intent = new Intent();
        intent.putExtra("EXTRA_ORDER_GUID", this.orderGuid);
        setResult(9999, intent);
        loadOrder();
    }

    public void setKeepShopBagVisible(boolean keepShopBagVisible) {
        this.keepShopBagVisible = keepShopBagVisible;
    }

    /**
     * Reached from fragments through notifyOrder; stores the order and its guid but neither
     * fetches it nor touches the menu.
     */
    @Override
    public void onOrderReady(Order order) {
        this.order = order;
        this.orderGuid = order.getOrderGuid();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Tests resultCode, not requestCode: when the order screen ends with 1909, this activity
        // passes 1909 upward and finishes, so the whole chain of catalog screens unwinds.
        if (resultCode == 1909) {
            setResult(1909);
            finish();
        } else if (requestCode == 9999 && data != null) {
            setOrderGuid(data.getStringExtra("EXTRA_ORDER_GUID"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE_ALL_BASE_CATALOG_ACTIVITY_ACTION");
        registerReceiver(closeAllReceiver, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        shopBagMenuItem = menu.findItem(R.id.product_catalog_shop_bag);
        ((LayerDrawable) shopBagMenuItem.getIcon()).findDrawableByLayerId(R.id.menu_shopbag_dot).setAlpha(0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        unregisterReceiver(closeAllReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_camera:
                startActivity(new Intent(this, PackageScanActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;
            case R.id.product_catalog_shop_bag:
                // Goes straight to the order screen when no order is loaded, the order qualifies
                // for a bonus, or it is an inventory order; in any other case a dialog asks first.
                if (order == null || order.qualifiesForBonus() || order.getOrderType() == Order.OrderType.INVENTORY) {
                    openOrderScreen();
                } else {
                    final MessageDialogFragment dialog = new MessageDialogFragment();
                    dialog.setCancelableEnabled(true);
                    dialog.setTitle(getString(R.string.product_catalog_no_cost_sample_title));
                    dialog.addBodyText(getString(R.string.product_catalog_no_cost_sample_message));
                    dialog.setNegativeText(getString(R.string.product_catalog_no_cost_sample_keep_shopping));
                    dialog.setPositiveText(getString(R.string.product_catalog_no_cost_sample_checkout));
                    dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                        @Override
                        public void onDialogResult(MessageDialogFragment.DialogResult result) {
                            // Positive opens the order screen; negative opens the no-cost samples
                            // category with the current mode and guid; neutral only closes the
                            // dialog.
                            switch (result) {
                                case POSITIVE:
                                    openOrderScreen();
                                    break;
                                case NEGATIVE:
                                    // Keep shopping: open the no-cost samples category
                                    String categoryName =
                                            getString(R.string.product_catalog_grid_item_title_no_cost_samples);
                                    Intent intent =
                                            CatalogItemsActivity.createIntent(CatalogActivity.this, "NoCostSamples",
                                                                              categoryName, orderMode, orderGuid);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    dialog.dismiss();
                                    break;
                                case NEUTRAL:
                                    dialog.dismiss();
                            }
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "NO_SAMPLE_DIALOG_TAG");
                }
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu preparation starts a fetch, so the shop bag refreshes whenever the menu is
        // invalidated.
        loadOrder();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Invalidating on resume runs onPrepareOptionsMenu again, and with it loadOrder, so
        // changes made on other screens show up here.
        invalidateOptionsMenu();
    }
}
