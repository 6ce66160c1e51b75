/*
 * Holds a ReportRequest for one report type and hosts the inputs fragment that edits it. The
 * fragment reports each choice of dates, customers or format through CustomerSelectionListener
 * callbacks. Each callback writes into reportInputs and then pushes the whole request back to the
 * fragment through refreshInputsFragment. On submission it records analytics and starts
 * ReportsDisplayActivity with the submitted request.
 */
package com.torderio.marykayandroid.reports.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.customers.model.Customer;
import app.report.model.ReportRequest;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.home.ui.HomeActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReportInputsActivity extends BaseActivity implements CustomerSelectionListener {

	private static final String TAG = ReportInputsActivity.class.getSimpleName();

	private ReportInputsBaseFragment reportInputsFragment;
	private ReportRequest reportInputs;

	private int reportType;
	/**
	 * This is the extra key that createIntent writes and onCreate reads.
	 */
	public static String reportTypeKey = "ReportTypeKey";

	/**
	 * When set, the next onBackPressed skips the customer reset, and every back press clears the
	 * flag again.
	 */
	public boolean skipPrompt;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String title = getResources().getString(R.string.reports_page_title);
		setToolbarTitle(title);

		// A missing extra defaults to 0, and the code is converted into the value that
		// createInputsFragment switches on.
		int type = getIntent().getIntExtra(reportTypeKey, 0);
		reportType = ReportRequest.fromReportTypeCode(type);

		// A new request is built on every creation, including re-creation, so earlier selections
		// are not restored by this activity.
		reportInputs = new ReportRequest(reportType);
		if (savedInstanceState == null) {
			showInputsFragment();
		} else {
			// After re-creation the fragment manager restores the fragment, so only the reference
			// is looked up by tag.
			reportInputsFragment = (ReportInputsBaseFragment) getSupportFragmentManager().findFragmentByTag(
					"fragReportInputs");
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// customer_base_menu supplies the home-screen item handled in onOptionsItemSelected.
		menuInflater.inflate(R.menu.customer_base_menu, menu);

		return true;
	}

	private void goHome() {
		// Home is started and this activity finished, so it does not stay under the home screen.
		Intent homeIntent = new Intent(this, HomeActivity.class);
		startActivity(homeIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.customer_profile_home_screen:
				goHome();
				return true;

			case android.R.id.home:
				// The up arrow goes through onBackPressed, so the customer reset there applies
				// too.
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private ReportInputsBaseFragment createInputsFragment()
	{
		// Codes 0 and 1 use ReportInputsFragment and 2 uses the base fragment. Any other value
		// yields null, for which showInputsFragment adds nothing.
		switch(reportType){
			case 0:
			case 1:
				return ReportInputsFragment.newInstance2(reportType);  // Types 0 and 1 share one inputs fragment
			case 2:
				return ReportInputsBaseFragment.newInstance(reportType);

		}
		return null;
	}

	private void showInputsFragment()
	{
		reportInputsFragment = createInputsFragment();
		if (reportInputsFragment != null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, reportInputsFragment, "fragReportInputs")
					.commit();
		}
	}

	/**
	 * Finds the inputs fragment, re-creating it if missing, and pushes the current report inputs to it.
	 */
	private void refreshInputsFragment() {

		// The reference is re-read from the fragment manager on each call rather than taken from
		// the field.
		reportInputsFragment = (ReportInputsBaseFragment) getSupportFragmentManager().findFragmentByTag(
				"fragReportInputs");

		if (reportInputsFragment == null) {

			reportInputsFragment = createInputsFragment();

			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, reportInputsFragment, "fragReportInputs")
					.commit();
		}

		// Every selection callback ends here, so the fragment receives the whole request, not just
		// the changed value.
		reportInputsFragment.updateInputs(reportInputs);

		}

	@Override
	public void onReportInputsChanged(ReportRequest reportInputs) {

        // Analytics runs only for a non-null request, while navigation below happens either way.
        if(reportInputs != null) {
            HashMap<String, Object> sData = new HashMap<>();
            sData.put("com.mk.myc.report.type", reportInputs.getReportTypeLabel(getApplicationContext()));
            sData.put("com.mk.myc.report.format", reportInputs.getFormatLabel(getApplicationContext()));
            getConfigService().trackActionWithData("ReportRun", sData);

            // The localized type label is compared with a localized analytics string to decide
            // whether the inventory-detail Firebase event is logged.
            if(reportInputs.getReportTypeLabel(getApplicationContext()).equals(getBaseContext().getString(R.string.reports_inventory_detail_type_for_analytics))){
                TordeRioApplication.firebaseAnalytics.logEvent(
                        "run_invent_detail_report", null);
            }
        }

		// The request passed to this callback, not the reportInputs field, becomes the
		// "report_inputs" extra.
		Intent intent = ReportsDisplayActivity.newIntent(this, reportInputs);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onStartDateSelected(Date startDate) {
		reportInputs.setStartDate(startDate);
		refreshInputsFragment();
	}

	@Override
	public void onEndDateSelected(Date endDate) {
		reportInputs.setEndDate(endDate);
		refreshInputsFragment();
	}


	/**
	 * Enables the up button, shows the title and hides the logo and greeting. The three toolbar
	 * children must exist once the toolbar is found.
	 */
	protected void setToolbarTitle(String message) {

		Toolbar tb = (Toolbar) findViewById(R.id.tool_bar);

		if (tb != null) {
			ActionBar ab = getSupportActionBar();

			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeButtonEnabled(true);
			}

			TextView tbTitle = (TextView) tb.findViewById(R.id.tool_bar_title);
			tbTitle.setText(message);
			tbTitle.setVisibility(View.VISIBLE);
			ImageView logoView = (ImageView) tb.findViewById(R.id.tool_bar_logo);
			logoView.setVisibility(View.GONE);
			TextView messageText = (TextView) tb.findViewById(R.id.tool_bar_hello_msg);
			messageText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {

		// Unless skipPrompt is set, going back first clears the selection to no customers, which
		// also refreshes the inputs fragment.
		if (!skipPrompt) {
			// Reset the customer selection before leaving.
			onCustomersSelected(false, new ArrayList<Customer>());
		}

		skipPrompt = false;

		// With no back stack entries back is handled normally, and otherwise the top entry is
		// popped and the activity stays.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}


	/**
	 * Returns the first customer's full name, a space and a formatted count of the others. Three
	 * customers, for example, give the first name followed by reports_number_customers formatted
	 * with 2. A null or empty list gives "".
	 */
	private String buildCustomerSummary(List<Customer> customers) {
		StringBuilder sb = new StringBuilder();

		if (customers == null || customers.isEmpty()) {
			return sb.toString();
		}

		int total = customers.size();
		int loc = 0;
		for (Customer customer : customers) {
			sb.append(customer.getFullName()).append(" ");
			loc++;
			// The break ends the loop after the first customer, so loc is at most 1.
			break;
		}

		int remaining = total - loc;
		if (remaining > 0) {
			sb.append(String.format(getString(R.string.reports_number_customers), remaining));
		}

		return sb.toString();
	}

	@Override
	public void onCustomersSelected(boolean allCustomers, List<Customer> customers) {

		// The all-customers flag is stored first, and both branches store the given list as the
		// customer GUIDs.
		reportInputs.setIncludeAllCustomers(allCustomers);

		if (!allCustomers) {
			reportInputs.setCustomerGuids(customers);

			// A non-empty list gets the summary as its name, while null or empty clears the name
			// to "".
			if (customers != null && customers.size() > 0) {
				String customerName = buildCustomerSummary(customers);
				reportInputs.setCustomerName(customerName);
			} else {
				reportInputs.setCustomerName("");
			}
		} else {
			// With all customers selected, the name is the fixed localized label whatever the list
			// holds.
			String allCustomerName = getString(R.string.reports_all_customers);
			reportInputs.setCustomerName(allCustomerName);
			reportInputs.setCustomerGuids(customers);
		}

		refreshInputsFragment();
	}

	@Override
	public void onFormatSelected(int format) {
		reportInputs.setFormat(format);
		refreshInputsFragment();
	}

	public static Intent createIntent(Context context, int reportType){

		// The intent is built from the application context, and the code travels under
		// reportTypeKey.
		Intent intent = new Intent(context.getApplicationContext(), ReportInputsActivity.class);
		intent.putExtra(reportTypeKey, reportType);
	return intent;
	}
}
