/*
 * Runs one repository action on a reminder and reports its boolean result. The enabled flag picks
 * the action: true calls existsReminder, and false calls insertReminder. False is also the default
 * from the one-argument constructor.
 */
package app.reminders.sync;

import app.reminder.model.Reminder;

public class ItemUpdateTask extends RepositoryTask<Boolean, Void> {

  private boolean enabled;

  private Reminder item;

  private String cacheKey;

  public ItemUpdateTask(Reminder item) {
    this.item = item;
  }

  public ItemUpdateTask(Reminder item, boolean enabled) {
    this.item = item;
    this.enabled = enabled;
  }

  @Override
  public void run() {
    boolean result = false;
    if (enabled) {
      result = getRepository().existsReminder(item);
    } else {
      result = getRepository().insertReminder(item);
    }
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
      // The key adds the reminder guid to the class and repository names; item must be non-null
      // before the first call.
      cacheKey = ItemUpdateTask.class.getCanonicalName()
          + getRepository().getClass().getCanonicalName() + item.getReminderGuid();
    }
    return cacheKey;
  }

}
