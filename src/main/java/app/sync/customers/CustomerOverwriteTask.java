/*
 * Passes a customer list and the overwrite flag to the repository's setArchivedForCustomers and
 * reports its boolean result, forced to false if cancel() was called first.
 */
package app.sync.customers;

import java.util.List;

import app.customers.model.Customer;

public class CustomerOverwriteTask extends RepoTask<Boolean, Void> {

    private final boolean overwrite;

    private boolean cancelled;

    private final List<Customer> customers;

    public CustomerOverwriteTask(List<Customer> customers, boolean overwrite){
        this.customers= customers;
        this.overwrite= overwrite;
    }

	@Override
	public void cancel() {
		cancelled=true;		
	}

    @Override
    public String getKey() {
        // The list's hashCode depends on its elements, so the same customers and flag give the
        // same key, e.g. class name + "12345" + "true".
        return CustomerOverwriteTask.class.getCanonicalName()+
                customers.hashCode() + overwrite;
    }

    @Override
    public void run() {
        boolean result= getRepo().setArchivedForCustomers(customers, overwrite);

        getCallback().onResult(getKey(), result && !cancelled);
    }

    @Override
	public void onCleanup() {

	}
}
