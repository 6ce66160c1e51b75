package app.sync.customers;

import android.content.Context;

import java.util.List;

import app.customers.model.Customer;
import app.customers.model.CustomerListFilter;

public class ListFetchTask extends RepoTask<List<Customer>, Void>{
	private static final String TAG = ListFetchTask.class.getSimpleName();
	private String cacheKey;
	private int sortOrder;
	private List<CustomerListFilter> filters;
	private boolean localOnly = false;
	/*
	 * For filters
	 */
	public ListFetchTask(Context context, int sortOrder, List<CustomerListFilter> filters) {
		super();
		context.getApplicationContext();
		this.sortOrder = sortOrder;
		this.filters = filters;
	}
	
	/*
	 * For local list
	 */
	public ListFetchTask(Context context, boolean localOnly) {
		// Sort order 1 with null filters; localOnly is part of the key, so it differs from a
		// filtered task for sort order 1 with null filters.
		this(context, 1, null);
		this.localOnly = localOnly;
	}
	
	@Override
	public String getCacheKey() {
		if (cacheKey == null) {
			String f = "";
			if(filters != null)
				f = Integer.toString(filters.hashCode());
			cacheKey = ListFetchTask.class.getCanonicalName() + getRepo().getClass().getCanonicalName() 
					+ Integer.toString(sortOrder) + f + (localOnly ? "local" : "");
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
		List<Customer> result = null;
		// In local mode the sort order and filters are ignored.
		if(localOnly) {
			result = getRepo().getRetinolCustomers();
		} else {
			result = getRepo().getCustomersByFilters(sortOrder, filters);
		}
		getListener().publish(getCacheKey(), result);
	}
	
}
