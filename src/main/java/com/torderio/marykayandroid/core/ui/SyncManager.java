/*
 * Runs background tasks through AgentHub and turns their results into view updates. Each
 * overridden action method builds an ExecutionBuilder tagged with this object, attaches a
 * listener, marks it cacheable and starts it with build(). For customers, reminders, notes and
 * orders, a first sync can end in a state other than OK or failed. The listener then shows both
 * item lists through view.showTags, and once the user answers it runs a second task for the chosen
 * DeviceSource, whose result goes to the matching post-conflict listener. Finished syncs go
 * through the on*Synced methods, which reload the stored items and, if any exist, start one more
 * sync task. Most listeners call view.hideLoading() when the AuthStatus is not AUTH_OK; context,
 * session and view are set once in the constructor and shared by all of them.
 */
package com.torderio.marykayandroid.core.ui;

import android.content.Context;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.callback.SimpleCallback;
import agent.callback.Callback;
import app.auth.task3.AuthCheckTask;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.session.AppSession;
import app.auth.task.AuthenticatedTask;
import data.type.DataType;
import app.search.model.SearchErrorInfo;
import app.customers.model.Customer;
import app.sync.customers.CustomerPullTask;
import app.sync.customers.CustomerPushTask;
import app.sync.customers.ListAccountsTask;
import app.sync.customers.SyncAccountsTask;
import app.inventory.task.InventorySyncAgent;
import app.data.note.model.Note;
import app.sync.task.AuthCheckSyncTask;
import app.sync.task.InventorySyncTask;
import app.sync.task.NoteSyncTask;
import app.sync.task.ProductPullTask;
import app.order.model.Order;
import app.account.task.ListSyncTask;
import app.account.task.OrderListTask;
import app.account.task.OrderSyncTask;
import app.account.task.OrderSyncTask2;
import app.account.task.RetryingSyncTask;
import app.product.task.ProductSyncTask;
import app.reminder.model.Reminder;
import app.reminders.sync.AllItemsFetchTask;
import app.reminders.sync.SyncOrdersTask;
import app.reminders.sync.ReminderSync;
import app.reminders.sync.RemindersSyncTask;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;
import app.tasks.LoginTask;

import com.torderio.marykayandroid.application.TordeRioApplication;

import java.util.List;

/**
 * Runs the load and sync tasks of each data type and reports their results to the view.
 */
public class SyncManager implements ActionCallbacks {

    /**
     * Log tag; the log messages below are built but not written out
     */
    private static final String TAG = "e";

    /**
     * Context the tasks run with
     */
    protected Context context;

    /**
     * Session passed to the authenticated tasks
     */
    protected AppSession sessionStore;

    /**
     * View the results are shown in
     */
    protected TagDialogView view;

