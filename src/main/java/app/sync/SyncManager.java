/*
 * Runs a full data sync as a chain of asynchronous tasks, each started through AgentHub and
 * continued from its callback, which stores that step's outcome in a boolean flag and launches the
 * next task. A chain begins from startBackgroundSync (after connectivity and subscription checks)
 * or from logout (after a pending-changes check), and both reach startSync, which proceeds only
 * from IDLE. After notes, finishSync reports whether every flag is true and resets to IDLE. A step
 * whose AuthResult is not AUTH_OK reports onSyncFailed and resets instead, ending the chain.
 */
package app.sync;

import android.content.Context;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.account.task.ListSyncTask;
import app.account.task.OrderSyncTask2;
import app.account.task.RetryingSyncTask;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task3.SubscriptionCheckTask;
import app.customers.model.Customer;
import app.data.note.model.Note;
import app.net.util.ConnectivityUtil;
import app.inventory.task.InventorySyncAgent;
import app.order.model.Order;
import app.pending.PendingChecker;
import app.product.task.ProductSyncTask;
import app.reminder.model.Reminder;
import app.reminders.sync.ReminderSync;
import app.sync.customers.CustomerPullTask;
import app.sync.customers.ListAccountsTask;
import app.sync.customers.SyncAccountsTask;
import app.sync.model.SyncResult;
import app.sync.task.NoteSyncTask;
import app.tasks.LoginTask;

import java.util.List;

/**
 * Manager for synchronizing data
 */
public class SyncManager {
    static final String TAG = "b";

    /**
     * Callback to be used in data synchronization queries
     * @param <T> generic resource type
     */
    public abstract class SyncResultCallback<T> extends SimpleCallback<AuthResult<T>, Void> {

        /**
         * Receives the unwrapped payload only when the result's status is AUTH_OK; each
         * implementation here records a flag and starts the next step.
         */
        public abstract void onSuccess(T data);

        /**
         * As an inner class it reaches the manager's listener and resetSyncState, so a non-OK
         * status ends the running chain, notifies onSyncFailed and returns to IDLE, letting a
         * later start be accepted.
         */
        @Override
        public void onResult(String tag, AuthResult<T> result) {
            if (result.getStatus() == AuthStatus.AUTH_OK) {
                onSuccess(result.getResult());
            } else {
                if (listener != null) {
                    listener.onSyncFailed();
                }
                resetSyncState();
            }
        }
    }

    /**
     * Receives the outcome of a chain: onCancelled when there is no connection, and onSyncFailed
     * when a step's auth status is not AUTH_OK.
     */
    public interface SyncListener {
        /**
         * Called when synchronization has finished
         * @param isSyncComplete
         */
        void onUpdate(boolean isSyncComplete);
        void onCancelled();
        void onSyncFailed();
    }
    /**
     * IDLE is the only state from which startSync and resetAndCheckSubscription start a chain; the
     * state chosen at start decides the branch taken in onCustomersSynced.
     */
    public enum SyncStatus {
        IDLE,
        SYNCING,
        SYNCING_BACKGROUND,
        SYNCING_LOGOUT
    }

