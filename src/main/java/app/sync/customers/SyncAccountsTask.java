/*
 * After a token refresh, reloads each customer pending a photo push from the server and updates or
 * removes its local copy, then publishes whether the sync ran.
 */
package app.sync.customers;

import android.content.Context;

import java.util.List;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.customers.model.Customer;
import app.error.InvalidDataException;
import app.search.model.ValueHolder;
import app.net.util.ConnectivityUtil;

public class SyncAccountsTask extends ContextRepoTask<AuthResult<Boolean>, Void> {
	private String cacheKey;
	public SyncAccountsTask(Context context) {
		super(context);
	}

	private void deliverFalse() {
		AuthResult<Boolean> r = new AuthResult<Boolean>();
		r.setStatus(AuthStatus.AUTH_OK);
		r.setResult(false);
		getListener().publish(getCacheKey(), r);
	}

	private void deliverTrue() {
		AuthResult<Boolean> r = new AuthResult<Boolean>();
		r.setStatus(AuthStatus.AUTH_OK);
		r.setResult(true);
		getListener().publish(getCacheKey(), r);
	}

	@Override
	protected void onRefreshSuccess() {
		if (ConnectivityUtil.isConnected(getContext())) {
			List<Customer> customers = getRepo()
					.getCustomersPendingPhotoPush();

			// Each found customer is stored again with push status 0, and an InvalidDataException
			// leaves that customer as it was. A 404 deletes the local copy; other holder codes
			// apart from 401 are ignored.
			for (Customer c : customers) {
				ValueHolder<Customer> holder = getRepo().fetchCustomerDetails(c.getCustomerGuid());
				if (holder.getValue() != null) {
					holder.getValue().setPushStatus(0);
					try {
						getRepo().insertCustomerToDb2(holder.getValue());
					} catch (InvalidDataException e) {}
					
				} else {
					if(holder.getPosition() == 404) {
						// customer no longer exists on server
						getRepo().deleteCustomerFromDb2(c);

					} else if(holder.getPosition() == 401) {
						// invalid authorization
						onRefreshFailure();
						// A 401 publishes AUTH_FAILURE and ends the sync; deliverTrue
						// is not reached.
						return;
					}
				}
			}
			// Reached only when the loop finished without a 401, even if some customers were
			// skipped.
			deliverTrue();
		} else {
			/*
			 * If we dont' have connectivity then we deliver false because
			 * nothing was able to be synced as of now.
			 */
			deliverFalse();
		}
	}

	@Override
	protected void onRefreshFailure() {
		AuthResult<Boolean> r = new AuthResult<Boolean>();
		r.setStatus(AuthStatus.AUTH_FAILURE);
		// Unlike LoginTask, the failure result carries false rather than null.
		r.setResult(false);
		getListener().publish(getCacheKey(), r);
	}

	@Override
	public String getCacheKey() {
		if (cacheKey == null) {
			// A fixed key, so all sync runs share one cache entry.
			cacheKey = SyncAccountsTask.class.getCanonicalName();
		}
		return cacheKey;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void onRelease() {
	}

}
