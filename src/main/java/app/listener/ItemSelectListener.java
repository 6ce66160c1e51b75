/*
 * Single callback that passes a selected Reminder to its implementer.
 */
package app.listener;

import app.reminder.model.Reminder;

public interface ItemSelectListener {

	void onCustomerSelected(Reminder item);
}
