/*
 * Callbacks for an action on, or selection of, a list position.
 */
package app.listener;

public interface ItemActionListener {

	void onItemAction(int position, String action);

	void onItemSelected(int position);

}
