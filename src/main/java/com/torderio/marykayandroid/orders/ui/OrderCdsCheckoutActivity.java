/*
 * Runs a two-step checkout: a shipping selection fragment, then a checkout fragment. Both sit in
 * one content frame and are switched by showing and hiding them, not by replacing. checkoutState
 * records which step is on screen, and also whether shipping was reopened from checkout; it
 * decides what Up does and is saved across recreation. The fragments call back through the two
 * listener interfaces to move between the steps.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.order.model.Order;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class OrderCdsCheckoutActivity extends BaseActivity
        implements ShippingSelectionFragment.ShippingSelectionListener,
                   OrderCdsCheckoutFragment.OrderCdsCheckoutFragmentListener {

    /**
     * STATE_RETURNING_TO_SHIPPING means shipping is on screen after a change made from checkout,
     * so Up should go forward to checkout rather than leave.
     */
    private static final int STATE_SHIPPING = 1;
    private static final int STATE_CHECKOUT = 2;
    private static final int STATE_RETURNING_TO_SHIPPING = 3;

    private String orderGuid;
    private String regionCode;
    /**
     * Both are assigned when this instance creates them. onCreate looks them up by tag when
     * savedInstanceState is non-null.
     */
    private ShippingSelectionFragment shippingFragment;
    private OrderCdsCheckoutFragment checkoutFragment;

    /**
     * Saved under "checkoutState" in onSaveInstanceState and restored in onCreate, defaulting to
     * STATE_SHIPPING.
     */
    private int checkoutState = STATE_SHIPPING;

    public static Intent newIntent(Context context, String orderGuid, String regionCode) {
        Intent intent = new Intent(context, OrderCdsCheckoutActivity.class);
        intent.putExtra("orderGuid", orderGuid);
        intent.putExtra("regionCode", regionCode);
        return intent;
    }

    /**
     * Callback from ShippingSelectionFragment to move into Checkout screen
     */
    @Override
    public void onSelectionConfirmed(int userInput, Order.ShippingType shippingType) {
        checkoutState = STATE_CHECKOUT;
        // The checkout fragment is created on the first confirmation. Later confirmations reuse it
        // and only hand it the new shipping choice.
        if (checkoutFragment == null) {
            // this is the first time we have moved to confirmation, so create the fragment
            checkoutFragment = OrderCdsCheckoutFragment.newInstance(orderGuid, regionCode, userInput,
                                                                    shippingType);
            // On this first add, shipping is not hidden; the checkout fragment is added on top of
            // it in the same frame.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .add(R.id.content_frame, checkoutFragment, "fragOrderCdsCheckout").commit();

        } else {
            // hide shipping, show checkout
            checkoutFragment.setShippingOption(userInput, shippingType);
            // Showing checkout and hiding shipping run as two separate transactions, each
            // committed on its own.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .show(checkoutFragment).commit();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                       .hide(shippingFragment).commit();
        }
    }

    /**
     * Callback from Checkout screen when shipping has been changed. Shows the shipping screen
     * again; returnImmediately decides whether Up goes back or returns to checkout.
     */
    @Override
    public void onShippingChanged(int userInput, Order.ShippingType shippingType, boolean returnImmediately) {

        // If returnImmediately is true, the state becomes STATE_SHIPPING, so a later Up leaves
        // through onBackPressed. If it is false, the state becomes STATE_RETURNING_TO_SHIPPING, so
        // Up calls shippingFragment.onCheckoutClicked instead.
        if (returnImmediately) {
            checkoutState = STATE_SHIPPING;
        } else {
            checkoutState = STATE_RETURNING_TO_SHIPPING;
        }
        // Loads the current choice into the shipping screen before showing it. Both fragment
        // fields must be set, which is the case once onSelectionConfirmed has run.
        shippingFragment.restoreSelection(userInput, shippingType);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .show(shippingFragment).commit();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                   .hide(checkoutFragment).commit();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orderGuid = getIntent().getStringExtra("orderGuid");
        regionCode = getIntent().getStringExtra("regionCode");

        // On first creation only shipping is added; checkoutFragment stays null until
        // onSelectionConfirmed runs.
        if (savedInstanceState == null) {
            // show shipping options fragment
            shippingFragment = ShippingSelectionFragment.newInstance(regionCode, orderGuid);
            getSupportFragmentManager().beginTransaction()
                                       .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                       .add(R.id.content_frame,
                                            shippingFragment,
                                            "fragOrderCdsShipping").commit();
        } else {
            // After recreation the fragment manager already holds the fragments, so the fields are
            // found again by tag. The checkout lookup returns null if checkout was never reached.
            shippingFragment = (ShippingSelectionFragment) getSupportFragmentManager()
                    .findFragmentByTag("fragOrderCdsShipping");
            checkoutFragment = (OrderCdsCheckoutFragment) getSupportFragmentManager()
                    .findFragmentByTag("fragOrderCdsCheckout");
            checkoutState = savedInstanceState.getInt("checkoutState", STATE_SHIPPING);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("checkoutState", checkoutState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // What Up does depends on checkoutState, and the event counts as handled in every
            // case.
            switch (checkoutState) {
                case STATE_SHIPPING:
                     onBackPressed();
                     break;

                case STATE_CHECKOUT:
                    {
                        // if we are checking out, hide checkout and show shipping
                        checkoutState = STATE_SHIPPING;
                        // Goes back to shipping without leaving the screen. The checkout fragment
                        // is only hidden, so it stays in the fragment manager.
                        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                .hide(checkoutFragment).commit();
                        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                .show(shippingFragment).commit();
                    }
                 break;

                case STATE_RETURNING_TO_SHIPPING:
                    // state where we are viewing shipping, and need to go back to checkout
                    checkoutState = STATE_CHECKOUT;
                    // The state is set to STATE_CHECKOUT before the shipping fragment's checkout
                    // action is called.
                    shippingFragment.onCheckoutClicked();
                    break;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
