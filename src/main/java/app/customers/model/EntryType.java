/*
 * Enumerates the kinds of customer detail entries, plus UNKNOWN.
 */
package app.customers.model;

public enum EntryType {
	UNKNOWN, PHONE, EMAIL, POSTAL, IMPORTANT_DATE, SPOUSE, NOTE, TAG
}
