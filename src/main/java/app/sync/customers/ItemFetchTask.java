/*
 * Fetches customer-list search criteria for one item id and publishes them wrapped in an
 * AuthResult.
 */
package app.sync.customers;

import app.auth.model.AuthException;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.customers.model.SearchCriteria;
import app.sync.model.TimedValue;

public class ItemFetchTask extends RepoTask<AuthResult<TimedValue<SearchCriteria>>, Void> {
	private static final String TAG = ItemFetchTask.class.getSimpleName();
	private String cacheKey;
	private long itemId;

	public ItemFetchTask(long itemId) {
		super();
		this.itemId = itemId;
	}

	protected void deliverAuthFailure() {
		// deliver the failure
		AuthResult<TimedValue<SearchCriteria>> r = new AuthResult<TimedValue<SearchCriteria>>();
		r.setStatus(AuthStatus.AUTH_FAILURE);
		r.setResult(null);
		getListener().publish(getCacheKey(), r);
	}

	@Override
	public String getCacheKey() {
		// Built once and cached; the item id is part of the key, so fetches for different items do
		// not collide.
		if (cacheKey == null) {
			cacheKey = ItemFetchTask.class.getCanonicalName()
					+ getRepo().getClass().getCanonicalName() + itemId;
		}
		return cacheKey;
	}

	@Override
	public void run() {
		// An AuthException from the fetch publishes AUTH_FAILURE with a null result, and the fetch
		// is not retried.
		try {
			// fetch and deliver the customer list
			TimedValue<SearchCriteria> result = getRepo().fetchCustomerList(itemId);
			AuthResult<TimedValue<SearchCriteria>> r = new AuthResult<TimedValue<SearchCriteria>>();
			r.setStatus(AuthStatus.AUTH_OK);
			r.setResult(result);
			getListener().publish(getCacheKey(), r);
		} catch (AuthException e) {
			deliverAuthFailure();
		}
	}

	@Override
	public void cancel() {
		// nothing to do here
	}

	@Override
	public void onRelease() {
		// nothing to do here
	}

}
