package app.customers.model;

import app.listener.ListItem;
import app.reminder.model.Reminder;

/**
 * Defines a customer to be shown in a list.
 * 
 */
public class CustomerItem extends ListItem {
	private Reminder customer;

	public CustomerItem(Reminder customer) {
		this.customer = customer;
	}

	/**
	 * Delegates to the Reminder, so customer must not be null whenever a title is needed.
	 */
	@Override
	public String getTitle() {
		return customer.getTitle();
	}

	public Reminder getCustomer() {
		return customer;
	}

	@Override
	public int getViewType() {
		return 200;
	}

}
