/*
 * Looks up one reminder by item id and list id and passes whatever the repository returns to the
 * callback.
 */
package app.reminders.sync;

import app.reminder.model.Reminder;

public class ItemFetchTask extends RepositoryTask<Reminder, Void> {

  private String cacheKey;

  private String itemId;

  private String listId;

  public ItemFetchTask(String itemId, String listId) {
    this.itemId = itemId;
    this.listId = listId;
  }

  @Override
  public void run() {
    Reminder reminder = getRepository().findReminder(itemId, listId);
    getCallback().onResult(getTaskKey(), reminder);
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
      // The key holds the item id but not the list id, so fetches of the same item id in different
      // lists share one key.
      cacheKey = ItemFetchTask.class.getCanonicalName()
          + getRepository().getClass().getCanonicalName() + itemId;
    }
    return cacheKey;
  }

}
