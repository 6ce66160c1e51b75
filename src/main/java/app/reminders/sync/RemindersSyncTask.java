/*
 * Once a token refresh succeeds, fetches fresh details for each reminder whose push failed and
 * reconciles the local store. A returned reminder is saved back with push status 0. A missing one
 * answered with 404 is deleted locally. A 401 stops the loop and reports AUTH_FAILURE. Offline,
 * nothing is fetched and AUTH_OK with false is sent.
 */
package app.reminders.sync;

import android.content.Context;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.net.util.ConnectivityUtil;
import app.reminder.model.Reminder;
import app.search.model.ValueHolder;

public class RemindersSyncTask extends ContextRepositoryTask<AuthResult<Boolean>, Void> {

  private String key;

  public RemindersSyncTask(Context context) {
    super(context);
  }

  @Override
  protected void onRefreshSuccess() {
    if (ConnectivityUtil.isConnected(getContext())) {
      for (Reminder r : getRepository().findFailedPushReminders()) {
        ValueHolder<Reminder> reminderValue = getRepository()
            .fetchReminderDetails(r.getReminderGuid());
        if (reminderValue.getValue() != null) {
          reminderValue.getValue().setPushStatus(0);
          getRepository().insertReminder(reminderValue.getValue());
        } else {
          // Here the holder's position carries the HTTP status code; codes other than 404 and 401
          // leave the local reminder untouched and the loop goes on.
          if (reminderValue.getPosition() == 404) {
            getRepository().deleteReminderByGuid(r.getReminderGuid());
          } else if (reminderValue.getPosition() == 401) {
            onRefreshFailure();
            // Returning here keeps sendSynced from also firing, so the callback receives only one
            // result.
            return;
          }
        }
      }
      sendSynced();
    } else {
      sendNotSynced();
    }
  }

  @Override
  protected void onRefreshFailure() {
    AuthResult<Boolean> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_FAILURE);
    result.setResult(false);
    getCallback().onResult(getTaskKey(), result);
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
      key = RemindersSyncTask.class.getCanonicalName();
    }
    return key;
  }

  private void sendNotSynced() {
    AuthResult<Boolean> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_OK);
    result.setResult(false);
    getCallback().onResult(getTaskKey(), result);
  }

  private void sendSynced() {
    AuthResult<Boolean> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_OK);
    result.setResult(true);
    getCallback().onResult(getTaskKey(), result);
  }
}
