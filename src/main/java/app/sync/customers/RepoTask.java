/*
 * Base for customer tasks that need no Context; the CustomerController is taken from
 * ServiceLocator when the task is constructed.
 */
package app.sync.customers;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;

public abstract class RepoTask<ResultType, ProgressType> extends AbstractAgentTask<ResultType, ProgressType> {
	private CustomerController repo;

	public RepoTask() {
		super();
		repo = ServiceLocator.get(CustomerController.class);
	}
	
	protected CustomerController getRepo() {
		return repo;
	}

}
