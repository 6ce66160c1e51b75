/*
 * Finishes an order sync. Server copies from another device are saved locally first; then, if the
 * device is online, an InventoryDeliveryTask runs through AgentHub and its answer becomes one
 * AuthResult wrapping a SyncResult. Every outcome goes through report(), which puts the tag in the
 * count field. The key also carries the tag, so callers can tell syncs apart. An auth failure in
 * the delivery step triggers refreshToken(true) while canRetry() holds.
 */
package app.account.task;

import android.content.Context;

import java.util.List;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.base.ServiceLocator;
import app.net.util.ConnectivityUtil;
import app.order.model.Order;
import app.search.model.SearchErrorInfo;
import app.sync.LastUpdateStore;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;

/**
 * Second half of the order sync: with OTHER_DEVICE the given server copies replace the local ones,
 * then the orders pending push go out through InventoryDeliveryTask. On success the pull's server
 * time is saved as the "order" last update. The tag comes back as the result's count.
 */
public class OrderSyncTask extends BaseServiceTask<AuthResult<SyncResult<Order>>, Void> {

    private final List<Order> orders;
    private final DeviceSource source;
    private final long timestamp;
    private final int tag;

    public OrderSyncTask(Context context, List<Order> orders, DeviceSource source, long timestamp, int tag) {
        super(context);
        this.orders = orders;
        this.source = source;
        this.timestamp = timestamp;
        this.tag = tag;
    }

    @Override
    protected void execute() {
        // Push status 0 is set on each incoming order before saving. The save runs before the
        // connectivity check, so the copies are kept even when the device is offline.
        if (source == DeviceSource.OTHER_DEVICE && orders != null && !orders.isEmpty()) {
            for (Order order : orders) {
                order.setPushStatus(0);
            }
            getService().saveOrders(orders, false);
        }
        if (!ConnectivityUtil.isConnected(getContext())) {
            report(AuthStatus.AUTH_OK, SyncStatus.SYNC_FAILED);
            return;
        }
        ExecutionBuilder<AuthResult<SearchErrorInfo>, Void> builder = AgentHub.prepareFor(getExecutor(), new InventoryDeliveryTask());
        builder.onSuccess(new SimpleCallback<AuthResult<SearchErrorInfo>, Void>() {
            @Override
            public void onResult(String key, AuthResult<SearchErrorInfo> result) {
                // A non-OK auth status from the delivery task is handled like an AuthException in
                // the other tasks: refresh if a retry is left, otherwise report AUTH_FAILURE.
                if (result.getStatus() != AuthStatus.AUTH_OK) {
                    if (canRetry()) {
                        refreshToken(true);
                    } else {
                        onRefreshFailure();
                    }
                } else if (result.getResult().isSuccessful()) {
                    // The pull's server time is stored only after a successful delivery, so a
                    // failed push leaves the previous "order" last update in place.
                    ServiceLocator.get(LastUpdateStore.class).saveLastUpdateTime(getContext(), "order", timestamp);
                    report(AuthStatus.AUTH_OK, SyncStatus.SYNC_OK);
                } else {
                    report(AuthStatus.AUTH_OK, SyncStatus.SYNC_FAILED);
                }
            }
        });
        builder.build();
    }

    private void report(AuthStatus status, SyncStatus syncStatus) {
        AuthResult<SyncResult<Order>> answer = new AuthResult<>();
        answer.setStatus(status);
        SyncResult<Order> result = new SyncResult<>();
        result.setStatus(syncStatus);
        result.setCount(tag);
        answer.setResult(result);
        getCallback().onResult(getKey(), answer);
    }

    @Override
    protected void onRefreshFailure() {
        report(AuthStatus.AUTH_FAILURE, SyncStatus.SYNC_FAILED);
    }

    @Override
    public String getKey() {
        return OrderSyncTask.class.getCanonicalName() + tag;
    }

    @Override
    public void cancel() {
    }
}
