/*
 * Publishes the repo's list of customers that are pending a photo push.
 */
package app.sync.customers;

import android.content.Context;

import java.util.List;

import app.customers.model.Customer;

public class ListAccountsTask extends RepoTask<List<Customer>, Void> {
	private static final String TAG = ListAccountsTask.class.getSimpleName();
	private String cacheKey;

	public ListAccountsTask(Context context) {
		super();
		context.getApplicationContext();
	}

	@Override
	public String getCacheKey() {
		// No parameters go into the key, so every instance of this task shares one cache key.
		if (cacheKey == null) {
			cacheKey = ListAccountsTask.class.getCanonicalName() + getRepo().getClass().getCanonicalName();
		}
		return cacheKey;
	}

	@Override
	public void cancel() {
		// nothing to do here
	}

	@Override
	public void onRelease() {
		// nothing to do here
	}

	@Override
	public void run() {
		List<Customer> customers = getRepo()
				.getCustomersPendingPhotoPush();
		getListener().publish(getCacheKey(), customers);
	}

}
