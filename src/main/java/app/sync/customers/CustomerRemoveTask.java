/*
 * Calls the repository's setArchived with the customer id and the includeRemoved flag, and reports
 * its result, or false once cancel() has been called.
 */
package app.sync.customers;

public class CustomerRemoveTask extends RepoTask<Boolean, Void> {
    
    private final String customerId;

    private final boolean includeRemoved;

    private boolean cancelled;
  
    public CustomerRemoveTask(String customerId, boolean includeRemoved){
        this.customerId = customerId;
        this.includeRemoved= includeRemoved;
    }

	@Override
	public void cancel() {
		cancelled= true;
		
	}

    @Override
    public String getKey() {
        // Key example: class name + "c1" + "false", so the same id with each flag value gets its
        // own key.
        return CustomerRemoveTask.class.getCanonicalName()+
                customerId+ includeRemoved;
    }

    @Override
    public void run() {
        boolean result= getRepo().setArchived(customerId, includeRemoved);

        getCallback().onResult(getKey(), result && !cancelled);
    }

    @Override
	public void onCleanup() {

	}
}
