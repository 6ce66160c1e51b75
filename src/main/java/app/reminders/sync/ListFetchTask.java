/*
 * Fetches the open reminders for one list id and hands them to the callback. The key appends the
 * list id to the class and repository names, so each list gets its own key.
 */
package app.reminders.sync;

import app.reminder.model.Reminder;

import java.util.List;

public class ListFetchTask extends RepositoryTask<List<Reminder>, Void> {

  private String cacheKey;

  private String listId;

  public ListFetchTask(String listId) {
    this.listId = listId;
  }

  @Override
  public void run() {
    List<Reminder> reminders = getRepository().findOpenReminders(listId);
    getCallback().onResult(getTaskKey(), reminders);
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
      cacheKey = ListFetchTask.class.getCanonicalName()
          + getRepository().getClass().getCanonicalName() + listId;
    }
    return cacheKey;
  }

}
