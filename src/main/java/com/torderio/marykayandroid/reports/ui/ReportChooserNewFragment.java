/*
 * Shows the report types as four inflated rows in a LinearLayout. Each row starts unclickable with
 * a progress bar and is enabled once the data it depends on is ready. onStart triggers customer
 * and order syncs. When inventory data is at least 30 minutes old it turns auto sync off, and
 * otherwise inventory counts as ready at once. BaseFragment callbacks set readiness flags, count
 * completions and combine their success values. After four completions with all rows ready, a
 * failed sync while connected shows an error dialog that closes the screen.
 */
package com.torderio.marykayandroid.reports.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.ServiceLocator;
import app.report.model.ReportType;
import app.sync.LastUpdateStore;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.retinol.ui.RetinolActivity;

import java.util.ArrayList;

public class ReportChooserNewFragment extends BaseFragment implements View.OnClickListener {

	private ViewGroup rootView;
	private LinearLayout reportListLayout;

	private LastUpdateStore cache;


	/**
	 * firstItemReady alone unlocks the fourth row, while the first three rows need all three
	 * flags.
	 */
	private boolean firstItemReady = false;
	private boolean secondItemReady = false;
	private boolean thirdItemReady = false;
	private boolean allSucceeded = true;
	/**
	 * allSucceeded is the AND of every boolean reported by the callbacks in the current cycle.
	 */
	private int pendingCount = 0;

	private View firstItemView;
	private View secondItemView;
	private View thirdItemView;
	private View fourthItemView;

	public ReportChooserNewFragment() {
		new ArrayList<>();
	}

    private void addReportItems(){
		// Codes 0 to 3 map onto the four pre-inflated views, and a ReportType with any other code
		// gets no row.
		for(ReportType type : ReportType.values()) {
			String title = type.getTitle(getContext());
			String subtitle = type.getDescription(getContext());
			int reportType = type.getCode();
			View v = null;
			if(reportType == 0){
				v = firstItemView;
			}else if(reportType == 1){
				v = secondItemView;
			}else if(reportType == 2){
				v = thirdItemView;
			}else if(reportType == 3){
				v = fourthItemView;
			}else{
				v = null;
			}

			if( v != null) {
                ((TextView) v.findViewById(R.id.report_name)).setText(title);
                ((TextView) v.findViewById(R.id.report_detail)).setText(subtitle);
                // Rows start disabled with no listener, and the stored code is what onClick reads
                // once enableItem attaches the listener.
                v.findViewById(R.id.report_layout).setClickable(false);
                v.findViewById(R.id.report_layout).setOnClickListener(null);
                v.findViewById(R.id.report_layout).setTag(reportType);
                // A View can have only one parent, so these views can be added just once;
                // onCreateView inflates fresh ones each time.
                reportListLayout.addView(v);
            }
		}
	}

	private void showSyncError(){
		final MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setTitle(getString(R.string.reports_sync_error_title));
		dialog.addBodyText(getString(R.string.reports_sync_error));
		dialog.setPositiveText(getString(R.string.ok));

		dialog.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				if (result == MessageDialogFragment.DialogResult.POSITIVE) {

					// Only the positive button closes the dialog, and the activity is finished
					// after that.
					if(getActivity() == null || dialog == null) return;

					dialog.dismiss();

					if(getActivity() != null)
						getActivity().finish();
				}
			}
		});

		// The dialog is shown without a tag, and only while an activity is attached.
		if(getActivity() != null)
			dialog.show(getActivity().getSupportFragmentManager(), null);
	}

	public static ReportChooserNewFragment newInstance() {

		return new ReportChooserNewFragment();
	}

	/**
	 * Fresh-inventory trace: refreshData sets the third flag (count 1), and setLoading sets the
	 * first flag and enables the fourth row (count 2). setItemEnabled then enables rows one to
	 * three (count 3), and setRefreshing brings the count to 4, which triggers the error check.
	 */
	private synchronized void updateVisibility(){
		if(firstItemReady){
			enableItem(fourthItemView);
		}
		if(firstItemReady && secondItemReady && thirdItemReady) {
			enableItem(secondItemView);
			enableItem(firstItemView);
			enableItem(thirdItemView);

			if(pendingCount == 4){
				// Status 2 means no connection, so no sync error is shown then
				if(!allSucceeded && BaseActivity.getConnectionStatus() != 2){
					showSyncError();
				}
				// The ready flags are not cleared, so rows stay enabled across later cycles.
				pendingCount = 0;
				allSucceeded = true;
			}
		}


	}

	private void enableItem(View view){
		// Makes the row tappable, routes its clicks to onClick and removes its progress bar.
		view.findViewById(R.id.report_layout).setClickable(true);
		view.findViewById(R.id.report_layout).setOnClickListener(this);
		view.findViewById(R.id.report_progress_bar).setVisibility(View.GONE);
	}

	private void refreshData(){

		syncCustomers();

		syncOrders();
		// Inventory data older than 30 minutes
		if(System.currentTimeMillis() - cache.getLastUpdateTime("inventory") >= 1800000L){
			// With auto sync turned off, thirdItemReady is left for setCancelEnabled to set.
			setAutoSync(false);
		}else{
			// Fresh inventory needs no callback, so the third flag and one completion are recorded
			// immediately.
			thirdItemReady = true;
			pendingCount++;
			updateVisibility();
		}

	}

	@Override
	public void setLoading(boolean b){
		firstItemReady = true;
		pendingCount++;
		allSucceeded = allSucceeded && b;
		updateVisibility();
	}


	@Override
	public void setRefreshing(boolean b){
		// This callback only counts and contributes to allSucceeded, and it sets no ready flag.
		super.setRefreshing(b);
		pendingCount++;
		allSucceeded = allSucceeded && b;
		updateVisibility();
	}

	@Override
	public void setItemEnabled(boolean b, int i){
		super.setItemEnabled(b, i);
		secondItemReady = true;
		pendingCount++;
		allSucceeded = allSucceeded && b;
		updateVisibility();
	}

	@Override
	public void setCancelEnabled(boolean b){
		thirdItemReady = true;
		pendingCount++;
		allSucceeded = allSucceeded && b;
		updateVisibility();
	}

	@Override
	public void onClick(View view) {

		// The value was stored as the row's tag by addReportItems.
		int type = (int) view.getTag();

		Intent intent;

		// Type 3 opens the Retinol screen; every other type opens the report inputs
		if (type == 3) {
			intent = new Intent(getActivity(), RetinolActivity.class);
		} else {
			intent = ReportInputsActivity.createIntent(getActivity(), type);
		}

		if(intent != null){
			startActivity(intent);
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set in onCreate so refreshData can read it on the first onStart.
		cache = ServiceLocator.get(LastUpdateStore.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.report_chooser_fragment_new, container, false);

		reportListLayout = (LinearLayout) rootView.findViewById(R.id.report_type_list);

		// The rows are inflated without a parent, so their root layout_ attributes are not applied
		// and addView gives them the list's default params.
		firstItemView = inflater.inflate(R.layout.report_chooser_list_item_new, null, false);
		secondItemView = inflater.inflate(R.layout.report_chooser_list_item_new, null, false);
		thirdItemView = inflater.inflate(R.layout.report_chooser_list_item_new, null, false);
		fourthItemView = inflater.inflate(R.layout.report_chooser_list_item_new, null, false);
        addReportItems();

		return rootView;
	}

	@Override
	public void onStart(){
		super.onStart();

		// This runs on every start, and rows already enabled stay enabled because the flags
		// persist.
		refreshData();
	}

}
