/*
 * Launches the replenishment order screen. createIntent builds an explicit intent for this
 * activity, getLayoutResId picks the base_activity_no_fab layout, and onCreate adds one
 * OrderDetailsFragment under a fixed tag.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

/**
 * Hosts the replenishment order screen (OrderDetailsFragment), opened from the inventory list.
 */
public class ReplenishmentOrderActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ReplenishmentOrderActivity.class);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on a fresh start, since a restored fragment manager already holds it. The tag
        // "replenishmentOrder" lets findFragmentByTag look the fragment up later.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, OrderDetailsFragment.newInstance(), "replenishmentOrder")
                    .commit();
        }
    }
}
