/*
 * Fetches the reminder list for one numeric id from the API through the repository. The TimedValue
 * is reported wrapped in an AUTH_OK result. An AuthException from the fetch is reported instead as
 * AUTH_FAILURE with a null result, so the callback receives one result either way.
 */
package app.reminders.sync;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.reminder.model.ReminderList;
import app.sync.model.TimedValue;

public class SingleItemFetchTask extends RepositoryTask<AuthResult<TimedValue<ReminderList>>, Void> {

  private static final String TAG = SingleItemFetchTask.class.getSimpleName();

  private String cacheKey;

  private long itemId;

  public SingleItemFetchTask(long itemId) {
    this.itemId = itemId;
  }

  @Override
  public void run() {
    try {
      TimedValue<ReminderList> timedValue = getRepository().fetchRemindersFromApi(itemId);
      AuthResult<TimedValue<ReminderList>> result = new AuthResult<>();
      result.setStatus(AuthStatus.AUTH_OK);
      result.setResult(timedValue);
      getCallback().onResult(getTaskKey(), result);
    } catch (AuthException ae) {
      sendAuthFailure();
    }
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
      // The key leaves out itemId, so fetches for different ids produce the same key.
      cacheKey = SingleItemFetchTask.class.getCanonicalName()
          + getRepository().getClass().getCanonicalName();
    }
    return cacheKey;
  }

  private void sendAuthFailure() {
    AuthResult<TimedValue<ReminderList>> result = new AuthResult<>();
    result.setStatus(AuthStatus.AUTH_FAILURE);
    result.setResult(null);
    getCallback().onResult(getTaskKey(), result);
  }

}
