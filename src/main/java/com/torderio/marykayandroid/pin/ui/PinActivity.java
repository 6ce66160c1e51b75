/*
 * Screen that hosts PinFragment, copying three boolean flags from its intent extras into the
 * fragment's arguments.
 */
package com.torderio.marykayandroid.pin.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class PinActivity extends BaseActivity
{
	/**
	 * The extra keys written here must match those read in onCreate, or the flags silently fall
	 * back to false.
	 */
	public static Intent newIntent(FragmentActivity context, boolean createPinMode, boolean editingPin, boolean returnToSettings)
	{
		Intent intent = new Intent(context, PinActivity.class);
		intent.putExtra("EXTRA_IS_CREATE_PIN", createPinMode);
		intent.putExtra("EXTRA_IS_EDITING_PIN", editingPin);
		intent.putExtra("EXTRA_RETURN_TO_SETTINGS", returnToSettings);
		return intent;
	}
	
	@Override
	protected int getLayoutResId()
	{
		return R.layout.base_activity_no_toolbar_no_fab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean createPinMode = false;
		boolean editingPin = false;
		boolean returnToSettings = false;
		// With no extras at all, every flag stays false.
		if(getIntent().getExtras() != null) {
			createPinMode = getIntent().getExtras().getBoolean("EXTRA_IS_CREATE_PIN", false);
			editingPin = getIntent().getExtras().getBoolean("EXTRA_IS_EDITING_PIN", false);
			returnToSettings = getIntent().getExtras().getBoolean("EXTRA_RETURN_TO_SETTINGS", false);
		}

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, so a second copy is never stacked.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, PinFragment.newInstance(createPinMode, editingPin, returnToSettings), "pinFragment")
					.commit();
		}
	}

    /**
     * Left empty, so this screen shows no offline banner.
     */
    @Override
    public void updateOfflineBanner() {

    }

}
