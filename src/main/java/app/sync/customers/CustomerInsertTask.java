/*
 * Saves a list of customers through the repository. It reports true only when the save returns
 * true, throws no InvalidDataException and cancel() was not called.
 */
package app.sync.customers;

import java.util.List;

import app.customers.model.Customer;
import app.error.InvalidDataException;

public class CustomerInsertTask extends RepoTask<Boolean, Void> {

    private static final String TAG= CustomerInsertTask.class.getSimpleName();

    private boolean cancelled;

    private final List<Customer> customers;

    public CustomerInsertTask(List<Customer> customers){
        this.customers= customers;
    }

	@Override
	public void cancel() {
		cancelled=true;		
	}

    @Override
    public String getKey() {
        // The key ignores the list, so every instance of this task shares the same key.
        return CustomerInsertTask.class.getCanonicalName();
    }

    @Override
    public void run() {
        boolean result= false;
        try {
            result= getRepo().saveCustomersToDb(customers);
        } catch (InvalidDataException e) {
            result= false;
        }
        getCallback().onResult(getKey(), result && !cancelled);
    }

    @Override
	public void onCleanup() {

	}
}
