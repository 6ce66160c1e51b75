package com.torderio.marykayandroid.reports.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

/**
 * Base of the report screens: a toolbar with an up button and a title instead of the logo.
 */
public class ReportBaseActivity extends BaseActivity {

	protected void setToolbarTitle(String message) {
		Toolbar tb = (Toolbar) findViewById(R.id.tool_bar);
		if (tb != null) {
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
			}
			TextView tbTitle = (TextView) tb.findViewById(R.id.tool_bar_title);
			tbTitle.setText(message);
			tbTitle.setVisibility(View.VISIBLE);
			tb.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
			tb.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
		}
	}
}
