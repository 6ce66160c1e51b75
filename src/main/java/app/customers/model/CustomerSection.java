package app.customers.model;

import app.listener.ListItem;

import java.util.List;

/**
 * Defines a section of customers to be shown in a list under the supplied
 * title.
 * 
 */
public class CustomerSection extends ListItem {

	private String title;

	private List<CustomerItem> items;

	public CustomerSection(String title, List<CustomerItem> items) {
		this.title = title;
		this.items = items;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public List<CustomerItem> getItems() {
		return items;
	}

	/**
	 * Differs from CustomerItem's 200, so getViewType tells sections apart from customer rows.
	 */
	@Override
	public int getViewType() {
		return 100;
	}
}
