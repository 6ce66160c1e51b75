package app.account.task;

import android.content.Context;
import android.os.Handler;

import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.TagDialogView;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.order.model.Order;
import app.order.model.ProductSearchResult;
import app.sync.LastUpdateStore;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;
import app.sync.model.TimedValue;
import app.net.util.ConnectivityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Load the Order from server side.
 */
public class OrderSyncTask2 extends RefreshTokenTask<AuthResult<SyncResult<Order>>, Void> {
    /**
     * Unused within this class.
     */
    private static final String TAG14 = OrderSyncTask2.class.getSimpleName();
    private int deviceType;
    private OrderController orderService;
    private LastUpdateStore preferences;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds this task; the save thread and the upload callback post their UI updates through it.
     */
    private final Handler handler = new Handler();

    private String cachedKey;

    /**
     * Constructor.
     *
     * @param context The context to be used.
     * @param dt      The device type.
     */
    public OrderSyncTask2(Context context, int dt) {
        super(context);
        deviceType = dt;

        orderService = ServiceLocator.get(OrderController.class);
        preferences = ServiceLocator.get(LastUpdateStore.class);
    }

    /**
     * Handles the server's timestamped result: deletes suggested GUIDs, compares remote orders
     * with local pending ones, saves the new ones and then either reports conflicts or starts the
     * upload.
     */
    private Callback<AuthResult<TimedValue<ProductSearchResult>>, Void> syncCallback
            = new SimpleCallback<AuthResult<TimedValue<ProductSearchResult>>, Void>() {

        @Override
        public void onResult(String key,
                             AuthResult<TimedValue<ProductSearchResult>> result) {
            // A null result or any status other than AUTH_OK retries the token refresh while
            // canRetry() allows, otherwise it reports an auth failure; nothing is deleted or saved
            // on this path.
            if (result == null || result.getStatus() != AuthStatus.AUTH_OK) {
                if (canRetry()) {
                    refreshToken(true);
                } else {
                    onRefreshFailure();
                }

                return;
            }

            // getResult() is read before any null check, so an AUTH_OK answer must carry a value.
            long timestamp = result.getResult().getTimestamp();
            ProductSearchResult remote = result.getResult().getValue();

            // Deletion runs before the pending-push orders are read, so deleted orders never take
            // part in the conflict check below.
            if (remote != null && remote.getSuggestions().size() > 0) {
                /*Delete the look up order's*/
                getOrderService().deleteOrdersByGuid(remote.getSuggestions());
            }

            List<Order> localOrders = getOrderService().getOrdersPendingPush();
            List<Order> localConflicts = new ArrayList<Order>();
            List<Order> remoteConflicts = new ArrayList<Order>();

            // Same GUID and the remote timestamp equal to the local last-modified time means the
            // order is skipped. Same GUID with a different time puts both copies into the conflict
            // lists. No match means the order is saved.
            if (remote != null && remote.getProducts().size() > 0) {
                // Remote orders that match no local order.
                List<Order> finalremote = new ArrayList<Order>();

                // Check for conflicts within the remote objects.
                for (Order or : remote.getProducts()) {
                    boolean conflict = false;

                    //The below two boolean variable will help to distinguish whether a order if present in local and also remote with the same timestamp or not orderGuid will be the same always
                    boolean localSame = false;

                    // Stops at the first GUID match, so each remote order is paired with at most
                    // one local order.
                    for (Order localOrder : localOrders) {
                        if (or.getOrderGuid().equals(localOrder.getOrderGuid())) {
                            // Evaluate the lists for duplication.
                            if (or.getTimestamp() == localOrder.getLastModifiedDetails()) {
                                localSame = true;
                            } else {
                                localConflicts.add(localOrder);
                                conflict = true;
                            }
                            break;
                        }
                    }

                    /* This break out of first for loop the orderguid present in both local and remote but the lastmodified time are different */
                    if (conflict) {
                        remoteConflicts.add(or);
                        continue;
                    }

                    /* If the orderguid is same and the last modified time also same for both the local and remote then we will ignore saving */
                    if (localSame) {
                        continue;
                    }

                    finalremote.add(or);
                }

                // Starts before the conflict decision, so non-conflicting orders are stored even
                // when conflicts are reported; an empty list still triggers the UI reset.
                new SaveThread(finalremote).start();

                // Decide if there should be a conflict warning.
                if (remoteConflicts.size() > 0) {
                    // With conflicts no upload is scheduled; the caller receives SYNC_CONFLICT
                    // with both lists.
                    reportConflicts(remoteConflicts, localConflicts);
                } else {
                    // remoteConflicts is empty on this branch, so the upload task gets an empty
                    // list plus the server timestamp.
                    ExecutionBuilder ebuild = AgentHub.prepareWithTag(this,
                            new OrderSyncTask(getContext(),
                                    remoteConflicts,
                                    DeviceSource.OTHER_DEVICE,
                                    timestamp,
                                    deviceType));
                    ebuild.onSuccess(uploadCallback);
                    ebuild.setCacheable(true);
                    ebuild.build();
                }
            } else {
                // No remote products means remoteConflicts was never filled; the upload still runs
                // with the server timestamp.
                ExecutionBuilder ebuild = AgentHub.prepareWithTag(this,
                        new OrderSyncTask(getContext(),
                                remoteConflicts,
                                DeviceSource.OTHER_DEVICE,
                                timestamp,
                                deviceType));
                ebuild.onSuccess(uploadCallback);
                ebuild.setCacheable(true);
                ebuild.build();

            }

        }
    };
    /**
     * Saves the remote orders to the database on a separate thread.
     */
    private class SaveThread extends Thread {
        /**
         * The constructor replaces this with the caller's list without copying it, so the caller
         * must not change that list while the thread runs.
         */
        List<Order> pending = new ArrayList<Order>();

