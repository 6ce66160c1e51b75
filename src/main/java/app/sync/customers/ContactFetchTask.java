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
			// The contact id is part of the key, so fetches of different contacts use different keys.
			cacheKey = ContactFetchTask.class.getCanonicalName() + getRepo().getClass().getCanonicalName() + contactId;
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
