/*
 * Inserts one customer through the repository. If the insert succeeds and the customer has a
 * source, it then asks the NoteController from ServiceLocator whether a note exists for that
 * source. The combined outcome goes to the callback once, under a key made from the class name and
 * the customer GUID, and a cancel() call before that point turns any outcome into false.
 */
package app.sync.customers;

import android.util.Log;

import app.base.ServiceLocator;
import app.customers.model.Customer;
import app.error.InvalidDataException;
import note.store.NoteController;

public class CustomerAddressCheckTask extends RepoTask<Boolean, Void> {

    private static final String TAG= CustomerAddressCheckTask.class.getSimpleName();

    private boolean cancelled;

    private final Customer customer;

    private NoteController addressVerifier;

    public CustomerAddressCheckTask(Customer customer){
        this.customer= customer;

        this.addressVerifier= ServiceLocator.get(NoteController.class);
    }

	@Override
	public void cancel() {
		cancelled=true;		
	}

    @Override
    public String getKey() {
        return CustomerAddressCheckTask.class.getCanonicalName()+
                customer.getCustomerGuid();
    }

    @Override
    public void run() {
        boolean result= false;
        try {
            android.content.ContentProviderResult[] customerId= getRepo().insertCustomerToDb2(customer);
            // A null result from the insert counts as failure.
            result= (customerId != null);
        } catch (InvalidDataException e) {
            Log.e(TAG, "Error inserting customer to database:" + e.getMessage());
            result= false;
        }

        // A customer with a null source skips the note check, so a successful insert on its own
        // yields true.
        if (result && customer.getSource() != null){
            result= addressVerifier.hasNote(customer.getSource());
        }

        getCallback().onResult(getKey(), result && !cancelled);
    }

    @Override
	public void onCleanup() {

	}
}
