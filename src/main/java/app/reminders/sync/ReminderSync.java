package app.reminders.sync;

import android.content.Context;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.net.util.ConnectivityUtil;
import app.reminders.data.ReminderRepository;
import app.reminder.model.Reminder;
import app.reminder.model.ReminderList;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;
import app.sync.model.TimedValue;
import app.sync.LastUpdateStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Syncs reminders with the server once the session token has been refreshed,
 * reporting conflicts and uploading reminders that are still pending push.
 */
public class ReminderSync extends RefreshTokenTask<AuthResult<SyncResult<Reminder>>, Void> {

    private static final String TAG = ReminderSync.class.getSimpleName();
    /**
     * Callback to handle result
     */
    private Callback<AuthResult<TimedValue<ReminderList>>, Void> remindersSyncCallback = new SimpleCallback<AuthResult<TimedValue<ReminderList>>, Void>() {
        // Runs when the fetch completes. Any status other than AUTH_OK is treated as a token
        // problem: the refresh is retried while canRetry allows, and AUTH_FAILURE is reported
        // after that.
        @Override
        public void onResult(String key, AuthResult<TimedValue<ReminderList>> result) {
            if (result.getStatus() == AuthStatus.AUTH_OK) {

                // Get local timestamp of the sync operation and save for later
                long refreshTime = result.getResult().getTimestamp();

                // Delete reminders in sync table
                ReminderList reminderList = result.getResult().getValue();
                // Server-deleted guids are removed before pending pushes are read, so a locally
                // pending reminder that the server deleted is dropped instead of being reported as
                // a conflict.
                if (reminderList != null && reminderList.getGuids().size() > 0) {
                    for (String reminderGuid : reminderList.getGuids()) {
                        getReminderRepository().deleteReminderByGuid(reminderGuid);
                    }
                }

                // Retrieve all pending push reminders from database.
                List<Reminder> localList = getReminderRepository().findPendingPushReminders();

                // Compare server list and local list and find inserts and conflicting updates.
                List<Reminder> updateList = new ArrayList<>();
                // updateList and remoteUpdateList stay parallel, with entry i of each holding the
                // local and server copy of one guid. Example: server A,B and local pending B,C
                // give insertList [A], remoteUpdateList [B], updateList [local B]; C lands in
                // neither list.
                List<Reminder> remoteUpdateList = new ArrayList<>();

                List<Reminder> insertList = new ArrayList<>();
                if (reminderList != null && reminderList.getReminders().size() > 0) {
                    for (Reminder remoteReminder : reminderList.getReminders()) {
                        boolean inserted = false;
                        for (Reminder localReminder : localList) {
                            if (remoteReminder.getReminderGuid().equals(localReminder.getReminderGuid())) {
                                updateList.add(localReminder);
                                inserted = true;
                                // Only the first local match for each guid is used.
                                break;
                            }
                        }
                        if (!inserted) {
                            insertList.add(remoteReminder);
                        } else {
                            remoteUpdateList.add(remoteReminder);
                        }
                    }

                    // Immediately insert server list into database to avoid scrolling effects
                    getReminderRepository().insertReminders(insertList);

                    // On any conflict the inserts are kept, but nothing is uploaded and customer
                    // reminders are not regenerated; the caller receives SYNC_CONFLICT instead.
                    // Without a conflict both lists are empty here.
                    if (remoteUpdateList.size() > 0) {
                        postConflicts(remoteUpdateList, updateList, refreshTime);
                    } else {
                        // Upload remaining pending push reminders
                        SyncOrdersTask task = new SyncOrdersTask(getContext(), remoteUpdateList, updateList, DeviceSource.OTHER_DEVICE, refreshTime);
                        ExecutionBuilder taskBuilder = AgentHub.prepareWithTag(this, task);
                        taskBuilder.onSuccess(uploadCallback);
                        taskBuilder.setCacheable(true);
                        taskBuilder.build();
                    }
                } else {
                    // Upload remaining pending push reminders
                    SyncOrdersTask task = new SyncOrdersTask(getContext(), remoteUpdateList, updateList, DeviceSource.OTHER_DEVICE, refreshTime);
                    // Reached when the server returned no reminders, so both lists passed here are
                    // empty.
                    ExecutionBuilder taskBuilder = AgentHub.prepareWithTag(this, task);
                    taskBuilder.onSuccess(uploadCallback);
                    taskBuilder.setCacheable(true);
                    taskBuilder.build();
                }
            } else if (canRetry()) {
                // Re-attempt token refresh
                refreshToken(true);
            } else {
                // Signal complete failure
                onRefreshFailure();
            }
        }
    };

