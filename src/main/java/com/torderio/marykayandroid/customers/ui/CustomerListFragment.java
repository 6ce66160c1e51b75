package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.reports.ui.CustomerSelectionListener;
import com.torderio.marykayandroid.reports.ui.ReportInputsActivity;

import java.util.ArrayList;
import java.util.List;

import app.customers.model.Customer;

/**
 * Customer list used to pick customers for a report. The selection is handed to the host through
 * CustomerSelectionListener when the user taps Done.
 */
public class CustomerListFragment extends CustomerListFragment2 {

	private CustomerSelectionListener selectionListener;
	private List<String> customerList;

	/**
	 * The name of the argument for passing in a preselected customer list which should 
	 * be selected by default in the customer listview, when the data has loaded.
	 */
	private static final String argCustomerList = "argCustomerList";

	/**
	 * Returns a new instance of this fragment created from a list of selected customer guids.
	 * 
	 * @param selectedCustomerGuids The initial selected customer guids which will be marked selected.
	 * @param profileViewContext The list mode.
	 * @param previousProfileSection The sort order.
	 * 
	 * @return A new instance with the attributes specified.
	 * 
	 * @see {@link #newInstanceSelectAll(boolean, int, int)}
	 */
	public static CustomerListFragment newInstance(
			List<String> selectedCustomerGuids,
			int profileViewContext, 
			int previousProfileSection) {
				
		Bundle args = new Bundle();
		args.putInt("mode", profileViewContext);
		args.putInt("argSort", previousProfileSection);
		// The copy is needed because Bundle only stores ArrayList. A null list throws here, in the
		// ArrayList constructor.
		args.putStringArrayList(argCustomerList, new ArrayList<String>(selectedCustomerGuids));
		CustomerListFragment clf = new CustomerListFragment();
		clf.setArguments(args);

		return clf;
	}

	/**
	 * Returns a new instance of this fragment with the "select all" flag set.
	 * 
	 * @param selectAll The value stored as the "select all" argument.
	 * @param profileViewContext The list mode.
	 * @param previousProfileSection The sort order.
	 * 
	 * @return A new instance with the attributes specified.
	 * 
	 * @see {@link #newInstance(List, int, int)}
	 */
	public static CustomerListFragment newInstanceSelectAll(
			boolean selectAll, 
			int profileViewContext, 
			int previousProfileSection) {

		Bundle args = new Bundle();
		args.putInt("mode", profileViewContext);
		args.putInt("argSort", previousProfileSection);
		args.putBoolean("argSelectAll", selectAll);
		CustomerListFragment clf = new CustomerListFragment();
		clf.setArguments(args);

		return clf;
	}

	@Override
	protected boolean shouldApplyFilters() {
		return false;
	}

	/**
	 * Notifies the {@link CustomerSelectionListener} that it should update
	 * according to the current selection, which may be for all customers
	 * or for a specific set.
	 */
	private void notifySelectionChanged() {
		// Without an adapter there is no selection, so the listener is not called at all.
		if (getAdapter() == null) {
			return;
		}

		// apply the select all flag only if no filters are applied
		boolean applySelectAll = selectAll && (filters.size() == 0);
		List<Customer> selectedItems = getAdapter().getSelectedCustomers();
		if (null != selectionListener) {
			selectionListener.onCustomersSelected(applySelectAll, selectedItems);
		}
	}

	/**
	 * Helper method to only select 'all' ui operation.
	 */
	private void applySelectAll(boolean enabled) {
		if (enabled) {
			// Assumes the adapter exists. It is only reached from menu handlers, after the list is
			// shown.
			getAdapter().selectAllCustomers();
		}
		else {
			getAdapter().clearSelection();
		}
	}

	@Override
	protected void handleToolbarAction(int id) {
		startCustomerAction(id);
	}

	@Override
	protected void restoreArguments(Bundle args) {
		super.restoreArguments(args);
		// Arguments without the list leave customerList as it was, so an earlier preselection
		// stays in effect.
		if (args != null && args.containsKey(argCustomerList)) {
			customerList = args.getStringArrayList(argCustomerList);
		}
	}

	@Override
	protected void onDataChanged() {

		// pre-select the customers that were passed in
		if (customerList != null && !customerList.isEmpty()) {
			// This runs on every data change while customerList is non-empty, so the passed-in
			// customers are reselected after each reload. That stops only once deselect-all clears
			// the list.
			this.setSelectionMode(true);
			getAdapter().restoreSelection(customerList);
		}
	}

