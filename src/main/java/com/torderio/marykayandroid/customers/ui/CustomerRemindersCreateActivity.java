/*
 * Hosts the screen for creating or editing one reminder of a customer. The two intent builders
 * fill different extras, and onCreate reads them back: an empty reminder guid means create mode
 * (1), a present one means edit mode (2). The mode only picks the toolbar title; all three extras
 * are handed on to CustomerRemindersCreateFragment.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class CustomerRemindersCreateActivity extends BaseActivity {

	private static final String TAG = CustomerRemindersCreateActivity.class.getSimpleName();

	/**
	 * 1 for create, 2 for edit; set once in onCreate from whether reminderGuid is empty.
	 */
	private int mode;
	private String reminderGuid;
	private String customerGuid;
	
	/**
	 * The profile section to return to, or -1 when the intent did not carry one.
	 */
	private int previousProfileSection;
	
    @Override
    protected int getLayoutResId() {
        // Uses the layout without the floating action button.
        return R.layout.base_activity_no_fab;
    }

	/**
	 * Carries no reminder guid, so the activity opens in create mode.
	 */
	public static Intent newIntentWithSection(Context ctx, String customerGuid, int previousProfileSection) {
		Intent intent = new Intent(ctx.getApplicationContext(), CustomerRemindersCreateActivity.class);
		intent.putExtra("argCustomerGuid", customerGuid);
		intent.putExtra("argPreviousCustomerProfileSection", previousProfileSection);
		return intent;
	}
	
	/**
	 * Carries no previous section, so previousProfileSection falls back to -1.
	 */
	public static Intent newEditIntent(Context ctx, String customerGuid, String reminderGuid) {
		Intent intent = new Intent(ctx.getApplicationContext(), CustomerRemindersCreateActivity.class);
		intent.putExtra("argCustomerGuid", customerGuid);
		intent.putExtra("argReminderGuid", reminderGuid);
		return intent;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        reminderGuid = getIntent().getStringExtra("argReminderGuid");
        customerGuid= getIntent().getStringExtra("argCustomerGuid");
        // -1 is the default when the extra is absent, as it is for intents from newEditIntent.
        previousProfileSection = getIntent().getIntExtra("argPreviousCustomerProfileSection", -1);

        // Does this guid exist?
        if (TextUtils.isEmpty(reminderGuid)) {
            // A guid doesn't exist, so we're in creation mode (1).
            mode = 1;
        } else {
            // A guid does exist, so we're in edit mode (2).
            mode = 2;
        }
        
        // Initialize action bar UI
				Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
				ActionBar ab = getSupportActionBar();
			if (toolbar != null && ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeButtonEnabled(true);
				
				TextView titleText = (TextView) toolbar.findViewById(R.id.tool_bar_title);
				// Any mode other than 1 gets the edit title; only the values 1 and 2 are ever
				// assigned.
				if (mode == 1) {
					titleText.setText(getResources().getString(R.string.customer_reminders_create_page_title));
				} else {
					titleText.setText(getResources().getString(R.string.customer_reminders_edit_page_title));
				}
				titleText.setVisibility(View.VISIBLE);
				
				ImageView logoView = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
				logoView.setVisibility(View.GONE);
				
				TextView loginText = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
				loginText.setVisibility(View.GONE);
			}

        // Create the fragment
        if (savedInstanceState == null) {
            // Skipped on recreation, since the fragment manager restores the fragment it already
            // holds; reminderGuid may be null here in create mode.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, CustomerRemindersCreateFragment.newInstance(reminderGuid, customerGuid, previousProfileSection), "customerRemindersCreateFragment")
                    .commit();
        }
    }

}
