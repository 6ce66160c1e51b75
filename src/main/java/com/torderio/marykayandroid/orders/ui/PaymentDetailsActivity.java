/*
 * Shows the details of one payment of an order in a single content frame with no floating button.
 * createIntent packs the order and payment ids as extras, and onCreate reads them back, sets the
 * toolbar title and adds PaymentDetailsFragment with those ids.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class PaymentDetailsActivity extends BaseActivity {

    /**
     * The extra keys must match those read in onCreate.
     */
    public static Intent createIntent(Context context, String orderGuid, String paymentGuid) {
        Intent intent = new Intent(context, PaymentDetailsActivity.class);
        intent.putExtra("orderGuid", orderGuid);
        intent.putExtra("paymentGuid", paymentGuid);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        // Layout without a floating button.
        return R.layout.base_activity_no_fab;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ActionBar ab = getSupportActionBar();

        // Toolbar setup is skipped when either the toolbar view or the action bar is missing.
        if (toolbar != null && ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            TextView title = (TextView) toolbar.findViewById(R.id.tool_bar_title);
            title.setText(R.string.payment_details_title);
            title.setVisibility(View.VISIBLE);

            ImageView logo = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);

            TextView hello = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
            hello.setVisibility(View.GONE);
        }

        String orderGuid = getIntent().getStringExtra("orderGuid");
        String paymentGuid = getIntent().getStringExtra("paymentGuid");

        // Added only on first creation, so a recreated activity reuses the restored fragment and
        // does not get a second one.
        if (savedInstanceState == null) {

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame,
                            PaymentDetailsFragment.newInstance(orderGuid, paymentGuid), "FRAG_PAYMENT_DETAILS")
                    .commit();

        }
    }
}