        public SaveThread(List<Order> toSave) {
            pending = toSave;
        }

        @Override
        public void run() {
            super.run();
            // SYNC_LOCK is static, so saves from every instance run one at a time; inventory
            // adjustments for a batch finish before that batch is saved.
            synchronized (SYNC_LOCK) {
                for (Order order : pending) {
                    getOrderService().applyInventoryAdjustments(order);
                }

                getOrderService().saveOrders(pending, false);

                // Posted from inside the lock, after saveOrders returns, so the flag and the
                // search reset are applied on the handler's thread only after the save.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TordeRioApplication.startupPending.set(true);
                        TagDialogView helper = TordeRioApplication.uiHelper;
                        if (helper != null) {
                            helper.clearSearch();
                        }
                    }
                });
            }
        }
    }

    /**
     * Callback to handle upload callbacks.
     */
    private Callback<AuthResult<SyncResult<Order>>, Void> uploadCallback
            = new SimpleCallback<AuthResult<SyncResult<Order>>, Void>() {
        // The UI reset is posted to the handler, but the result is forwarded on whichever thread
        // calls onResult, so the caller may see it before the reset runs.
        @Override
        public void onResult(String key, AuthResult<SyncResult<Order>> result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TordeRioApplication.startupPending.set(true);
                    TagDialogView helper = TordeRioApplication.uiHelper;
                    if (helper != null) {
                        helper.clearSearch();

                    }
                }
            });
            OrderSyncTask2.this.getCallback().onResult(
                    getKey(),
                    result);
        }
    };

    /**
     * Report the conflicts that were found during the sync.
     *
     * @param remote The list of remote conflicting items.
     * @param local  The list of local conflicting items.
     */
    private void reportConflicts(List<Order> remote, List<Order> local) {
        // The auth status is AUTH_OK even though the sync conflicted, so callers must check the
        // SyncStatus. setCount carries the device type, not an item count.
        AuthResult<SyncResult<Order>> answer = new AuthResult<SyncResult<Order>>();
        answer.setStatus(AuthStatus.AUTH_OK);
        SyncResult<Order> result = new SyncResult<Order>();
        result.setRemoteItems(remote);
        result.setLocalItems(local);
        result.setStatus(SyncStatus.SYNC_CONFLICT);
        result.setCount(deviceType);
        answer.setResult(result);

        OrderSyncTask2.this.getCallback().onResult(
                getKey(),
                answer);
    }


    /**
     * Report that we have encountered a sync failure.
     */
    private void reportFailure() {
        // Used when there is no network; no items are set and the count again holds the device
        // type.
        AuthResult<SyncResult<Order>> answer = new AuthResult<SyncResult<Order>>();
        answer.setStatus(AuthStatus.AUTH_OK);
        SyncResult<Order> result = new SyncResult<Order>();
        result.setStatus(SyncStatus.SYNC_FAILED);
        result.setCount(deviceType);
        answer.setResult(result);

        OrderSyncTask2.this.getCallback().onResult(
                getKey(),
                answer);
    }

    /**
     * Accessor for the controller.
     *
     * @return The controller instance
     */
    protected OrderController getOrderService() {
        return orderService;
    }

    @Override
    public void cancel() {
    }

    /**
     * Runs after a successful token refresh and asks for orders changed since the stored update
     * time under the key "order".
     */
    @Override
    protected void onRefreshSuccess() {
        // Check network.
        if (ConnectivityUtil.isConnected(getContext())) {
            // Fetch last modified time from preferences.
            long localLastModified = preferences.getLastUpdateTime("order");

            // Schedule up processing.
            ExecutionBuilder ebuild = AgentHub.prepareWithTag(this,
                    new LoadOrderByIdTask(localLastModified));

            ebuild.onSuccess(syncCallback);
            ebuild.setCacheable(true);
            ebuild.build();
        } else {
            // No network: report a sync failure.
            reportFailure();
        }
    }

    @Override
    protected void onRefreshFailure() {
        // The result is null, so callers must check the status before reading it.
        AuthResult<SyncResult<Order>> answer = new AuthResult<SyncResult<Order>>();
        answer.setStatus(AuthStatus.AUTH_FAILURE);
        answer.setResult(null);
        this.getCallback().onResult(getKey(), answer);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public String getKey() {
        // The key is the class name only, so every instance shares one key whatever its device
        // type.
        if (cachedKey == null) {
            cachedKey = OrderSyncTask2.class.getCanonicalName();
        }

        return cachedKey;
    }

    /**
     * Public and static, so any code that locks it is serialized with the save thread.
     */
    public static final Object SYNC_LOCK = new Object();
}
