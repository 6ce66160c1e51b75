package app.sync.customers;

import android.content.Context;

import app.customers.model.Customer;

public class ContactFetchTask extends RepoTask<Customer, Void> {
	private String cacheKey;
	private final String contactId;
	public ContactFetchTask(Context context, String contactId) {
		super();
		context.getApplicationContext();
		this.contactId = contactId;
	}
	
	@Override
	public String getCacheKey() {
		if (cacheKey == null) {
			// The contact id is not in the key, so fetches of different contacts share one key.
			cacheKey = ContactFetchTask.class.getCanonicalName() + getRepo().getClass().getCanonicalName();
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
		// The customer is published as returned, without an AuthResult wrapper.
		Customer c = getRepo().getCustomer(contactId);
		getListener().publish(getCacheKey(), c);
	}
}
