package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.torderio.marykayandroid.core.ui.BaseFragment;

import app.order.model.Order;
import app.order.model.ScheduleEntry;

import java.util.ArrayList;

/**
 * Base class for order fragments: binds the host activity's callbacks and clears the options menu.
 */

public class OrderFragment extends BaseFragment {

	/**
	 * Stays null unless isTablet() returns true and the activity implements
	 * OrderCallbacks, so check it for null before each use.
	 */
	protected OrderCallbacks addressHost;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(isTablet() && getActivity() instanceof OrderCallbacks)
		addressHost = (OrderCallbacks) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes every item added to the menu before this call, including the activity's own.
		menu.clear();
	}

	public interface OrderCallbacks {
		void showPhoneDialog(String phone);
		void showPaymentDialog();
		void showTaxRateDialog();
		boolean isOrderValid();
		void refreshTotals();
		void addProductItem(Order serializable);
		void resetOrder();
		void showErrorMessage(String message);
		void applyAdjustment(int i, int freeOrder, int freeShipping, ArrayList<ScheduleEntry> appliedDiscounts);
	}
}
