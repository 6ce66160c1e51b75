/*
 * Saves server customers locally when they came from another device, then, after the token refresh
 * succeeds, pushes pending local customers through a CustomerStatusPushTask. fetchListener turns
 * the push result into SYNC_OK or SYNC_FAILED and stores the given time as the "customer_list"
 * update time only on success. Each report is an AUTH_OK result carrying the push's
 * SearchErrorInfo, or a fresh one when saving fails or the device is offline. Auth failures retry
 * the refresh while canRetry() allows.
 */
package app.sync.customers;

import android.content.Context;
import android.util.Log;

import java.util.List;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import app.error.InvalidDataException;
import app.net.util.ConnectivityUtil;
import app.search.model.SearchErrorInfo;
import app.sync.LastUpdateStore;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;

public class CustomerPushTask extends RefreshTokenTask<AuthResult<SyncResult<Customer>>, Void> {

    private String canonicalName;

    private CustomerController customerDao;

    /**
     * Server customers, saved locally only when syncSource is OTHER_DEVICE.
     */
    private List<Customer> customers;

    private LastUpdateStore syncPrefs;

    private DeviceSource syncSource;

    /**
     * Server time from the pull, written as the "customer_list" update time only after a
     * successful push.
     */
    private long timestamp;

    private static final String TAG7 = CustomerPushTask.class.getSimpleName();

    public CustomerPushTask(Context context, List<Customer> serverCustomers, List<Customer>
            localCustomers, DeviceSource deviceSource, long pingTime){
        super(context);

        this.customers= serverCustomers;
        this.syncSource= deviceSource;
        this.timestamp= pingTime;

        this.customerDao = ServiceLocator.get(CustomerController.class);
        this.syncPrefs = ServiceLocator.get(LastUpdateStore.class);
    }


    /**
     * The error info is stored through setSyncSource so the caller can read the push details from
     * the SyncResult. Unlike CustomerPullTask's version, it sets no timestamp and no complete
     * flag.
     */
    private void reportSyncFailed(SearchErrorInfo errorInfo){
        AuthResult<SyncResult<Customer>> result= new AuthResult<SyncResult<Customer>>();
        result.setStatus(AuthStatus.AUTH_OK);

        SyncResult<Customer> syncResult = new SyncResult<Customer>();
        syncResult.setStatus(SyncStatus.SYNC_FAILED);
        syncResult.setSyncSource(errorInfo);

        result.setResult(syncResult);
        getCallback().onResult(getKey(), result);
    }

    private void reportSyncOk(SearchErrorInfo errorInfo){
        AuthResult<SyncResult<Customer>> result= new AuthResult<SyncResult<Customer>>();
        result.setStatus(AuthStatus.AUTH_OK);

        SyncResult<Customer> syncResult = new SyncResult<Customer>();
        syncResult.setStatus(SyncStatus.SYNC_OK);
        syncResult.setSyncSource(errorInfo);

        result.setResult(syncResult);
        getCallback().onResult(getKey(), result);
    }

    protected CustomerController getCustomerDao() {
        return customerDao;
    }

    /**
     * Handles CustomerStatusPushTask's result. A status other than AUTH_OK, such as the
     * AUTH_FAILURE that task sends on a 401, leads to refreshToken(true) while canRetry() allows,
     * and to onRefreshFailure once it does not.
     */
    private Callback<AuthResult<SearchErrorInfo>, Void> fetchListener = new SimpleCallback<AuthResult<SearchErrorInfo>, Void>() {
        @Override
        public void onResult(String key, AuthResult<SearchErrorInfo> result) {

            if (result.getStatus() == AuthStatus.AUTH_OK){

                // CustomerStatusPushTask signals success through isSuccessful(). Only then is the
                // "customer_list" time advanced, so a failed push leaves the pull's starting point
                // unchanged.
                if (result.getResult().isSuccessful()) {
                    //save time stamp to prefs
                    syncPrefs.saveLastUpdateTime(getContext(), "customer_list", timestamp);
                    reportSyncOk(result.getResult());
                }else {
                    reportSyncFailed(result.getResult());
                    }
            } else {
                if (canRetry()) {
                    refreshToken(true);
                } else {
                    onRefreshFailure();
                }
            }
        }
    };



    @Override
    protected void onRefreshSuccess() {

        // For any other source, the push goes ahead without a local save.
        if (syncSource == DeviceSource.OTHER_DEVICE) {

            //save
            try {
                getCustomerDao().saveCustomersToDb(customers);
            } catch (InvalidDataException e) {
                Log.e(TAG7, "Error inserting customers:" + e.getMessage());
                SearchErrorInfo errorInfo=new SearchErrorInfo();
                reportSyncFailed(errorInfo);
                // Returning here keeps a failed save from going on to the push.
                return;
            }

        }


        // Connectivity is checked after the local save, so an offline device still keeps the
        // server customers but reports SYNC_FAILED.
        if (ConnectivityUtil.isOnline(getContext())) {

            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new CustomerStatusPushTask());
            builder.onSuccess(fetchListener);
            builder.setCacheable(true);
            builder.build();

        }else {
            SearchErrorInfo errorInfo= new SearchErrorInfo();
            reportSyncFailed(errorInfo);
        }

    }

    /**
     * Sends AUTH_FAILURE with no SyncResult set.
     */
    @Override
    protected void onRefreshFailure() {
        AuthResult<SyncResult<Customer>> result = new AuthResult<SyncResult<Customer>>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        getCallback().onResult(getKey(), result);
    }

    @Override
    public String getKey() {
        // Every push instance shares this class-name key.
        if (canonicalName== null){
            canonicalName = CustomerPushTask.class.getCanonicalName();
        }
        return canonicalName;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onCleanup() {

    }
}
