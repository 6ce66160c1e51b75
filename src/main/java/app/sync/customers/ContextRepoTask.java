/*
 * Base for customer tasks that need a Context and token refresh; the CustomerController is taken
 * from ServiceLocator once, at construction.
 */
package app.sync.customers;

import android.content.Context;

import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;

public abstract class ContextRepoTask<ResultType, ProgressType> extends RefreshTokenTask<ResultType, ProgressType> {
	private CustomerController repo;

	public ContextRepoTask(Context context) {
		super(context);
		repo = ServiceLocator.get(CustomerController.class);
	}

	protected CustomerController getRepo() {
		return repo;
	}

}
