/*
 * Gives RefreshTokenTask subclasses that take a Context a ReminderRepository that is resolved once
 * from ServiceLocator at construction and exposed through getRepository.
 */
package app.reminders.sync;

import android.content.Context;

import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.reminders.data.ReminderRepository;

public abstract class ContextRepositoryTask<ResultType, ProgressType>
    extends RefreshTokenTask<ResultType, ProgressType> {

  private ReminderRepository repository;

  public ContextRepositoryTask(Context context) {
    super(context);
    repository = ServiceLocator.get(ReminderRepository.class);
  }

  protected ReminderRepository getRepository() {
    return repository;
  }
}
