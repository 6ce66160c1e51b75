package app.reminders.sync;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.reminder.model.Reminder;
import app.search.model.SearchErrorInfo;

import java.util.List;

public class SyncStatusTask extends RepositoryTask<AuthResult<Boolean>, Void> {

  private static final String TAG = SyncStatusTask.class.getSimpleName();

  private String cacheKey;

  /**
   * Posts every pending reminder. The final AUTH_OK result is true only if no post came back
   * unsuccessful. With no pending reminders it is true.
   */
  @Override
  public void run() {
    boolean postedItemsOk = true;
    List<Reminder> reminders = getRepository().findPendingPushReminders();
    for (Reminder reminder : reminders) {
      SearchErrorInfo errorInfo = getRepository().postReminderToApi(reminder);
      // When isSuccessful is true the post counts as done. A reminder at push status 3 is deleted
      // locally, and any other is reset to 0.
      if (errorInfo.isSuccessful()) {
        if (reminder.getPushStatus() == 3) {
          getRepository().deleteReminderByGuid(reminder.getReminderGuid());
        } else {
          getRepository().updatePushStatus(
              reminder.getReminderGuid(),
              0
          );
        }
      } else {
        // Any unsuccessful post makes the final result false. Codes 400 and 404 also move the
        // reminder to an error push status.
        postedItemsOk = false;
        if (errorInfo.getStatusCode() == 400 || errorInfo.getStatusCode() == 404) {
          markItemError(reminder);
        } else if (errorInfo.getStatusCode() == 401) {
          sendAuthFailure();
          return;
        }
      }
    }

    AuthResult<Boolean> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_OK);
    result.setResult(postedItemsOk);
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
    if (cacheKey == null) {
      cacheKey = SyncStatusTask.class.getCanonicalName()
          + getRepository().getClass().getCanonicalName();
    }
    return cacheKey;
  }

  private void markItemError(Reminder originalItem) {
    int statusCode = originalItem.getPushStatus();
    // push status 2 maps to error state 5, any other to 4
    int updatedStatus = statusCode == 2
        ? 5
        : 4;
    // Example: status 2 becomes 5, while 0 or 3 become 4.
    getRepository().updatePushStatus(originalItem.getReminderGuid(), updatedStatus);
  }

  private void sendAuthFailure() {
    AuthResult<Boolean> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_FAILURE);
    result.setResult(false);
    getCallback().onResult(getTaskKey(), result);
  }
}