    /**
     * Handles the CustomerPullTask step and passes its outcome to onCustomersSynced.
     */
    private Callback<AuthResult<SyncResult<Customer>>, Void> catalogCallback = new
        SyncResultCallback<SyncResult<Customer>>() {
        @Override
        public void onSuccess(SyncResult<Customer> result) {
            // Compared with the model's SyncStatus, a different enum from the nested one, hence
            // the full name; anything but SYNC_OK stores false, yet the chain still continues.
            onCustomersSynced(result.getStatus().equals(app.sync.model.SyncStatus.SYNC_OK));
        }
    };
    /**
     * Handles the OrderSyncTask2 step and forwards its status and count to onOrdersSynced.
     */
    private Callback<AuthResult<SyncResult<Order>>, Void> keysCallback = new
        SyncResultCallback<SyncResult<Order>> () {
        @Override
        public void onSuccess(SyncResult<Order> result) {
            onOrdersSynced(result.getStatus().equals(app.sync.model.SyncStatus.SYNC_OK),
                    result.getCount());
        }
    };
    /**
     * Handles the LoginTask step; its Boolean payload becomes tagsSynced.
     */
    private Callback<AuthResult<Boolean>, Void> ordersCallback = new
        SyncResultCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {
            onTagsSynced(result);
        }
    };
    /**
     * Handles the ReminderSync step and leads on to notes.
     */
    private Callback<AuthResult<SyncResult<Reminder>>, Void> inventoryCallback = new
        SyncResultCallback<SyncResult<Reminder>>() {
        @Override
        public void onSuccess(SyncResult<Reminder> result) {
            onRemindersSynced(result.getStatus().equals(app.sync.model.SyncStatus.SYNC_OK));
        }
    };
    /**
     * Handles the NoteSyncTask step, the last one, which leads to finishSync.
     */
    private Callback<AuthResult<SyncResult<Note>>, Void> remindersCallback = new
        SyncResultCallback<SyncResult<Note>>() {
        @Override
        public void onSuccess(SyncResult<Note> result) {
            onNotesSynced(result.getStatus().equals(app.sync.model.SyncStatus.SYNC_OK));
        }
    };


    /**
     * When the catalog has finished syncing
     */
    private boolean catalogSynced;

    /**
     * When customers have finished syncing
     */
    private boolean customersSynced;

    /**
     * When keys have finished syncing
     */
    boolean keysSynced;

    /**
     * When orders have finished syncing
     */
    private boolean ordersSynced;

    /**
     * When inventory has finished syncing
     */
    private boolean inventorySynced;

    /**
     * When tags have finished syncing
     */
    private boolean tagsSynced;

    /**
     * When reminders have finished syncing
     */
    private boolean remindersSynced;

    /**
     * When notes have finished syncing
     */
    private boolean notesSynced;

    /**
     * When promotions have finished syncing
     */
    boolean promotionsSynced;

    private Context context;
    /**
     * May be null; every notification checks it first.
     */
    private SyncListener listener;
    public SyncStatus status = SyncStatus.IDLE;

    public SyncManager(Context context) {
        this.context = context;
    }

    /**
     * Returns to IDLE and clears every step flag except catalogSynced, which each chain overwrites
     * in onCatalogSynced before finishSync reads it.
     */
    private void resetSyncState() {
        status = SyncStatus.IDLE;
        customersSynced = false;
        keysSynced = false;
        ordersSynced = false;
        inventorySynced = false;
        tagsSynced = false;
        remindersSynced = false;
        notesSynced = false;
        promotionsSynced = false;
    }

    private void setStatus(SyncStatus status) {
        this.status = status;
    }

    /**
     * The IDLE check makes a second start during a running chain a no-op; logout resets first so
     * that its start always proceeds.
     */
    final void startSync(SyncStatus status) {
        if (this.status.equals(SyncStatus.IDLE)) {
            setStatus(status);
            syncAll();
        }
    }

    /**
     * Runs InventorySyncAgent; its payload sets inventorySynced, then promotions are pulled.
     */
    private final void syncCustomers() {
        ExecutionBuilder builder = AgentHub.prepare(new InventorySyncAgent(context));
        builder.onCancel(new SyncResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                onInventorySynced(result);
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Used on the logout path when accounts exist: SyncAccountsTask runs, and on success the chain
     * rejoins at syncKeys without storing its payload.
     */
    private final void syncCatalogAndCheck() {
        ExecutionBuilder builder = AgentHub.prepare(new SyncAccountsTask(context));
        builder.onCancel(new SyncResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                syncKeys();
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Branches on the account list: a list of two customers leads to syncCatalogAndCheck, while
     * null or empty goes straight to syncKeys. This plain SimpleCallback does no AUTH_OK check and
     * no failure reset.
     */
    private void checkCustomers() {
        ExecutionBuilder builder = AgentHub.prepare(new ListAccountsTask(context));
        builder.onCancel(new SimpleCallback<List<Customer>, Void>() {
            @Override
            public void onResult(String tag, List<Customer> result) {
                if (result != null && result.size() > 0) {
                    syncCatalogAndCheck();
                } else {
                    syncKeys();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }


    private final void syncNotes() {
        ExecutionBuilder builder = AgentHub.prepare(new NoteSyncTask(context));
        builder.onCancel(remindersCallback);
        builder.setCacheable(true);
        builder.build();
    }

    private final void syncReminders() {
        ExecutionBuilder builder = AgentHub.prepare(new ReminderSync(context));
        builder.onCancel(inventoryCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Synchronized so two concurrent starts cannot both pass the IDLE check and reset each other's
     * flags.
     */
    private synchronized void resetAndCheckSubscription(SyncStatus status) {
        if (this.status != SyncStatus.IDLE) {
            return;
        }
        // Only an idle manager starts a chain; the reset clears the last chain's flags before the
        // subscription check.
        resetSyncState();
        checkSubscription(status);
    }

    /**
     * Only a true payload reaches startSync with the status captured here; false or null leaves
     * the manager IDLE from the earlier reset, and no listener method is called.
     */
    private void checkSubscription(final SyncStatus status) {
        ExecutionBuilder builder = AgentHub.prepare(new SubscriptionCheckTask(context));
        builder.onCancel(new SyncResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result != null && result) {
                    String msg = "getConsultantSubscriptionStatus result" + result;
                    startSync(status);
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * syncComplete is the AND of all nine flags, so one false step (remindersSynced false, the
     * rest true) reports onUpdate(false); the reset then reopens the manager for the next start.
     */
    private void finishSync() {
        String msg = "mSyncStatusCatalog:" + catalogSynced;
        msg = "mSyncStatusCustomers:" + customersSynced;
        msg = "mSyncStatusKeys:" + keysSynced;
        msg = "mSyncStatusOrders:" + ordersSynced;
        msg = "mSyncStatusInventory:" + inventorySynced;
        msg = "mSyncStatusTags:" + tagsSynced;
        msg = "mSyncStatusReminders:" + remindersSynced;
        msg = "mSyncStatusNotes:" + notesSynced;
        msg = "mSyncStatusPromotions:" + promotionsSynced;
        boolean syncComplete = catalogSynced && customersSynced && keysSynced && ordersSynced &&
                inventorySynced && tagsSynced && remindersSynced && notesSynced &&promotionsSynced;

        if (listener != null) {
            listener.onUpdate(syncComplete);
        }
        resetSyncState();
    }

    /**
     * Picks the next step by how the chain was started: background goes straight to keys, while
     * logout checks accounts first; with any other status no step follows and finishSync is not
     * reached.
     */
    final void onCustomersSynced(boolean result) {
        customersSynced = result;
        if (status == SyncStatus.SYNCING_BACKGROUND) {
            syncKeys();
        } else if (status == SyncStatus.SYNCING_LOGOUT) {
            checkCustomers();
        }
    }

    /**
     * Catalog is the first step; its outcome leads to inventory.
     */
    final void onCatalogSynced(boolean result) {
        catalogSynced = result;
        syncCustomers();
    }

    final void onInventorySynced(boolean result) {
        inventorySynced = result;
        syncPromotions();
    }

    final void onNotesSynced(boolean result) {
        notesSynced = result;
        finishSync();
    }

    /**
     * ordersSynced becomes true whatever result is, and size only goes into a local string; the
     * chain then runs LoginTask.
     */
    final void onOrdersSynced(boolean result, int size) {
        String msg = "onOrderListSyncComplete() id:" + size;
        ordersSynced = true;
        syncOrders();
    }

    final void onRemindersSynced(boolean result) {
        remindersSynced = result;
        syncNotes();
    }

    final void onTagsSynced(boolean result) {
        tagsSynced = result;
        syncReminders();
    }

    /**
     * Callbacks keep advancing the chain afterwards, only without notifications.
     */
    public void clearListener() {
        this.listener = null;
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    /**
     * Without a connection nothing starts and the listener gets onCancelled.
     */
    public void startBackgroundSync() {
        if (ConnectivityUtil.isConnected(context)) {
            resetAndCheckSubscription(SyncStatus.SYNCING_BACKGROUND);
        } else {
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }

    /**
     * Shared rejoin point of the background and logout paths; RetryingSyncTask's payload goes into
     * keysSynced before tags.
     */
    protected final void syncKeys() {
        ExecutionBuilder builder = AgentHub.prepare(new RetryingSyncTask(context));
        builder.onCancel(new SyncResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                keysSynced = result;
                syncTags();
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Runs CustomerPullTask with false; catalogCallback then feeds onCustomersSynced.
     */
    public final void syncPromotions() {
        ExecutionBuilder builder = AgentHub.prepare(
                new CustomerPullTask(context, false));
        builder.onCancel(catalogCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Skips the subscription check. A true PendingChecker result resets even a running chain to
     * IDLE so that startSync proceeds, while false reports onUpdate(true) with no sync; the
     * Boolean is unboxed, so it must not be null.
     */
    public void logout() {
        if (ConnectivityUtil.isConnected(context)) {
            ExecutionBuilder builder = AgentHub.prepare(new PendingChecker());
            builder.onCancel(new SimpleCallback<Boolean, Void>() {
                @Override
                public void onResult(String tag, Boolean result) {
                    if (result) {
                        resetSyncState();
                        startSync(SyncStatus.SYNCING_LOGOUT);
                    } else if (listener != null) {
                        listener.onUpdate(true);
                    }
                }
            });
            builder.setCacheable(true);
            builder.build();
        } else {
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }

    /**
     * First step of every chain, tagged with this manager and given the application context;
     * unlike the other steps its callback goes to onSuccess. Called directly while IDLE, the chain
     * stops at onCustomersSynced.
     */
    public void syncAll() {
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ProductSyncTask(context.getApplicationContext()));
        builder.onSuccess(new SyncResultCallback<SyncResult<Boolean>>() {
            @Override
            public void onSuccess(SyncResult<Boolean> result) {
                onCatalogSynced(result.getStatus() == app.sync.model.SyncStatus.SYNC_OK);
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Runs LoginTask, whose result reaches onTagsSynced through ordersCallback.
     */
    public final void syncOrders() {
        ExecutionBuilder builder = AgentHub.prepare(new LoginTask(context));
        builder.onCancel(ordersCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * ListSyncTask's payload is stored in promotionsSynced before OrderSyncTask2 runs.
     */
    final void syncTags() {
        ExecutionBuilder builder = AgentHub.prepare(new ListSyncTask(context));
        builder.onCancel(new SyncResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                promotionsSynced = result;
                syncInventory();
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Runs OrderSyncTask2 with 0; keysCallback passes its status and count to onOrdersSynced.
     */
    final void syncInventory() {
        ExecutionBuilder builder = AgentHub.prepare(
                new OrderSyncTask2(context, 0));
        builder.onCancel(keysCallback);
        builder.setCacheable(true);
        builder.build();
    }
}
