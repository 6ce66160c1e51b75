/*
 * Mutable bag of search parameters: a list of Customer values, tag names and a millisecond
 * timestamp, each stored and returned by reference as given.
 */
package app.customers.model;

import java.util.List;

public class SearchCriteria {

	private List<Customer> types;
	private List<String> tags;
	private long sinceMillis;

	public List<Customer> getTypes() {
		return types;
	}

	public List<String> getTagNames() {
		return tags;
	}

	public long getSinceMillis() {
		return sinceMillis;
	}

	public void setTypes(List<Customer> types) {
		this.types = types;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void setSinceMillis(long sinceMillis) {
		this.sinceMillis = sinceMillis;
	}

}
