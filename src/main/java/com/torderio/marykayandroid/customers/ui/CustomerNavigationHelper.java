/*
 * Static helpers that take the user back to the customer list. The not-found dialog's button goes
 * through navigateToCustomerList, which starts the list and finishes the calling activity.
 */
package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;

public class CustomerNavigationHelper {

    /**
     * Navigate to customer list.
     */
    public static void navigateToCustomerList(Activity activity) {
        Intent intent = CustomerListActivity.createListIntent(activity, 1, null);
        // CLEAR_TOP with SINGLE_TOP brings an existing list activity in the task forward and
        // clears the activities above it. That activity gets the intent through onNewIntent
        // instead of being created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        // Finishes the caller so that it does not stay behind the list.
        activity.finish();
    }

    /**
     * Show customer not found dialog.
     *
     * @param activity the activity context.
     */
    public static void showCustomerNotFoundDialog(final FragmentActivity activity) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(activity.getString(R.string.customer_not_found_dialog_title));
        dialog.addBodyText(activity.getString(R.string.customer_not_found_dialog_message));
        dialog.setPositiveText(activity.getString(R.string.customer_not_found_dialog_button));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                // Any dialog result, not only the positive button, dismisses the dialog and then
                // returns to the customer list.
                if (activity != null && dialog != null) {
                    dialog.dismiss();
                    navigateToCustomerList(activity);
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "TAG_NO_CUSTOMER_ERROR");
    }
}
