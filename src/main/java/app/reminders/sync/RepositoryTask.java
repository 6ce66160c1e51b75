/*
 * Base for agent tasks that work on reminders: the ReminderRepository is resolved from
 * ServiceLocator once in the constructor and shared with subclasses through getRepository.
 */
package app.reminders.sync;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.reminders.data.ReminderRepository;

public abstract class RepositoryTask<ResultType, ProgressType>
    extends AbstractAgentTask<ResultType, ProgressType> {

  private ReminderRepository repository;

  public RepositoryTask() {
    repository = ServiceLocator.get(ReminderRepository.class);
  }

  protected ReminderRepository getRepository() {
    return repository;
  }
}