    /**
     * Listener of the authentication check
     */
    private Callback<AuthResult<Boolean>, Void> loginListener = new SimpleCallback<AuthResult<Boolean>, Void>() {
        // Receives the result of the AuthCheckTask started by onStop. The view is dismissed only
        // when the auth status is AUTH_OK and the Boolean result is true. An auth failure, or
        // AUTH_OK with false, only hides the loading state and leaves the view open. Because &&
        // short-circuits, getResult() is read only after AUTH_OK has been seen.
        @Override
        public void onCompletion(String key, AuthResult<Boolean> result) {
            String statusLog = "onCompletion() " + result.getStatus();
            if (result.getStatus().equals(AuthStatus.AUTH_OK) && result.getResult()) {
                view.dismissView();
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Listener of the customer sync after a conflict was resolved
     */
    private Callback<AuthResult<SyncResult<Customer>>, Void> customerSyncListener = new SimpleCallback<AuthResult<SyncResult<Customer>>, Void>() {

        // Receives the result of the CustomerPushTask started from the conflict dialog. Both
        // outcomes go through onCustomerSynced with the same sync source, so stored customers are
        // reloaded either way; only the success flag differs. An auth failure skips the reload and
        // just hides loading.
        @Override
        public void onCompletion(String key, AuthResult<SyncResult<Customer>> result) {
            String statusLog = "mCustomerListSyncPostConflictAgentListener.onCompletion() " + result.getStatus();

            if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                if (result.getResult().getStatus().equals(SyncStatus.SYNC_OK)) {
                    onCustomerSynced(true, result.getResult().getSyncSource());
                } else {
                    onCustomerSynced(false, result.getResult().getSyncSource());
                }

                String resultLog = "Customer Sync result:" + result.getResult();
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Listener of the first customer sync; asks the user to resolve conflicts
     */
    private Callback<AuthResult<SyncResult<Customer>>, Void> customerPreSyncListener = new SimpleCallback<AuthResult<SyncResult<Customer>>, Void>() {

        // Receives the first customer sync, started by setAnimating. SYNC_OK and SYNC_FAILED
        // report straight away. SYNC_CONFLICT opens the conflict dialog. Any other status changes
        // nothing in the view, but the isComplete check at the end still runs.
        @Override
        public void onCompletion(String key, AuthResult<SyncResult<Customer>> result) {
            String statusLog = "mCustomerListSyncPreConflictAgentListener.onCompletion() " + result.getStatus();

            if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                SyncResult<Customer> syncResult = result.getResult();


                if (syncResult.getStatus().equals(SyncStatus.SYNC_OK)) {
                    onCustomerSynced(true, result.getResult().getSyncSource());
                } else if (syncResult.getStatus().equals(SyncStatus.SYNC_FAILED)) {
                    onCustomerSynced(false, result.getResult().getSyncSource());
                } else if (syncResult.getStatus().equals(SyncStatus.SYNC_CONFLICT)) {
                    // Both lists are captured as final locals because the anonymous dialog handler
                    // below reads them later, when the user answers. Java only lets inner classes
                    // capture final or effectively final locals.
                    final List<Customer> remoteItems = syncResult.getRemoteItems();
                    final List<Customer> localItems = syncResult.getLocalItems();

                    MessageDialogFragment.ResultListener conflictDialogHandler = new MessageDialogFragment.ResultListener() {
                        @Override
                        public void onDialogResult(MessageDialogFragment.DialogResult which) {
                            // A POSITIVE answer keeps this device's data. Every other DialogResult
                            // value, whatever it is, selects OTHER_DEVICE.
                            DeviceSource preferredSource = (which == MessageDialogFragment.DialogResult.POSITIVE) ?
                                    DeviceSource.THIS_DEVICE :
                                    DeviceSource.OTHER_DEVICE;

                            // Inside the handler, this is the anonymous ResultListener and not the
                            // SyncManager, so this push is tagged differently from the other
                            // tasks. The push receives the remote list, the local list, the chosen
                            // source and the timestamp of the first sync result.
                            ExecutionBuilder builder =
                                    AgentHub.prepareWithTag(this,
                                            new CustomerPushTask(
                                                    context.getApplicationContext(),
                                                    remoteItems,
                                                    localItems,
                                                    preferredSource,
                                                    result.getResult().getTimestamp()));
                            // The post-conflict listener handles the push result, so the dialog
                            // path ends in onCustomerSynced just like the direct OK and failed
                            // paths. The field is read when the callback fires, after construction
                            // has initialized every listener field.
                            builder.onSuccess(customerSyncListener);
                            builder.setCacheable(true);
                            builder.build();
                        }
                    };

                    // Show customer conflict dialog...
                    view.showTags(DataType.CUSTOMER,
                            remoteItems,
                            localItems,
                            conflictDialogHandler);
                }

                // This check runs after every status branch, including the conflict one. The order
                // sync can therefore start before the user has answered the customer conflict
                // dialog. It passes 0 as the second argument, where onItemStateChanged passes its
                // syncType.
                if (result.isComplete()) {
                    // Sync orders next
                    ExecutionBuilder builder =
                            AgentHub.prepareWithTag(this,
                                    new OrderSyncTask2(context.getApplicationContext(), 0));
                    builder.onSuccess(orderPreSyncListener);
                    builder.setCacheable(true);
                    builder.build();
                }
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Listener of the reminder sync after a conflict was resolved
     */
    private Callback<AuthResult<SyncResult<Reminder>>, Void> reminderSyncListener = new SimpleCallback<AuthResult<SyncResult<Reminder>>, Void>() {

        // Receives the result of the conflict push for reminders. onReminderSynced takes no sync
        // source, so a reminder sync never reaches showFailure. It only reloads reminders and sets
        // the view's visibility flag.
        @Override
        public void onCompletion(String key, AuthResult<SyncResult<Reminder>> result) {
            String statusLog = "mReminderListSyncPostConflictAgentListener.onCompletion() " + result.getStatus();

            if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                if (result.getResult().getStatus().equals(SyncStatus.SYNC_OK)) {
                    onReminderSynced(true);
                } else {
                    onReminderSynced(false);
                }

                String resultLog = "Reminder Sync result:" + result.getResult();
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Listener of the first reminder sync; asks the user to resolve conflicts
     */
    private Callback<AuthResult<SyncResult<Reminder>>, Void> reminderPreSyncListener = new SimpleCallback<AuthResult<SyncResult<Reminder>>, Void>() {

        // Receives the first reminder sync, started by onRefresh. Unlike the customer listener,
        // the final else catches every status other than SYNC_OK and SYNC_FAILED and treats it as
        // a conflict. It also starts no follow-on sync of another data type.
        @Override
        public void onCompletion(String key, AuthResult<SyncResult<Reminder>> result) {
            String statusLog = "mReminderListSyncPreConflictAgentListener.onCompletion() " + result.getStatus();

            if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                SyncResult<Reminder> syncResult = result.getResult();
                if (syncResult.getStatus().equals(SyncStatus.SYNC_OK)) {
                    onReminderSynced(true);
                } else if (syncResult.getStatus().equals(SyncStatus.SYNC_FAILED)) {
                    onReminderSynced(false);
                } else { // Conflict
                    final List<Reminder> remoteItems = syncResult.getRemoteItems();
                    final List<Reminder> localItems = syncResult.getLocalItems();

                    MessageDialogFragment.ResultListener conflictDialogHandler = new MessageDialogFragment.ResultListener() {
                        @Override
                        public void onDialogResult(MessageDialogFragment.DialogResult which) {
                            DeviceSource preferredSource = (which == MessageDialogFragment.DialogResult.POSITIVE) ?
                                    DeviceSource.THIS_DEVICE :
                                    DeviceSource.OTHER_DEVICE;

                            // Runs SyncOrdersTask with both reminder lists, the chosen source and
                            // the first result's timestamp. The result goes to
                            // reminderSyncListener, and the task is again tagged with the dialog
                            // handler rather than the SyncManager.
                            ExecutionBuilder builder =
                                    AgentHub.prepareWithTag(this,
                                            new SyncOrdersTask(
                                                    context.getApplicationContext(),
                                                    remoteItems,
                                                    localItems,
                                                    preferredSource,
                                                    result.getResult().getTimestamp()));
                            builder.onSuccess(reminderSyncListener);
                            builder.setCacheable(true);
                            builder.build();
                        }
                    };

                    // Show reminder conflict dialog...
                    view.showTags(DataType.REMINDER,
                            remoteItems,
                            localItems,
                            conflictDialogHandler);
                }

                String resultLog = "Reminder Sync result:" + result.getResult();
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Listener of the note sync after a conflict was resolved
     */
    private Callback<AuthResult<SyncResult<Note>>, Void> noteSyncListener = new SimpleCallback<AuthResult<SyncResult<Note>>, Void>() {

        // Receives the result of the note conflict push. Both outcomes go through onNoteSynced
        // with the sync source, so a customer-type error suppresses the notes selection there.
        @Override
        public void onCompletion(String key, AuthResult<SyncResult<Note>> result) {
            String statusLog = "mNoteListSyncPostConflictAgentListener.onCompletion() " + result.getStatus();

            if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                if (result.getResult().getStatus().equals(SyncStatus.SYNC_OK)) {
                    onNoteSynced(true, result.getResult().getSyncSource());
                } else {
                    onNoteSynced(false, result.getResult().getSyncSource());
                }

                String resultLog = "Note Sync result:" + result.getResult();
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Listener of the first note sync; asks the user to resolve conflicts
     */
    private Callback<AuthResult<SyncResult<Note>>, Void> notePreSyncListener = new SimpleCallback<AuthResult<SyncResult<Note>>, Void>() {

        // Receives the first note sync, started by onDismiss. As with reminders, any status other
        // than SYNC_OK or SYNC_FAILED is handled as a conflict.
        @Override
        public void onCompletion(String key, AuthResult<SyncResult<Note>> result) {
            String statusLog = "mNoteListSyncPreConflictAgentListener.onCompletion() " + result.getStatus();

            if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                SyncResult<Note> syncResult = result.getResult();
                if (syncResult.getStatus().equals(SyncStatus.SYNC_OK)) {
                    onNoteSynced(true, result.getResult().getSyncSource());
                } else if (syncResult.getStatus().equals(SyncStatus.SYNC_FAILED)) {
                    onNoteSynced(false, result.getResult().getSyncSource());
                } else {
                    final List<Note> remoteItems = syncResult.getRemoteItems();
                    final List<Note> localItems = syncResult.getLocalItems();

                    MessageDialogFragment.ResultListener conflictDialogHandler = new MessageDialogFragment.ResultListener() {
                        @Override
                        public void onDialogResult(MessageDialogFragment.DialogResult which) {
                            DeviceSource preferredSource = (which == MessageDialogFragment.DialogResult.POSITIVE) ?
                                    DeviceSource.THIS_DEVICE :
                                    DeviceSource.OTHER_DEVICE;

                            // Only the remote notes and not the local ones are passed to this
                            // task, unlike the customer and reminder pushes. The local notes
                            // appear only in the dialog.
                            ExecutionBuilder builder =
                                    AgentHub.prepareWithTag(this,
                                            new InventorySyncTask(
                                                    context.getApplicationContext(),
                                                    remoteItems,
                                                    preferredSource,
                                                    result.getResult().getTimestamp()));
                            builder.onSuccess(noteSyncListener);
                            builder.setCacheable(true);
                            builder.build();
                        }
                    };

                    // Show note conflict dialog...
                    view.showTags(DataType.NOTES,
                            remoteItems,
                            localItems,
                            conflictDialogHandler);
                }

                String resultLog = "Note Sync result:" + result.getResult();
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Listener of the order sync after a conflict was resolved
     */
    private Callback<AuthResult<SyncResult<Order>>, Void> orderSyncListener = new SimpleCallback<AuthResult<SyncResult<Order>>, Void>() {
        // Receives the result of the order conflict push. The SyncResult count is passed through
        // onOrderSynced to view.setItemEnabled, whether or not the sync succeeded.
        @Override
        public void onCompletion(String key, AuthResult<SyncResult<Order>> result) {
            String statusLog = "mOrderListSyncPostConflictAgentListener.onCompletion() " + result.getStatus();

            if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                if (result.getResult().getStatus().equals(SyncStatus.SYNC_OK)) {
                    onOrderSynced(true, result.getResult().getCount(), result.getResult().getSyncSource());
                } else {
                    onOrderSynced(false, result.getResult().getCount(), result.getResult().getSyncSource());
                }

                String resultLog = "Order Sync result:" + result.getResult();
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Listener of the first order sync; asks the user to resolve conflicts
     */
    private Callback<AuthResult<SyncResult<Order>>, Void> orderPreSyncListener = new SimpleCallback<AuthResult<SyncResult<Order>>, Void>() {

        // Receives the first order sync, from customerPreSyncListener or onItemStateChanged. On
        // SYNC_OK the sync source is not forwarded, so showFailure is never called on that path.
        // The failed path forwards the source.
        @Override
        public void onCompletion(String key, AuthResult<SyncResult<Order>> result) {
            String statusLog = "mOrderListSyncPreConflictAgentListener.onCompletion() " + result.getStatus();

            if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                SyncResult<Order> syncResult = result.getResult();
                if (syncResult.getStatus().equals(SyncStatus.SYNC_OK)) {
                    // A null source makes onOrderSynced keep showOrder true. Stored orders then
                    // show their selection whenever any exist.
                    onOrderSynced(true, result.getResult().getCount(), null);
                } else if (syncResult.getStatus().equals(SyncStatus.SYNC_FAILED)) {
                    onOrderSynced(false, result.getResult().getCount(), result.getResult().getSyncSource());
                } else { // Conflict
                    final List<Order> remoteItems = syncResult.getRemoteItems();
                    final List<Order> localItems = syncResult.getLocalItems();

                    MessageDialogFragment.ResultListener conflictDialogHandler = new MessageDialogFragment.ResultListener() {
                        @Override
                        public void onDialogResult(MessageDialogFragment.DialogResult which) {
                            DeviceSource preferredSource = (which == MessageDialogFragment.DialogResult.POSITIVE) ?
                                    DeviceSource.THIS_DEVICE :
                                    DeviceSource.OTHER_DEVICE;

                            // The push gets the remote orders only, plus the first result's
                            // timestamp and count. result.getResult() and syncResult are the same
                            // object, so both values come from the first sync.
                            ExecutionBuilder builder =
                                    AgentHub.prepareWithTag(this,
                                            new OrderSyncTask(
                                                    context.getApplicationContext(),
                                                    remoteItems,
                                                    preferredSource,
                                                    result.getResult().getTimestamp(),
                                                    syncResult.getCount()));
                            builder.onSuccess(orderSyncListener);
                            builder.setCacheable(true);
                            builder.build();
                        }
                    };

                    // Show order conflict dialog...
                    view.showTags(DataType.ORDER,
                            remoteItems,
                            localItems,
                            conflictDialogHandler);
                }

                String resultLog = "Reminder Sync result:" + result.getResult();
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Listener of the tag sync
     */
    private Callback<AuthResult<Boolean>, Void> tagSyncListener = new SimpleCallback<AuthResult<Boolean>, Void>() {
        // Receives the LoginTask result started by onReset. On AUTH_OK the Boolean goes straight
        // to setCreateEnabled; on failure it only hides loading.
        @Override
        public void onCompletion(String key, AuthResult<Boolean> result) {
            String statusLog = "mTagListSyncAgentListener.onCompletion() " + result.getStatus();

            if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                String resultLog = "Tag Sync result:" + result.getResult();

                view.setCreateEnabled(result.getResult());
            } else {
                view.hideLoading();
            }
        }
    };

    /**
     * Only stores the three references and starts no task. Every method below needs these
     * references. Most tasks take context.getApplicationContext() rather than the context itself.
     */
    public SyncManager(Context context, AppSession sessionStore, TagDialogView view) {
        this.context = context;
        this.sessionStore = sessionStore;
        this.view = view;
    }

    /**
     * Runs RetryingSyncTask with the application-wide context. The listener is empty, so neither
     * success nor failure of this task reaches the view.
     */
    @Override
    public final void onStart() {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new RetryingSyncTask(TordeRioApplication.getAppContext()));
        builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
            @Override
            public void onCompletion(String key, AuthResult<Boolean> result) {

            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Loads the stored orders and syncs them if there are any
     */
    private void loadOrders(final boolean flag) {
        // OrderListTask is the one load task built without a context argument.
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new OrderListTask());
        builder.onSuccess(new SimpleCallback<List<Order>, Void>() {
            @Override
            public void onCompletion(String key, List<Order> result) {
                // A null or empty list ends the chain here with no view call at all, including no
                // hideLoading. When flag is false (the sync source reported a customer error), the
                // selection is skipped but syncOrders still runs.
                if (result != null && result.size() > 0) {
                    String sizeLog = "result.size()" + result.size();
                    if (flag) {
                        view.showSelection(DataType.ORDER);
                    }
                    syncOrders();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Loads the stored reminders and syncs them if there are any
     */
    private void loadReminders() {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new AllItemsFetchTask());
        builder.onSuccess(new SimpleCallback<List<Reminder>, Void>() {
            @Override
            public void onCompletion(String key, List<Reminder> result) {
                // Unlike the other loaders, reminders take no flag, so a non-empty list always
                // shows the reminder selection before syncing.
                if (result != null && result.size() > 0) {
                    view.showSelection(DataType.REMINDER);

                    syncReminders();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Reports a finished customer sync and reloads the stored customers
     */
    private void onCustomerSynced(boolean isSuccess, SearchErrorInfo syncSource) {
        // showCustomer becomes false only for a non-null source whose isCustomerError() is true.
        // That failure is shown through TordeRioApplication.uiHelper, while notes and orders use
        // view.showFailure.
        boolean showCustomer = true;

        if (syncSource != null && syncSource.isCustomerError()) {
            showCustomer = false;
            TordeRioApplication.uiHelper.showFailure(syncSource);
        }
        loadCustomers(showCustomer);
        // Runs right after loadCustomers has only started its task, so the loading state reflects
        // the sync outcome, not the reload.
        view.setLoading(isSuccess);
    }

    /**
     * Reports a finished reminder sync and reloads the stored reminders
     */
    private void onReminderSynced(boolean isSuccess) {
        // The reload is started first; visibility is then set from the sync outcome. A later
        // syncReminders result may set it again.
        loadReminders();
        view.setVisible(isSuccess);
    }

    /**
     * Reports a finished note sync and reloads the stored notes
     */
    private void onNoteSynced(boolean isSuccess, SearchErrorInfo syncSource) {
        // Same rule as customers: only a non-null source with a customer error hides the notes
        // selection. In that case the failure is shown through the view.
        boolean showNote = true;
        if (syncSource != null && syncSource.isCustomerError()) {
            showNote = false;
            view.showFailure(syncSource);
        }

        loadNotes(showNote);
        // syncNotes also calls setAcceptEnabled when its auth check succeeds, so whichever call
        // reaches the view last decides the state.
        view.setAcceptEnabled(isSuccess);
    }

    /**
     * Reports a finished order sync and reloads the stored orders
     */
    private void onOrderSynced(boolean isSuccess, int count, SearchErrorInfo syncSource) {
        // Example: a failed sync with count 4 and a source whose isCustomerError() is true shows
        // the failure. It then reloads orders without showing their selection and calls
        // setItemEnabled(false, 4).
        boolean showOrder = true;
        if (syncSource != null && syncSource.isCustomerError()) {
            showOrder = false;
            view.showFailure(syncSource);
        }

        loadOrders(showOrder);

        view.setItemEnabled(isSuccess, count);
    }

    /**
     * Loads the stored customers and syncs them if there are any
     */
    private void loadCustomers(final boolean flag) {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new ListAccountsTask(context.getApplicationContext()));
        builder.onSuccess(new SimpleCallback<List<Customer>, Void>() {
            @Override
            public void onCompletion(String key, List<Customer> result) {
                // Stored customers trigger syncCustomers. That task's listener reports only auth
                // failures and never calls onCustomerSynced, so the load-then-sync chain stops
                // after one round.
                if (result != null && result.size() > 0) {
                    if (flag)
                        view.showSelection(DataType.CUSTOMER);

                    syncCustomers();

                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Loads the stored notes and syncs them if there are any
     */
    private void loadNotes(final boolean flag) {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new ProductPullTask());
        builder.onSuccess(new SimpleCallback<List<Note>, Void>() {
            @Override
            public void onCompletion(String key, List<Note> result) {
                // Same rule as the other loaders: nothing happens on an empty or null list, and
                // flag only controls the selection. The qualified SyncManager.this call is the
                // same as calling syncNotes() directly.
                if (result != null && result.size() > 0) {
                    if (flag)
                        view.showSelection(DataType.NOTES);


                    SyncManager.this.syncNotes();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    @Override
    public final void onStop() {

        // Wraps AuthCheckTask in an AuthenticatedTask carrying the session, so the check runs with
        // the stored session. Its result goes to loginListener, which dismisses the view only on a
        // true result.
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new AuthenticatedTask<Boolean, Void>(context,
                                sessionStore,
                                new AuthCheckTask(context.getApplicationContext())));
        builder.onSuccess(loginListener);
        builder.setCacheable(true);
        builder.build();
    }

    @Override
    public final void onReset() {

        // Runs LoginTask; tagSyncListener turns its Boolean result into the view's create-enabled
        // state.
        ExecutionBuilder builder = AgentHub.prepareWithTag(
                this,
                new LoginTask(context.getApplicationContext()));
        builder.onSuccess(tagSyncListener);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Syncs the stored notes
     */
    private void syncNotes() {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new AuthCheckSyncTask(context.getApplicationContext()));
        // On AUTH_OK the Boolean result decides whether accept is enabled; any other auth status
        // only hides loading.
        builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
            @Override
            public void onCompletion(String key, AuthResult<Boolean> result) {
                if (result.getStatus() == AuthStatus.AUTH_OK) {
                    view.setAcceptEnabled(result.getResult());
                } else {
                    view.hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    private void syncOrders() {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new ListSyncTask(context.getApplicationContext()));
        builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
            @Override
            public void onCompletion(String key, AuthResult<Boolean> result) {
                // Only auth failures are handled; a successful order sync leaves the view
                // unchanged.
                if (result.getStatus() != AuthStatus.AUTH_OK) {
                    view.hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();

    }

    private void syncReminders() {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new RemindersSyncTask(context.getApplicationContext()));
        builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
            @Override
            public void onCompletion(String key, AuthResult<Boolean> result) {
                // On AUTH_OK the Boolean result sets the view's visibility flag, and it may
                // override the value set by onReminderSynced.
                if (result.getStatus() == AuthStatus.AUTH_OK) {
                    view.setVisible(result.getResult());
                } else {
                    view.hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Syncs the stored customers
     */
    private void syncCustomers() {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new SyncAccountsTask(context.getApplicationContext()));
        builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
            @Override
            public void onCompletion(String key, AuthResult<Boolean> result) {
                // As with orders, success is ignored and only an auth failure hides loading.
                if (result.getStatus() != AuthStatus.AUTH_OK) {
                    view.hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    @Override
    public final void onPause() {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new ProductSyncTask(context.getApplicationContext()));
        // This is the only listener that checks the whole result for null; a null result stops
        // refreshing. A SyncResult status other than SYNC_OK or SYNC_FAILED, such as a conflict,
        // leaves the view untouched.
        builder.onSuccess(new SimpleCallback<AuthResult<SyncResult<Boolean>>, Void>() {
            @Override
            public void onCompletion(String key, AuthResult<SyncResult<Boolean>> result) {
                if (result != null) {
                    if (result.getStatus().equals(AuthStatus.AUTH_OK)) {
                        SyncResult<Boolean> syncResult = result.getResult();
                        if (syncResult.getStatus().equals(SyncStatus.SYNC_OK)) {
                            view.setRefreshing(true);
                        } else if (syncResult.getStatus().equals(SyncStatus.SYNC_FAILED)) {
                            view.setRefreshing(false);
                        }
                    } else {
                        view.hideLoading();
                    }
                } else {
                    view.setRefreshing(false);
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    @Override
    public final void onResume() {

        // When the application context is null, nothing runs: no task starts and the view is not
        // touched.
        if (TordeRioApplication.getAppContext() != null) {
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new RetryingSyncTask(TordeRioApplication.getAppContext()));
            builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
                @Override
                public void onCompletion(String key, AuthResult<Boolean> result) {
                    // AUTH_OK with true shows loading, and AUTH_OK with false shows the task's
                    // message. Any other auth status hides loading.
                    if (result.getStatus() == AuthStatus.AUTH_OK) {
                        if (result.getResult()) {
                            view.showLoading();
                        } else {
                            view.showMessage(result.getMessage());
                        }
                    } else {
                        view.hideLoading();
                    }
                }
            });

            builder.setCacheable(true);
            builder.build();
        }
    }

    @Override
    public final void setAnimating(boolean isAnimating) {
        // Starts the customer sync chain; customerPreSyncListener may then start the order sync
        // once the result is complete. The flag is passed only to CustomerPullTask.
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new CustomerPullTask(context.getApplicationContext(), isAnimating));
        builder.onSuccess(customerPreSyncListener);
        builder.setCacheable(true);
        builder.build();
    }

    @Override
    public final void setBusy(boolean isAnimating) {
        // The foreground flag is set before the task starts and cleared inside either listener. It
        // stays true until the InventorySyncAgent reports success through onSuccess.
        TordeRioApplication.inForeground.set(true);
        // Both branches run the same task; they differ only in how the result is handled. With
        // true, the result is passed to the SimpleCallback superclass and nothing else reaches the
        // view.
        if (isAnimating) {
            ExecutionBuilder builder =
                    AgentHub.prepareWithTag(this,
                            new InventorySyncAgent(TordeRioApplication.getAppContext()));
            builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
                @Override
                public void onCompletion(String key, AuthResult<Boolean> result) {
                    super.onCompletion(key, result);
                    TordeRioApplication.inForeground.set(false);
                }
            });
            builder.setCacheable(true);
            builder.build();
        } else {

            ExecutionBuilder builder =
                    AgentHub.prepareWithTag(this,
                            new InventorySyncAgent(TordeRioApplication.getAppContext()));
            builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
                @Override
                public void onCompletion(String key, AuthResult<Boolean> result) {
                    TordeRioApplication.inForeground.set(false);

                    // On AUTH_OK the Boolean result enables or disables cancel. On other statuses
                    // the result is still read: false clears the stored session and shows the
                    // error message, and true only hides loading.
                    if (result.getStatus() == AuthStatus.AUTH_OK) {
                        view.setCancelEnabled(result.getResult());
                    } else {
                        if (!result.getResult()) {
                            sessionStore.clearSession();
                            view.showError(result.getMessage());
                        } else {
                            view.hideLoading();
                        }
                    }
                }
            });
            builder.setCacheable(true);
            builder.build();
        }
    }

    @Override
    public final void onDismiss() {
        // Starts the first note sync; a conflict leads through notePreSyncListener to the dialog
        // and then to noteSyncListener.
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new NoteSyncTask(context.getApplicationContext()));
        builder.onSuccess(notePreSyncListener);
        builder.setCacheable(true);
        builder.build();
    }

    @Override
    public final void onRefresh() {
        // Starts the first reminder sync, whose result and any conflict are handled by
        // reminderPreSyncListener.
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new ReminderSync(context.getApplicationContext()));
        builder.onSuccess(reminderPreSyncListener);

        builder.setCacheable(true);
        builder.build();
    }

    @Override
    public final void onItemStateChanged(int syncType, boolean isChecked) {
        // When checked, syncType is ignored and the customer chain starts, which may later run
        // OrderSyncTask2 with 0. Example: (3, true) runs CustomerPullTask(ctx, true), while (3,
        // false) runs OrderSyncTask2(ctx, 3) directly with the same order listener.
        if (isChecked) {
            setAnimating(true);
        } else {
            ExecutionBuilder builder =
                    AgentHub.prepareWithTag(this,
                            new OrderSyncTask2(context.getApplicationContext(), syncType));
            builder.onSuccess(orderPreSyncListener);
            builder.setCacheable(true);
            builder.build();
        }

    }

}
