/*
 * Receives a ReportRequest as the Parcelable "report_inputs" extra and shows it in a
 * ReportDisplayFragment under the reports title.
 */
package com.torderio.marykayandroid.reports.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.report.model.ReportRequest;

import com.torderio.marykayandroid.R;

public class ReportsDisplayActivity extends ReportBaseActivity {
	private Fragment reportFragment;

	public static Intent newIntent(Context context, ReportRequest reportInputs){
		Intent intent = new Intent(context.getApplicationContext(), ReportsDisplayActivity.class);
		// onCreate reads this back with getParcelableExtra under the same key.
		intent.putExtra("report_inputs", reportInputs);

		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String title = getResources().getString(R.string.reports_page_title);
		setToolbarTitle(title);
		Intent intent = getIntent();
		ReportRequest reportInputs = intent.getParcelableExtra("report_inputs");

		// A fragment is built on every creation but added only without saved state, so after
		// re-creation the restored fragment stays and this one is not attached.
		reportFragment = ReportDisplayFragment.newInstance(reportInputs);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, reportFragment, "fragDisplayReport")
					.commit();
		}
	}

}
