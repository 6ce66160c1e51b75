/*
 * Opens the retinol dashboard. It sets the retinization title in the toolbar and adds
 * RetinolFragment under a fixed tag on first creation.
 */
package com.torderio.marykayandroid.retinol.ui;

import android.os.Bundle;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.reports.ui.ReportBaseActivity;

/**
 * Hosts the retinol dashboard (RetinolFragment).
 */
public class RetinolActivity extends ReportBaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate. setToolbarTitle does nothing when no tool_bar view is found,
        // so it depends on the layout being in place by then.
        setToolbarTitle(getString(R.string.reports_retinization_title));
        // Added only on a fresh start, since a restored fragment manager already holds it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new RetinolFragment(), "retinolFragment")
                    .commit();
        }
    }
}
