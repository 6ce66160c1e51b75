/*
 * Pulls customer changes from the server after the token refresh succeeds and reconciles them with
 * local customers waiting to be pushed. onRefreshSuccess starts an ItemFetchTask from the stored
 * "customer_list" time. downloadListener then runs the server-listed deletions, splits the server
 * customers by whether their GUID matches a pending local one, and saves the rest. Matches are
 * reported as SYNC_CONFLICT; with none, a CustomerPushTask runs and saveListener relays its
 * result, with the forced flag copied into setComplete.
 */
package app.sync.customers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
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
import app.customers.model.SearchCriteria;
import app.error.InvalidDataException;
import app.net.util.ConnectivityUtil;
import app.sync.LastUpdateStore;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;
import app.sync.model.TimedValue;

public class CustomerPullTask extends RefreshTokenTask<AuthResult<SyncResult<Customer>>, Void> {

    private String canonicalName;

    private CustomerController customerDao;

    /**
     * Copied into setComplete on the conflict, failure and relayed push results, so the receiver
     * sees whether this pull was forced.
     */
    private boolean forced;

    private LastUpdateStore syncPrefs;

    private static final String TAG8 = CustomerPullTask.class.getSimpleName();

    public CustomerPullTask(Context context, boolean forcePullDown){
        super(context);

        this.forced= forcePullDown;

        this.customerDao = ServiceLocator.get(CustomerController.class);
        this.syncPrefs = ServiceLocator.get(LastUpdateStore.class);
    }


    /**
     * Both lists are filled in the same loop, one entry each per match, so index i of the server
     * list pairs with index i of the local list. The status is AUTH_OK because authentication
     * worked even though the data still conflicts.
     */
    private void reportConflicts(List<Customer> serverCustomers, List<Customer> localCustomers, long syncTime){
        AuthResult<SyncResult<Customer>> result= new AuthResult<SyncResult<Customer>>();
        result.setStatus(AuthStatus.AUTH_OK);

        SyncResult<Customer> syncResult = new SyncResult<Customer>();
        syncResult.setRemoteItems(serverCustomers);
        syncResult.setLocalItems(localCustomers);
        syncResult.setTimestamp(syncTime);
        syncResult.setStatus(SyncStatus.SYNC_CONFLICT);

        result.setComplete(forced);
        result.setResult(syncResult);
        getCallback().onResult(getKey(), result);
    }

    /**
     * Used for offline, null server list and save errors, and it carries a timestamp of 0 rather
     * than a server time.
     */
    private void reportSyncFailed(){
        AuthResult<SyncResult<Customer>> result= new AuthResult<SyncResult<Customer>>();
        result.setStatus(AuthStatus.AUTH_OK);

        SyncResult<Customer> syncResult = new SyncResult<Customer>();
        syncResult.setStatus(SyncStatus.SYNC_FAILED);
        syncResult.setTimestamp(0L);

        result.setComplete(forced);
        result.setResult(syncResult);
        getCallback().onResult(getKey(), result);
    }


    protected CustomerController getCustomerDao() {
        return customerDao;
    }

