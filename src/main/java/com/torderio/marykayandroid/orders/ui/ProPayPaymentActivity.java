/*
 * Hosts ProPayPaymentFragment and forwards to it the balance, charge amount, order GUID and three
 * cookie strings that arrive as intent extras. Callers build the intent with createIntent, and
 * onCreate reads the same keys back. Leaving through back or the up button finishes with
 * RESULT_FIRST_USER.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class ProPayPaymentActivity extends BaseActivity {

	private static final String EXTRA_PRO_PAY_BALANCE = "extraProPayBalance";
	private static final String EXTRA_AMOUNT_TO_CHARGE = "extraAmountToCharge";
	private static final String EXTRA_ORDER_GUID = "extraOrderGuid";
	private static final String EXTRA_AUTH_COOKIE = "extraAuthCookie";
	private static final String EXTRA_SESSION_COOKIE = "extraSessionCookie";
	private static final String EXTRA_INTOUCH_COOKIE = "extraInTouchCookie";
	private static final String FRAG_PRO_PAY = "fragProPay";

	/**
	 * Amounts travel as double extras and are read back with a default of 0 when absent.
	 */
	public static Intent createIntent(Context context, double proPayBalance, double amountToCharge,
									  String orderGuid, String authCookie, String sessionCookie, String inTouchCookie) {
		Intent intent = new Intent(context, ProPayPaymentActivity.class);
		intent.putExtra(EXTRA_PRO_PAY_BALANCE, proPayBalance);
		intent.putExtra(EXTRA_AMOUNT_TO_CHARGE, amountToCharge);
		intent.putExtra(EXTRA_ORDER_GUID, orderGuid);
		intent.putExtra(EXTRA_AUTH_COOKIE, authCookie);
		intent.putExtra(EXTRA_SESSION_COOKIE, sessionCookie);
		intent.putExtra(EXTRA_INTOUCH_COOKIE, inTouchCookie);
		return intent;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.base_activity_no_fab;
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_FIRST_USER instead of the default cancel result, the same code the home
		// button uses, so callers see one result for both exits.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		double proPayBalance =  getIntent().getDoubleExtra(EXTRA_PRO_PAY_BALANCE, 0d);
		double amountToCharge = getIntent().getDoubleExtra(EXTRA_AMOUNT_TO_CHARGE, 0d);
		String orderGuid = getIntent().getStringExtra(EXTRA_ORDER_GUID);
		String authCookie = getIntent().getStringExtra(EXTRA_AUTH_COOKIE);
		String sessionCookie = getIntent().getStringExtra(EXTRA_SESSION_COOKIE);
		String inTouchCookie = getIntent().getStringExtra(EXTRA_INTOUCH_COOKIE);

		// Adds the fragment only on first creation; after recreation the fragment manager restores
		// the existing one under fragProPay, which avoids a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
					ProPayPaymentFragment.newInstance(proPayBalance, amountToCharge, orderGuid,
					authCookie, sessionCookie, inTouchCookie), FRAG_PRO_PAY).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_FIRST_USER);
			finish();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}
}
