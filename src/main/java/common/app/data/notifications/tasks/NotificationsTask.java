package common.app.data.notifications.tasks;

import android.util.Pair;

import java.util.List;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import app.reminder.model.Reminder;

/** Loads each retinol reorder reminder with its customer, for the notification list and badge. */
public class NotificationsTask extends AbstractAgentTask<List<Pair<Customer, Reminder>>, Void> {

    @Override
    public void run() {
        getCallback().onResult(getKey(), ServiceLocator.get(CustomerController.class).getCustomerAppointmentPairs());
    }

    @Override
    public void cancel() {
    }
}
