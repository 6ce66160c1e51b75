/*
 * Hosts CustomerRetinolFragment for a single customer. newIntent stores the customer guid under
 * "argCustomerGuid", onCreate reads it into a field, prepares the toolbar, and passes the guid to
 * the fragment on first creation.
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

public class CustomerRetinolActivity extends BaseActivity {

	private static final String TAG = CustomerRetinolActivity.class.getSimpleName();
    private String customerGuid;
	
    @Override
    protected int getLayoutResId() {
        // Uses the layout without the floating action button.
        return R.layout.base_activity_no_fab;
    }

    public static Intent newIntent(Context ctx, String custGuid) {
        Intent intent = new Intent(ctx.getApplicationContext(), CustomerRetinolActivity.class);
        intent.putExtra("argCustomerGuid", custGuid);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerGuid = getIntent().getStringExtra("argCustomerGuid");
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		ActionBar ab = getSupportActionBar();
		// Hides the logo and greeting, but unlike the other customer screens sets no title text,
		// so the title view keeps whatever the layout gives it.
		if (toolbar != null && ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);

			ImageView logoView = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
			logoView.setVisibility(View.GONE);

			TextView loginText = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
			loginText.setVisibility(View.GONE);
		}

        // Create the fragment
        if (savedInstanceState == null) {
            // Only added on first creation; after a configuration change the restored fragment
            // keeps the guid it was given.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, CustomerRetinolFragment.newInstance(customerGuid), "customerRetinolFragment")
                    .commit();
        }
    }

}
