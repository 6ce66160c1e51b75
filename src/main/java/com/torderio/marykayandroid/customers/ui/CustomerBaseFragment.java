package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.home.ui.HomeActivity;

import app.listener.ItemActionListener;
import app.customers.model.Customer;
import app.sync.customers.ContactFetchTask;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

/**
 * A base fragment class for Customer-centric fragments. Provides a standard
 * mechanism for requesting a full remote load of customer data, and
 * notification of the completed data load via onCustomerLoaded().
 */
abstract public class CustomerBaseFragment extends BaseFragment {

    private static final String TAG = CustomerBaseFragment.class.getSimpleName();

    /**
     * UI event handler.
     */
    protected ItemActionListener host;

    /**
     * The full Customer model object. Loaded asynchronously.
     */
    private Customer customerData;

    /**
     * Publicly-available getter for the full Customer model, in case another
     * object needs a copy.
     */
    public Customer getCustomerData() {
        // This is null until a load succeeds. A failed load does not clear an earlier result.
        return customerData;
    }

    /**
     * Local method to trigger a load from the server and locally store the
     * result. Note that on Customer load, this method will call through to
     * onCustomerLoaded().
     */
    protected void loadCustomer(String customerGuid) {
        // Without an activity there is no context for the task, so the load is skipped and
        // onCustomerLoaded is never called.
        if (getActivity() != null) {
            // The task gets the application context rather than the activity and is tagged with
            // this fragment.
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ContactFetchTask(getActivity().getApplicationContext(), customerGuid));
            builder.onSuccess(loadCallback);
            builder.setCacheable(true);
            builder.build();
        }
    }

    /**
     * Callback for network requests.
     */
    private Callback<Customer, Void> loadCallback = new SimpleCallback<Customer, Void>() {

        // A non-null result is stored, then reported only while attached to an activity. A null
        // result is reported with no such check and leaves customerData unchanged, so overrides
        // must cope with a detached fragment and stale or null data.
        @Override
        public void onResult(String action, Customer result) {
            // Here, we call onCustomerLoaded() to notify fragments that the
            // remote load operation has completed AND the result was
            // successful.
            if (result != null) {
                customerData = result;
                if (getActivity() != null) {
                    onCustomerLoaded();
                }
            } else {
                // Using this call for failure events too.
                onCustomerLoaded();
            }
        }

    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // host stays null when the activity does not implement ItemActionListener, so users of
        // host must check it.
        if (getActivity() != null) {
            if (getActivity() instanceof ItemActionListener) {
                host = (ItemActionListener) getActivity();
            }

        }
    }

    /**
     * Default behavior transitions to the HomeActivity. Can be overridden on
     * the leaf levels to change the behavior.
     */
    public void navigateHome() {
        // This must only be called while attached, since getActivity() is used without a null
        // check.
        startActivity(new Intent(getActivity(), HomeActivity.class));
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        getActivity().finish();
    }

    /**
     * Called when a customer load started by loadCustomer() completes,
     * successfully or not.
     */
    protected void onCustomerLoaded() {
        // Left intentionally blank; for leaf fragments to override as needed.
    }

}
