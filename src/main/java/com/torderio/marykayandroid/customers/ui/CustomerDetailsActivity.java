/*
 * Shows one customer's details under a toolbar with an up button and a fixed title. createIntent
 * stores the customer guid, and onCreate reads it back and adds the details fragment once into the
 * content frame.
 */
package com.torderio.marykayandroid.customers.ui;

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

public class CustomerDetailsActivity extends BaseActivity {

    private String customerGuid;

    /**
     * Writes the guid under a literal key, while onCreate reads it with
     * CustomerProfileFragment.ARG_CUSTOMER_GUID; the two keys must name the same extra for the
     * guid to arrive.
     */
    public static Intent createIntent(Context context, String customerGuid) {

        Intent intent = new Intent(context, CustomerDetailsActivity.class);
        intent.putExtra("argCustomerGuid", customerGuid);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Toolbar mToolbar = findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();
        // Both views must exist; otherwise the title, logo and greeting adjustments are skipped
        // and the layout's defaults stay.
        if (mToolbar != null && actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            TextView textView = mToolbar.findViewById(R.id.tool_bar_title);
            textView.setText(getResources().getString(R.string.customer_details_page_title));
            textView.setVisibility(View.VISIBLE);
            ImageView mylHeaderLogo = mToolbar.findViewById(R.id.tool_bar_logo);
            mylHeaderLogo.setVisibility(View.GONE);
            TextView helloHeader = mToolbar.findViewById(R.id.tool_bar_hello_msg);
            helloHeader.setVisibility(View.GONE);
        }

        //get customer Guid
        customerGuid = getIntent().getStringExtra(CustomerProfileFragment.ARG_CUSTOMER_GUID);

        // Guarded by savedInstanceState so recreation reuses the restored fragment instead of
        // adding a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CustomerDetailsFragment.newInstance(customerGuid), "customerDetailFragment")
                    .commit();
        }
    }

    @Override public void onResume() {
        super.onResume();
    }
}
