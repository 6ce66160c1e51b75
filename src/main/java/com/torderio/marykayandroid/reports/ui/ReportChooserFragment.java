/*
 * Lists every ReportType in a RecyclerView of data-bound ReportFormModel rows, and tapping a row
 * opens RetinolActivity for code 3 or ReportInputsActivity otherwise. Each start shows a heart
 * loading animation and triggers customer and order syncs through BaseFragment, and inventory data
 * at least 30 minutes old also turns auto sync off. The overridden BaseFragment callbacks each set
 * one readiness flag, bump a counter and fold their boolean into allSucceeded. Once all four flags
 * are true, the progress view fades out and the list fades in.
 */
package com.torderio.marykayandroid.reports.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import app.base.ServiceLocator;
import app.report.model.ReportFormModel;
import app.report.model.ReportType;
import app.sync.LastUpdateStore;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.retinol.ui.RetinolActivity;

import java.util.ArrayList;
import java.util.List;

public class ReportChooserFragment extends BaseFragment implements View.OnClickListener {

	private RecyclerView recyclerView;
	private ReportTypeAdapter adapter;
	private LinearLayoutManager layoutManager;
	private ViewGroup rootView;
	private View progressView;
	private LoadingIconController heartLoader;

	/**
	 * Supplies the "inventory" last-update time that refreshData compares with the current time.
	 */
	private LastUpdateStore cache;


	/**
	 * All four flags start true and refreshData clears some of them, so updateVisibility waits
	 * only for the callbacks whose flags were cleared. With fresh inventory, for example, only
	 * setLoading and setItemEnabled must arrive.
	 */
	private boolean inventoryReady = true;
	private boolean customersReady = true;
	private boolean salesReady = true;
	private boolean refreshNeeded = true;

	private boolean allSucceeded = true;
	/**
	 * Counts completion callbacks, and updateVisibility sets it back to 0 only when it equals
	 * exactly 4.
	 */
	private int pendingCount = 0;

	/**
	 * Filled in onCreate and passed to the adapter by reference, so both share one list.
	 */
	private List<ReportFormModel> reportTypes = new ArrayList<>();

	private void hideProgress(){
		if(progressView != null){
			TransitionManager.beginDelayedTransition(rootView);
			progressView.setVisibility(View.GONE);
		}

		// The Handler posts to the calling thread's looper, and the animation is stopped 500 ms
		// after the progress view starts fading.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				heartLoader.stop();
			}
		}, 500);
	}

	public class ReportTypeAdapter extends RecyclerView.Adapter<ReportTypeAdapter.ReportTypeViewHolder>{

		List<ReportFormModel> items;
		View.OnClickListener clickListener;

		public ReportTypeAdapter(List<ReportFormModel> items, View.OnClickListener clickListener){
			this.items = items;
			this.clickListener = clickListener;
		}

		@Override
		public void onBindViewHolder(ReportTypeViewHolder holder, int position){
			holder.getBinding().setVariable(3, items.get(position));
		}

		@Override
		public int getItemCount(){
			// A null list is reported as zero rows.
			return items != null ? items.size() : 0;
		}

		@Override
		public ReportTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
					R.layout.report_chooser_list_item, parent, false);

			return new ReportTypeViewHolder(binding, clickListener);
		}

		public class ReportTypeViewHolder extends RecyclerView.ViewHolder{
			private ViewDataBinding binding;

			public ReportTypeViewHolder(ViewDataBinding binding, View.OnClickListener clickListener){
				super(binding.getRoot());

				this.binding = binding;
				// Every row shares the fragment as its click listener, so onClick recovers the
				// report code from the clicked view's tag.
				binding.getRoot().setOnClickListener(clickListener);
				binding.executePendingBindings();
			}

			public ViewDataBinding getBinding(){
				return binding;
			}
		}
	}


	private void buildReportTypes(){

		// Builds one model per ReportType in enum order, storing each type's code. Calling it
		// again would append duplicates, and it runs only from onCreate.
		for(ReportType reportType : ReportType.values()){

			String title = reportType.getTitle(getContext());
			String subtitle = reportType.getDescription(getContext());

			reportTypes.add(new ReportFormModel(title, subtitle, reportType.getCode()));
		}
	}


	/**
	 * synchronized serializes calls from the four callbacks. The list is revealed only when all
	 * flags are true. With stale inventory, for example, setLoading, setItemEnabled and
	 * setCancelEnabled must all have arrived.
	 */
	private synchronized void updateVisibility(){
		if(inventoryReady && salesReady && customersReady && refreshNeeded) {
			hideProgress();

			TransitionManager.beginDelayedTransition(rootView);
			recyclerView.setVisibility(View.VISIBLE);

			// After four callbacks the counter restarts for the next cycle, while allSucceeded
			// keeps its value.
			if(pendingCount == 4){
				pendingCount = 0;
			}
		}


	}

	/**
	 * Each flag is cleared before its sync call, so the list stays hidden until the matching
	 * callback sets the flag back.
	 */
	private void refreshData(){
		inventoryReady = false;
		syncCustomers();

		salesReady = false;
		syncOrders();

		// Inventory data older than 30 minutes
		if(System.currentTimeMillis() - cache.getLastUpdateTime("inventory") >= 1800000L){
			// Stale inventory also holds back the list until setCancelEnabled reports, while fresh
			// inventory leaves refreshNeeded as it was.
			refreshNeeded = false;
			setAutoSync(false);
		}
	}

	/**
	 * The parameter's value only feeds allSucceeded, and the call itself marks inventoryReady.
	 */
	@Override
	public void setLoading(boolean customersLoading){
		inventoryReady = true;
		pendingCount++;
		allSucceeded = allSucceeded && customersLoading;
		updateVisibility();
	}


	@Override
	public void setRefreshing(boolean isSyncing){
		// BaseFragment's own handling of this callback runs before it is counted here.
		super.setRefreshing(isSyncing);
		customersReady = true;
		pendingCount++;
		allSucceeded = allSucceeded && isSyncing;
		updateVisibility();
	}

	@Override
	public void setItemEnabled(boolean enabled, int i){
		super.setItemEnabled(enabled, i);
		salesReady = true;
		pendingCount++;
		allSucceeded = allSucceeded && enabled;
		updateVisibility();
	}

	@Override
	public void setCancelEnabled(boolean refreshSales){
		refreshNeeded = true;
		pendingCount++;
		allSucceeded = allSucceeded && refreshSales;
		updateVisibility();
	}

	@Override
	public void onClick(View view) {

		// The tag has to hold an Integer, because a missing tag fails this unboxing cast with a
		// NullPointerException.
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
			// Fade animations replace the default activity transition.
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set in onCreate so it is ready before onStart calls refreshData.
		cache = ServiceLocator.get(LastUpdateStore.class);

		buildReportTypes();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.report_chooser_fragment, container, false);

		progressView = rootView.findViewById(R.id.report_chooser_progress_view);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.report_type_recycler_view);
		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

		recyclerView.setLayoutManager(layoutManager);
		adapter = new ReportTypeAdapter(reportTypes, this);

		recyclerView.setAdapter(adapter);

		// The loading icon sits inside the progress view, so hiding that view also hides the icon.
		heartLoader = LoadingIconController.forView(progressView.findViewById(R.id.heart_loading_icon));

		return rootView;
	}

	@Override
	public void onStart(){
		super.onStart();
		// The animation restarts on every onStart together with a new refresh cycle.
		heartLoader.start();

		refreshData();
	}

}
