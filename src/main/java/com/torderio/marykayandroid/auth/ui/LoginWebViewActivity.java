/*
 * Hosts a single LoginFragment, passing it the EXTRA_IS_EDITING_PIN flag from the launching
 * intent, and keeps the offline banner hidden.
 */
package com.torderio.marykayandroid.auth.ui;

import android.os.Bundle;
import android.view.View;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class LoginWebViewActivity extends BaseActivity {
	private static final String TAG = LoginWebViewActivity.class.getSimpleName();

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected int getLayoutResId() {
		return R.layout.base_activity_empty;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing extras or a missing flag both give false.
		boolean isEditingPin = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("EXTRA_IS_EDITING_PIN");
		// The fragment is added only on first creation. After recreation the fragment manager
		// restores the existing one, and adding again would stack a second.
		if (savedInstanceState == null) {
			if (isEditingPin) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.content_frame, LoginFragment.newInstance(true), "loginFragment")
						.commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.content_frame, LoginFragment.newInstance(false), "loginFragment")
						.commit();
			}
		}
	}

	@Override
	public void updateOfflineBanner() {
		// Hides the banner on every update request, so it never shows on this screen.
		if (getOfflineBanner() != null) {
			getOfflineBanner().setVisibility(View.GONE);
		}
	}
}
