/*
 * Places a new OpportunitiesListFragment in the content frame the first time the activity is
 * created.
 */
package com.torderio.marykayandroid.opportunities.ui;

import android.os.Bundle;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

/** Hosts {@link OpportunitiesListFragment}. */
public class OpportunitiesActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, because the fragment manager brings back the fragment it
        // already holds and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, OpportunitiesListFragment.newInstance())
                    .commit();
        }
    }
}