	@Override
	protected void setMenuItemsVisible(boolean visible) {
		if (getMenu() != null) {
			for (int i = 0; i < getMenu().size(); i++) {
				MenuItem mi = getMenu().getItem(i);
				mi.setVisible(visible);
				if (mi.getIcon() instanceof TransitionDrawable) {
					TransitionDrawable drawable = (TransitionDrawable) mi.getIcon();
					// Icons that are TransitionDrawables animate over 300 ms whenever visibility
					// is set, in either direction.
					drawable.startTransition(300);
				}
			}
		}
	}

	protected void clearSelection() {
		if (getAdapter() != null) {
			getAdapter().clearSelection();
		}
	}

	protected int getSelectedCount() {
		// Returns 0 until the adapter is created.
		return (getAdapter() != null) ? getAdapter().getSelectedCount() : 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The returned extras go through restoreArguments. An extras bundle carrying
		// argCustomerList replaces the preselection.
		if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
			restoreArguments(data.getExtras());
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The listener is only set when the host implements it. Otherwise it stays null and
			// selections are never reported.
			if (context instanceof CustomerSelectionListener) {
				selectionListener = (CustomerSelectionListener) context;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement CustomerSelectionListener");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The menu is stored before inflating so setMenuItemsVisible can reach its items later.
		setMenu(menu);
		// Inflate the options menu from XML
		inflater.inflate(R.menu.customer_list_reports_chooser_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {

			case R.id.action_search:
				// Toolbar action ids are search 1, filter 2 and sort 3, passed unchanged to
				// startCustomerAction.
				handleToolbarAction(1);
				return true;
				
			case R.id.action_sort:
				handleToolbarAction(3);
				return true;
				
			case R.id.action_filter:
				handleToolbarAction(2);
				return true;
				
			case R.id.action_select_all:
				// The flag is set before selection mode starts because the action mode menu reads
				// it to show deselect-all instead of select-all.
				selectAll = true;
				setSelectionMode(true);
				applySelectAll(selectAll);
				return true;
				
			// used to go back from the report chooser activity to the report inputs activity
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// show the select all icon
		MenuItem menuItem = menu.findItem(R.id.action_select_all);
		// Assumes the inflated menu contains action_select_all; otherwise menuItem is null.
		menuItem.setVisible(true);
	}

	@Override
	protected ActionMode startSelectionActionMode() {

		return ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

			// Called when the user exits the action mode
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Leaving action mode always clears the selection, including after Done. Done
				// therefore reports the selection before finishing.
				clearSelection();
				selectAll = false;
				setSelectionMode(false);
			}

			// Called each time the action mode is shown. Always called after onCreateActionMode, but
			// may be called multiple times if the mode is invalidated.
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

				// show the select all icon
				MenuItem selectAll = menu.findItem(R.id.action_select_all);
				MenuItem deselectAll = menu.findItem(R.id.action_deselect_all);
				// Exactly one of select-all and deselect-all is visible, chosen by the selectAll
				// flag.
				selectAll.setVisible(!CustomerListFragment.this.selectAll);
				deselectAll.setVisible(CustomerListFragment.this.selectAll);
				return false; // Return false if nothing is done
			}

			// Called when the action mode is created; startActionMode() was called
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Inflate a menu resource providing context menu items
				MenuInflater inflater = mode.getMenuInflater();

				// we don't want to just inflate the menu each time, in case of rotation
				// we need to check to see what to show for select vs deselect all, so we need to rebuild
				// the standard context menu items each time.
				menu.clear();
				inflater.inflate(R.menu.customer_reports_selection_context_menu, menu);
				MenuItem selectAllItem = menu.findItem(R.id.action_select_all);
				MenuItem deselectAllItem = menu.findItem(R.id.action_deselect_all);
				selectAllItem.setVisible(!selectAll);
				deselectAllItem.setVisible(selectAll);
				// The title shows the selected count at the moment the mode is created.
				mode.setTitle(String.valueOf(getSelectedCount()));
				return true;
			}

			// These options are in the contextual action bar
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_select_all:
						selectAll = true;
						applySelectAll(true);
						return true;
						
					case R.id.action_deselect_all:
						// Clearing customerList as well keeps onDataChanged from reselecting the
						// passed-in customers on the next reload.
						selectAll = false;
						applySelectAll(false);
						if (customerList != null) {
							customerList.clear();
						}
						mode.finish();
						return true;
						
					case R.id.action_done:
						// This must run before mode.finish(), because onDestroyActionMode clears
						// the selection.
						notifySelectionChanged();
						mode.finish();
						// go back  to the report inputs screen
						if (getActivity() != null ) {
							((ReportInputsActivity) getActivity()).skipPrompt = true;
							getActivity().onBackPressed();
						}
						return true;
						
					default:
						return false;
				}
			}
		});
	}

}
