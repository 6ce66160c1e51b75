/*
 * Reads every reminder whose push failed from the repository and hands that list to the callback.
 * Its key joins this class name with the repository's class name, and is computed on first use and
 * then reused.
 */
package app.reminders.sync;

import app.reminder.model.Reminder;

import java.util.List;

public class AllItemsFetchTask extends RepositoryTask<List<Reminder>, Void> {

  private String key;

  public AllItemsFetchTask() {
  }

  @Override
  public void run() {
    List<Reminder> failedPushReminders = getRepository().findFailedPushReminders();
    getCallback().onResult(getTaskKey(), failedPushReminders);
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
      key = AllItemsFetchTask.class.getCanonicalName()
          + getRepository().getClass().getCanonicalName();
    }
    return key;
  }
}
