/*
 * Base for list entries: each supplies a title and an integer view type.
 */
package app.listener;

public abstract class ListItem {

	public abstract String getTitle();

	public abstract int getViewType();
}
