package app.binding.retinol;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;

/**
 * Stores a customer's retinol program start date (which also renews the program's tags and
 * reminders); reports true once it is stored.
 */
public class RetinolStartDateRequest extends AbstractAgentTask<Boolean, Void> {

    private final String customerGuid;
    private final long startDateMillis;

    public RetinolStartDateRequest(String customerGuid, long startDateMillis) {
        this.customerGuid = customerGuid;
        this.startDateMillis = startDateMillis;
    }

    @Override
    public String getTaskKey() {
        return RetinolStartDateRequest.class.getCanonicalName() + customerGuid + startDateMillis;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void run() {
        ServiceLocator.get(CustomerController.class).setRetinolStartDate(customerGuid, startDateMillis);
        getCallback().onResult(getTaskKey(), true);
    }
}
