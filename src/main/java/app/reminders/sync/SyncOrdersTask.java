/*
 * Once a token refresh succeeds, merges reminders received from another device into the local
 * store and then pushes pending local changes through SyncStatusTask. In OTHER_DEVICE mode the
 * removed reminders are deleted by guid and the given items inserted; in other modes the store is
 * left as is. When online, the status task's AuthResult<Boolean> is mapped to SYNC_OK or
 * SYNC_FAILED; when offline, SYNC_FAILED is sent at once. Each outcome reaches the caller through
 * getCallback under one fixed key.
 */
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
import app.reminder.model.Reminder;
import app.reminders.data.ReminderRepository;
import app.sync.LastUpdateStore;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;

import java.util.List;

public class SyncOrdersTask extends RefreshTokenTask<AuthResult<SyncResult<Reminder>>, Void> {

  private static final String TAG = SyncOrdersTask.class.getSimpleName();

  /**
   * Receives SyncStatusTask's result. True stores the sync timestamp under reminder in
   * LastUpdateStore and then reports SYNC_OK; false reports SYNC_FAILED without storing it. A
   * non-OK status asks for another token refresh while canRetry allows it, and otherwise reports
   * AUTH_FAILURE.
   */
  private Callback<AuthResult<Boolean>, Void> callback = new SimpleCallback<AuthResult<Boolean>, Void>() {
    @Override
    public void onResult(String taskKey, AuthResult<Boolean> result) {
      if (result.getStatus() == AuthStatus.AUTH_OK) {
        // The unboxing relies on SyncStatusTask always setting a non-null Boolean, which it does
        // on both its OK and failure paths.
        if (result.getResult()) {
          syncService.saveLastUpdateTime(getContext(), "reminder", timestamp);
          sendSyncOk();
        } else {
          sendSyncFailed();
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

  private ReminderRepository repository;

  private LastUpdateStore syncService;

  private List<Reminder> items;

  private List<Reminder> removedItems;

  private String key;

  /**
   * The caller's timestamp in milliseconds; it is saved only after every pending push succeeds.
   */
  private long timestamp;

  private DeviceSource syncMode;

  public SyncOrdersTask(Context context, List<Reminder> items,
      List<Reminder> removedItems, DeviceSource syncMode, long timestampMillis) {
    super(context);
    this.items = items;
    this.removedItems = removedItems;
    this.syncMode = syncMode;
    this.timestamp = timestampMillis;
    repository = ServiceLocator.get(ReminderRepository.class);
    syncService = ServiceLocator.get(LastUpdateStore.class);
  }

  @Override
  public void cancel() {
  }

  @Override
  public void release() {
  }

  @Override
  public String getTaskKey() {
    if (key == null) {
      key = SyncOrdersTask.class.getCanonicalName();
    }
    return key;
  }

  private void sendSyncFailed() {
    AuthResult<SyncResult<Reminder>> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_OK);
    SyncResult<Reminder> syncResult = new SyncResult<>();
    syncResult.setStatus(SyncStatus.SYNC_FAILED);
    result.setResult(syncResult);
    getCallback().onResult(getTaskKey(), result);
  }

  private void sendSyncOk() {
    AuthResult<SyncResult<Reminder>> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_OK);
    SyncResult<Reminder> syncResult = new SyncResult<>();
    syncResult.setStatus(SyncStatus.SYNC_OK);
    result.setResult(syncResult);
    getCallback().onResult(getTaskKey(), result);
  }

  protected ReminderRepository getRepository() {
    return repository;
  }

  @Override
  protected void onRefreshSuccess() {
    if (syncMode == DeviceSource.OTHER_DEVICE) {
      // A null removedItems list is skipped, so a merge may supply only additions.
      if (removedItems != null) {
        for (Reminder removed : removedItems) {
          getRepository().deleteReminderByGuid(removed.getReminderGuid());
        }
      }
      // The inserts come after the deletes, so a reminder that is both removed and present in
      // items ends up stored.
      getRepository().insertReminders(items);
    }

    if (ConnectivityUtil.isConnected(getContext())) {
      // The status push starts only after the merge above has finished, so it sees the merged
      // store.
      ExecutionBuilder builder = AgentHub.prepareWithTag(this, new SyncStatusTask());
      builder.onSuccess(callback);
      builder.setCacheable(true);
      builder.build();
    } else {
      sendSyncFailed();
    }
  }

  @Override
  protected void onRefreshFailure() {
    // No SyncResult is attached, so callers must check the status before reading a result.
    AuthResult<SyncResult<Reminder>> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_FAILURE);
    getCallback().onResult(getTaskKey(), result);
  }

}
