/*
 * Hosts the reminders list for one customer: the static newIntent builds the launching intent
 * carrying the customer guid, and onCreate reads that guid back, sets up the toolbar with the
 * reminders title, and adds CustomerRemindersFragment for that customer into the content frame.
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
import androidx.core.content.ContextCompat;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class CustomerRemindersActivity extends BaseActivity {

    /**
     * The guid goes under the literal key "argCustomerGuid"; onCreate reads it with
     * CustomerProfileFragment.ARG_CUSTOMER_GUID, so the two keys must match or the fragment
     * receives a null guid.
     */
    public static Intent newIntent(Context ctx, String contactGuid) {
        Intent intent = new Intent(ctx.getApplicationContext(), CustomerRemindersActivity.class);
        intent.putExtra("argCustomerGuid", contactGuid);
        return intent;
    }
    
    @Override
    protected void onMenuViewsReady() {
    	// Swaps the floating action button's icon for the new-reminder image.
    	getFab().setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fab_contextnewreminder_wplus_noring));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Initialize toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		ActionBar ab = getSupportActionBar();
		// The toolbar is only set up when both the toolbar view and the support action bar exist;
		// the title, logo and greeting views inside it are not checked for null.
		if (toolbar != null && ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			
			TextView titleText = (TextView) toolbar.findViewById(R.id.tool_bar_title);
			titleText.setText(getResources().getString(R.string.customer_reminders_page_title));
			titleText.setVisibility(View.VISIBLE);
			
			ImageView logoView = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
			logoView.setVisibility(View.GONE);
			
			TextView loginText = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
			loginText.setVisibility(View.GONE);
		}
		
        final String customerGuid = getIntent().getStringExtra(CustomerProfileFragment.ARG_CUSTOMER_GUID);

		// On recreation the fragment manager restores the fragment it already holds, so adding it
		// again here would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, CustomerRemindersFragment.newInstance(customerGuid), "customerRemindersFragment").commit();
		}
    }
}