    /**
     * Callback to handle uploads to server
     */
    private Callback<AuthResult<SyncResult<Reminder>>, Void> uploadCallback = new SimpleCallback<AuthResult<SyncResult<Reminder>>, Void>() {
        @Override
        public void onResult(String key, AuthResult<SyncResult<Reminder>> result) {
            // Regenerate retinol reminders for all customers
            getReminderRepository().syncAllCustomers();
            // Customer reminders are regenerated before the result is forwarded, whatever the
            // upload status.
            getCallback().onResult(getTaskKey(), result);
        }
    };
    private LastUpdateStore syncSettings;
    private ReminderRepository reminderRepository;
    private String canonicalName;

    public ReminderSync(Context context) {
        super(context);

        // Register services
        syncSettings = ServiceLocator.get(LastUpdateStore.class);
        reminderRepository = ServiceLocator.get(ReminderRepository.class);
    }

    /**
     * Report a sync conflict
     *
     * @param remoteList  server reminders that conflict with local ones
     * @param localList   local reminders that conflict with server ones
     * @param refreshTime time of the refresh action
     */
    private void postConflicts(List<Reminder> remoteList, List<Reminder> localList, long refreshTime) {
        // The auth status is AUTH_OK because the session is valid; the conflict is carried only in
        // SyncStatus, along with both lists and the refresh time.
        AuthResult<SyncResult<Reminder>> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_OK);
        SyncResult<Reminder> syncResult = new SyncResult<>();
        syncResult.setRemoteItems(remoteList);
        syncResult.setLocalItems(localList);
        syncResult.setTimestamp(refreshTime);
        syncResult.setStatus(SyncStatus.SYNC_CONFLICT);
        authResult.setResult(syncResult);
        getCallback().onResult(getTaskKey(), authResult);
    }

    /**
     * Report a sync failure
     */
    private void postSyncFailed() {
        AuthResult<SyncResult<Reminder>> authResult = new AuthResult<>();
        // AUTH_OK with SYNC_FAILED marks an offline failure, keeping it apart from the
        // AUTH_FAILURE sent by onRefreshFailure.
        authResult.setStatus(AuthStatus.AUTH_OK);
        SyncResult<Reminder> syncResult = new SyncResult<>();
        syncResult.setStatus(SyncStatus.SYNC_FAILED);
        authResult.setResult(syncResult);
        getCallback().onResult(getTaskKey(), authResult);
    }

    protected ReminderRepository getReminderRepository() {
        return reminderRepository;
    }

    /**
     * Upon refreshing the session, attempt to talk with the server
     */
    @Override
    protected void onRefreshSuccess() {
        // Offline, no fetch is attempted and SYNC_FAILED is reported straight away.
        if (ConnectivityUtil.isConnected(getContext())) {
            // Retrieve time of last successful sync
            long lastUpdateTime = syncSettings.getLastUpdateTime("reminder");

            // Perform sync operation.
            SingleItemFetchTask task = new SingleItemFetchTask(lastUpdateTime);
            ExecutionBuilder taskBuilder = AgentHub.prepareWithTag(this, task);
            taskBuilder.onSuccess(remindersSyncCallback);
            taskBuilder.setCacheable(true);
            taskBuilder.build();
        } else {
            // Report sync failure
            postSyncFailed();
        }
    }

    /**
     * Update results given a refresh failure
     */
    @Override
    protected void onRefreshFailure() {
        // Report refresh failure
        AuthResult<SyncResult<Reminder>> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_FAILURE);
        // The result is null on auth failure, so callers must check the status before reading it.
        authResult.setResult(null);
        getCallback().onResult(getTaskKey(), authResult);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public String getTaskKey() {
        // Built once and identical for every instance, so all syncs run under the same task key.
        if (canonicalName == null) {
            canonicalName = ReminderSync.class.getCanonicalName();
        }
        return canonicalName;
    }
}
