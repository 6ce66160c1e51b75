/*
 * Hosts the order details fragment and controls how the user leaves the order through the Up
 * button. The Intent factories pass the order identifier, whether closing should return to the
 * home screen, and optionally a list of products to delete and dialog flags. onCreate passes these
 * to OrderDetailFragment on first creation. Up calls confirmLeaveOrder, which shows a confirmation
 * dialog while the close count kept in AppPreferences is below 2, and then leaves either to
 * HomeActivity or through onBackPressed.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import app.prefs.AppPreferences;
import app.order.model.KeyValuePair;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.HomeActivity;

import java.util.ArrayList;

/**
 * Activity for the order details screen.
 */

public class OrderDetailsActivity extends BaseActivity {

    private static final String TAG44 = OrderDetailsActivity.class.getSimpleName();
    /**
     * Picks the exit route on both the dialog and no-dialog paths: true goes to HomeActivity,
     * false calls onBackPressed.
     */
    private boolean returnHomeOnClose;
    /**
     * Read from the Intent and passed to OrderDetailFragment.
     */
    private boolean showDeleteProductDialog;

    /**
     * Creates Intent for launching Order Details Activity.
     */
    public static Intent newIntentWithProducts(Context context, String orderGuid,
                                               ArrayList<KeyValuePair> productsToDelete,
                                               boolean returnHomeOnClose,
                                               boolean showDeleteProductDialog) {
        Intent intent = new Intent(context, OrderDetailsActivity.class);
        intent.putExtra("orderGuid", orderGuid);
        intent.putParcelableArrayListExtra("argProductsToDelete", productsToDelete);
        intent.putExtra("returnHomeOnClose", returnHomeOnClose);
        intent.putExtra("showDeleteProductDialog", showDeleteProductDialog);
        return intent;
    }

    /**
     * Stores no products list, so for Intents built here onCreate passes null as productsToDelete.
     */
    public static Intent newIntent(Context context, String orderGuid, boolean returnHomeOnClose) {
        Intent intent = new Intent(context, OrderDetailsActivity.class);
        intent.putExtra("orderGuid", orderGuid);
        intent.putExtra("returnHomeOnClose", returnHomeOnClose);
        return intent;
    }

    public static Intent newIntentWithDialog(Context context, String orderGuid, boolean returnHomeOnClose, boolean showDialog) {
        Intent intent = newIntent(context, orderGuid, returnHomeOnClose);
        intent.putExtra("showDialog", showDialog);
        return intent;
    }

    private void confirmLeaveOrder() {
        // The dialog appears while the stored count is below 2. At count 0 it shows and stores 1,
        // at count 1 it shows and stores 2, and from count 2 on the order is left without asking.
        if (AppPreferences.getOrderCloseCount(getApplicationContext()) < 2) {
            final MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setTitle(getString(R.string.order_details_leave_order_dialog_title));
            dialog.addBodyText(getString(R.string.order_details_leave_order_dialog_message));
            dialog.setPositiveText(
                    getString(R.string.order_details_leave_order_dialog_leave_order_button));
            dialog.setNegativeText(getString(R.string.cancel));
            dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(
                        MessageDialogFragment.DialogResult positiveButtonPressed) {
                    Log.d(TAG44, "onResponse() response:" + positiveButtonPressed);
                    // POSITIVE leaves the order; any other result only dismisses the dialog and
                    // stays on the screen.
                    if (positiveButtonPressed.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                        // Clears entries and returns to home screen
                        if (returnHomeOnClose) {
                            Log.d(TAG44, "Returning home.");
                            Intent intent = new Intent(OrderDetailsActivity.this,
                                                       HomeActivity.class);
                            // CLEAR_TOP together with SINGLE_TOP brings back the existing
                            // HomeActivity and finishes the activities above it instead of
                            // starting another copy. finish then closes this one with a fade.
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            finish();
                        } else {
                            Log.d(TAG44, "Returning to order list.");
                            onBackPressed();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });

            // The count goes up only when the dialog is actually shown, so an activity that is
            // already finishing does not use up one of the two prompts.
            if (!isFinishing()) {
                AppPreferences.setOrderCloseCount(getApplicationContext(),
                                                  AppPreferences.getOrderCloseCount(
                                                          getApplicationContext()) + 1);
                dialog.show(getSupportFragmentManager(), "leaveOrderDialogFrag");
            }
        } else {
            // Takes the same exit as the dialog's positive button, without asking.
            if (returnHomeOnClose) {
                Intent intent = new Intent(OrderDetailsActivity.this, HomeActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            } else {
                onBackPressed();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String orderGuid = getIntent().getStringExtra("orderGuid");
        // Missing flags default to false.
        returnHomeOnClose = getIntent().getBooleanExtra("returnHomeOnClose", false);
        boolean showDialog = getIntent().getBooleanExtra("showDialog", false);
        showDeleteProductDialog = getIntent().getBooleanExtra("showDeleteProductDialog", false);

        // Null when the extra is absent, as with Intents from newIntent.
        ArrayList<KeyValuePair> productsToDelete =
                getIntent().getParcelableArrayListExtra(
                        "argProductsToDelete");
        // Added only once; after recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.content_frame,
                                            OrderDetailFragment
                                                    .newInstance(orderGuid, productsToDelete,
                                                                 returnHomeOnClose,
                                                                 showDeleteProductDialog),
                                            "fragOrderDetails").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up never navigates directly; confirmLeaveOrder decides whether to ask and where to
            // go.
            confirmLeaveOrder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
