/*
 * Sets the EasyShip opt-in for one customer through the repository, marks the customer's push
 * status as 2 whatever the result, and reports that result unless cancelled.
 */
package app.sync.customers;

public class CustomerStatusTask extends RepoTask<Boolean, Void> {
    
    private final String customerId;

    private final boolean force;

    private boolean cancelled;
  
    public CustomerStatusTask(String customerId, boolean force){
        this.customerId = customerId;
        this.force= force;
    }

	@Override
	public void cancel() {
		cancelled=true;		
	}

    @Override
    public String getKey() {
        return CustomerStatusTask.class.getCanonicalName()+
                customerId+ force;
    }

    @Override
    public void run() {
        boolean result= getRepo().setEasyShipOptedIn(customerId, force);

        // Status 2 is written even when setEasyShipOptedIn returns false. CustomerStatusPushTask
        // later maps a 400 or 404 on a status-2 customer to 5 rather than 4, unless the error id
        // is CantFindCustomer.
        getRepo().updatePushStatus(customerId, 2);
        getCallback().onResult(getKey(), result && !cancelled);
    }

    @Override
	public void onCleanup() {

	}
}