    /**
     * Runs when ItemFetchTask finishes. With AUTH_OK, getTypes() holds the server customers and
     * getTagNames() holds the entries passed to deleteCustomers. Otherwise the token is refreshed
     * again while canRetry() allows, and the auth failure is reported after that.
     */
    private Callback<AuthResult<TimedValue<SearchCriteria>>, Void> downloadListener= new SimpleCallback<AuthResult<TimedValue<SearchCriteria>>, Void>() {
        @Override
        public void onResult(String key, AuthResult<TimedValue<SearchCriteria>> authResult) {
            if (authResult.getStatus() == AuthStatus.AUTH_OK){
                long timestamp = authResult.getResult().getTimestamp();
                SearchCriteria criteria= authResult.getResult().getValue();
                List<Customer> serverItems= criteria.getTypes();

                //check for deleted
                if (criteria.getTagNames().size() > 0){
                    getCustomerDao().deleteCustomers(criteria.getTagNames());
                }

                // Pending-push customers form the local side of the comparison, and each server
                // customer is checked against all of them by GUID.
                List<Customer>  localItems= getCustomerDao().getCustomersPendingPush();

                List<Customer> localConflictedItems= new ArrayList<Customer>();
                List<Customer> serverConflictedItems= new ArrayList<Customer>();

                if (serverItems != null) {

                    boolean conflict=false;

                    //compare the two in memory and find conflicts
                    Iterator<Customer> iterator = serverItems.iterator();
                    List<Customer> serverItemsWithoutConflict= new ArrayList<Customer>();
                    while (iterator.hasNext()){
                        conflict=false;
                        Customer customer= iterator.next();
                        for (Customer savedCustomer : localItems){
                            // A GUID match records the local copy and stops the inner scan.
                            // Example: server customers A, B and C with pending B give
                            // serverConflicted [B], localConflicted [B] and a rest of [A, C].
                            if (customer.getCustomerGuid().equals(savedCustomer.getCustomerGuid())){
                                conflict=true;
                                localConflictedItems.add(savedCustomer);
                                break;
                            }
                        }
                        if (conflict){
                            serverConflictedItems.add(customer);
                        }else {
                            serverItemsWithoutConflict.add(customer);
                        }
                    }

                    //save server customers without conflicts
                    if (serverItemsWithoutConflict.size() > 0) {
                        try {
                            customerDao.saveCustomersToDb(serverItemsWithoutConflict);
                            customerDao.saveCustomersToDb(serverItemsWithoutConflict);
                            // The stored time advances only when the save does not throw. On
                            // InvalidDataException it stays put, so the next pull starts again
                            // from the old time.
                            syncPrefs.saveLastUpdateTime(getContext(), "customer_list", timestamp);
                        } catch (InvalidDataException e) {
                            reportSyncFailed();
                            return;
                        }
                    }

                    if (serverConflictedItems.size() > 0){

                        //report conflicts
                        reportConflicts(serverConflictedItems, localConflictedItems, timestamp);

                    }else {

                        //push
                        ExecutionBuilder builder = AgentHub.prepareWithTag(this,
                                new CustomerPushTask(getContext(), serverConflictedItems, localConflictedItems,
                                        DeviceSource.OTHER_DEVICE, timestamp));
                        // On this branch both lists passed to the push are empty. It gets
                        // DeviceSource.OTHER_DEVICE and the server timestamp, and its result
                        // reaches this task's callback through saveListener.
                        builder.onSuccess(saveListener);
                        builder.setCacheable(true);
                        builder.build();
                    }
                } else {
                    // A null server list counts as a failed sync, even though the deletions above
                    // have already run.
                    reportSyncFailed();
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

    /**
     * Relays CustomerPushTask's result under this task's key after stamping it with the forced
     * flag, so the caller sees one key for the whole pull.
     */
    private Callback<AuthResult<SyncResult<Customer>>,  Void> saveListener=
            new SimpleCallback<AuthResult<SyncResult<Customer>>, Void>() {

                @Override
                public void onResult(String key, AuthResult<SyncResult<Customer>> customerAuthResult) {
                    customerAuthResult.setComplete(forced);
                    getCallback().onResult(getKey(), customerAuthResult);
                }
            };

    @Override
    protected void onRefreshSuccess() {

        if (ConnectivityUtil.isOnline(getContext())) {

            // The "customer_list" time, written here after a save or by CustomerPushTask after a
            // push, is where the incremental fetch starts.
            long lastUpdate= syncPrefs.getLastUpdateTime("customer_list");

            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ItemFetchTask(lastUpdate));
            builder.onSuccess(downloadListener);
            builder.setCacheable(true);
            builder.build();

        }else {

            reportSyncFailed();
        }

    }

    /**
     * Unlike the sync reports, this sends AUTH_FAILURE with a null result and leaves setComplete
     * unset.
     */
    @Override
    protected void onRefreshFailure() {
        AuthResult<SyncResult<Customer>> result = new AuthResult<SyncResult<Customer>>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(null);
        getCallback().onResult(getKey(), result);
    }

    @Override
    public String getKey() {
        // The key is the class name alone, so every pull instance shares it whatever forced is.
        if (canonicalName== null){
            canonicalName = CustomerPullTask.class.getCanonicalName();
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
