/*
 * Opens the credit card payment screen in one of five modes and hosts a single payment fragment
 * set up for that mode. Static factory methods pack the mode, the order and customer identifiers,
 * and, depending on the mode, the amount, a payment identifier and cookie values into the
 * launching Intent. onCreate reads these back, picks the matching CreditCardPaymentFragment
 * factory and adds the fragment under the tag "processCreditCardFrag", but only on first creation.
 * Leaving through the back key or the toolbar close icon finishes with RESULT_FIRST_USER.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

import java.net.HttpCookie;

public class CreditCardPaymentActivity extends BaseActivity {

    /**
     * Intent extra keys shared by the factory methods and onCreate; if the two sides stop
     * matching, onCreate silently falls back to its defaults.
     */
    private static final String EXTRA_MODE          = "extraMode";

    /**
     * Keys for the order and customer identifiers, the amount and the three cookies. Each cookie
     * travels as a plain string holding only the HttpCookie's value, not its name or attributes.
     */
    private static final String EXTRA_CUSTOMER_GUID = "extraCustomerGuid";
    private static final String EXTRA_ORDER_GUID    = "extraOrderGuid";
    private static final String EXTRA_AMOUNT        = "extraAmountToCharge";
    private static final String EXTRA_AUTH_COOKIE    = "extraAuthCookie";
    private static final String EXTRA_SESSION_COOKIE = "extraSessionCookie";
    private static final String EXTRA_INTOUCH_COOKIE = "extraInTouchCookie";

    /**
     * Only the review and existing-payment factories set this key.
     */
    private static final String EXTRA_PAYMENT_GUID  = "extraPaymentGuid";

    /**
     * Mode values stored under EXTRA_MODE. onCreate checks for each of them, and any other value
     * adds no fragment, which leaves the content frame empty.
     */
    public static final int MODE__CONSULTANT_PAYMENT = 1;
    public static final int MODE__CUSTOMER_PAYMENT   = 2;
    public static final int MODE__AMOUNT_ONLY        = 3;
    public static final int MODE__PAYMENT_REVIEW     = 4;
    public static final int MODE__PAYMENT_EXISTING   = 5;


    /**
     * Builds the Intent for consultant payment mode. authCookie and sessionCookie must be non-null
     * because getValue is called on them directly, while a null inTouchCookie is stored as an
     * empty string so the fragment always gets a string for it.
     */
    public static Intent newChargeIntent(Context context, String orderGuid,
                                         String customerGuid, double amountToCharge,
                                         HttpCookie authCookie, HttpCookie sessionCookie, HttpCookie inTouchCookie) {
        Intent intent = new Intent(context, CreditCardPaymentActivity.class);
        intent.putExtra(EXTRA_MODE, MODE__CONSULTANT_PAYMENT);
        intent.putExtra(EXTRA_ORDER_GUID, orderGuid);
        intent.putExtra(EXTRA_CUSTOMER_GUID, customerGuid);
        intent.putExtra(EXTRA_AMOUNT, amountToCharge);

        intent.putExtra(EXTRA_AUTH_COOKIE, authCookie.getValue());
        intent.putExtra(EXTRA_SESSION_COOKIE, sessionCookie.getValue());
        intent.putExtra(EXTRA_INTOUCH_COOKIE, (inTouchCookie!=null) ? inTouchCookie.getValue() : "");
        return intent;
    }

    /**
     * Stores the same extras as newChargeIntent but marks them MODE__CUSTOMER_PAYMENT, which
     * onCreate maps to newCustomerPaymentInstance. The same cookie preconditions apply.
     */
    public static Intent newRefundIntent(Context context, String orderGuid,
                                         String customerGuid, double amountToCharge,
                                         HttpCookie authCookie, HttpCookie sessionCookie, HttpCookie inTouchCookie) {
        Intent intent = new Intent(context, CreditCardPaymentActivity.class);
        intent.putExtra(EXTRA_MODE, MODE__CUSTOMER_PAYMENT);
        intent.putExtra(EXTRA_ORDER_GUID, orderGuid);
        intent.putExtra(EXTRA_CUSTOMER_GUID, customerGuid);
        intent.putExtra(EXTRA_AMOUNT, amountToCharge);

        intent.putExtra(EXTRA_AUTH_COOKIE, authCookie.getValue());
        intent.putExtra(EXTRA_SESSION_COOKIE, sessionCookie.getValue());
        intent.putExtra(EXTRA_INTOUCH_COOKIE, (inTouchCookie!=null) ? inTouchCookie.getValue() : "");
        return intent;
    }

    /**
     * Stores no cookies and uses MODE__AMOUNT_ONLY, which is also the mode onCreate assumes when
     * the mode extra is missing.
     */
    public static Intent newChargeWithoutAuthIntent(Context context, String orderGuid,
                                         String customerGuid, double amountToCharge) {
        Intent intent = new Intent(context, CreditCardPaymentActivity.class);
        intent.putExtra(EXTRA_MODE, MODE__AMOUNT_ONLY);
        intent.putExtra(EXTRA_ORDER_GUID, orderGuid);
        intent.putExtra(EXTRA_CUSTOMER_GUID, customerGuid);
        intent.putExtra(EXTRA_AMOUNT, amountToCharge);
        return intent;
    }

    /**
     * Refers to an already created payment by paymentGuid and also stores the amount and cookies.
     * Cookie handling is the same as in newChargeIntent.
     */
    public static Intent newPaymentRetryIntent(Context context, String paymentGuid, String orderGuid,
                                               String customerGuid, double amountToCharge,
                                               HttpCookie authCookie, HttpCookie sessionCookie, HttpCookie inTouchCookie) {
        Intent intent = new Intent(context, CreditCardPaymentActivity.class);
        intent.putExtra(EXTRA_MODE, MODE__PAYMENT_EXISTING);
        intent.putExtra(EXTRA_PAYMENT_GUID, paymentGuid);
        intent.putExtra(EXTRA_ORDER_GUID, orderGuid);
        intent.putExtra(EXTRA_CUSTOMER_GUID, customerGuid);
        intent.putExtra(EXTRA_AMOUNT, amountToCharge);

        intent.putExtra(EXTRA_AUTH_COOKIE, authCookie.getValue());
        intent.putExtra(EXTRA_SESSION_COOKIE, sessionCookie.getValue());
        intent.putExtra(EXTRA_INTOUCH_COOKIE, (inTouchCookie!=null) ? inTouchCookie.getValue() : "");

        return intent;
    }

    /**
     * Stores only the three identifiers, with no amount or cookies; onCreate's review branch reads
     * nothing more.
     */
    public static Intent newPaymentSubmitIntent(Context context, String paymentGuid, String orderGuid,
                                                String customerGuid) {
        Intent intent = new Intent(context, CreditCardPaymentActivity.class);
        intent.putExtra(EXTRA_MODE, MODE__PAYMENT_REVIEW);
        intent.putExtra(EXTRA_PAYMENT_GUID, paymentGuid);
        intent.putExtra(EXTRA_ORDER_GUID, orderGuid);
        intent.putExtra(EXTRA_CUSTOMER_GUID, customerGuid);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_FIRST_USER before finishing, so the caller receives that code whenever the
        // user leaves with the back key; the toolbar close icon returns the same code.
        setResult(Activity.RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        ActionBar ab = getSupportActionBar();
        // Toolbar setup runs only when both the layout's toolbar and the support action bar exist.
        // The Up button gets a close icon, and the logo and greeting views are hidden so that only
        // the title shows.
        if (toolbar!=null && ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            TextView toolbarText = toolbar.findViewById(R.id.tool_bar_title);
            toolbarText.setText(R.string.process_credit_card_title);
            toolbarText.setVisibility(View.VISIBLE);
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

            // hide logo
            ImageView logoIV = toolbar.findViewById(R.id.tool_bar_logo);
            logoIV.setVisibility(View.GONE);
            TextView toolbarHelloText = toolbar.findViewById(R.id.tool_bar_hello_msg);
            toolbarHelloText.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // A missing mode defaults to MODE__AMOUNT_ONLY and a missing amount to 0.0. The
        // identifiers are null when their extras are absent.
        int mode = intent.getIntExtra(EXTRA_MODE, MODE__AMOUNT_ONLY);
        String customerGuid = getIntent().getStringExtra(EXTRA_CUSTOMER_GUID);
        String orderGuid = getIntent().getStringExtra(EXTRA_ORDER_GUID);
        double amountToCharge = getIntent().getDoubleExtra(EXTRA_AMOUNT, 0.0);

        // The two new-payment modes both read the cookie strings and differ only in the fragment
        // factory they call. In every branch the fragment is added only when savedInstanceState is
        // null, because after recreation the fragment manager restores the fragment already added,
        // and adding it again would stack a second copy in the frame.
        if (mode == MODE__CONSULTANT_PAYMENT || mode == MODE__CUSTOMER_PAYMENT) {
            String authCookie = getIntent().getStringExtra(EXTRA_AUTH_COOKIE);
            String sessionCookie = getIntent().getStringExtra(EXTRA_SESSION_COOKIE);
            String inTouchCookie = getIntent().getStringExtra(EXTRA_INTOUCH_COOKIE);
            // add charge amount fragment
            if (savedInstanceState == null) {
                // MODE__CONSULTANT_PAYMENT uses the consultant factory; the else branch can only
                // be MODE__CUSTOMER_PAYMENT.
                if (mode == MODE__CONSULTANT_PAYMENT) {
                    getSupportFragmentManager().beginTransaction()
                                               .add(R.id.content_frame,
                                                    CreditCardPaymentFragment.newConsultantPaymentInstance(orderGuid,
                                                                                                           customerGuid,
                                                                                                           amountToCharge,
                                                                                                           authCookie,
                                                                                                           sessionCookie,
                                                                                                           inTouchCookie),
                                                    "processCreditCardFrag").commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                                               .add(R.id.content_frame,
                                                    CreditCardPaymentFragment.newCustomerPaymentInstance(orderGuid,
                                                                                                         customerGuid,
                                                                                                         amountToCharge,
                                                                                                         authCookie,
                                                                                                         sessionCookie,
                                                                                                         inTouchCookie),
                                                    "processCreditCardFrag").commit();
                }
            }
        } else if (mode == MODE__AMOUNT_ONLY) {
            // Amount-only mode passes no cookies to its fragment.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                                           .add(R.id.content_frame,
                                                CreditCardPaymentFragment.newAmountOnlyInstance(orderGuid,
                                                                                                customerGuid,
                                                                                                amountToCharge),
                                                "processCreditCardFrag").commit();
            }
        } else if (mode == MODE__PAYMENT_REVIEW) {
            if (savedInstanceState == null) {
                // SOFT_INPUT_ADJUST_NOTHING stops the window from resizing or panning when the
                // keyboard opens, so the review layout stays where it is.
                getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                // existing payment review, submit for processing
                String paymentGuid = getIntent().getStringExtra(EXTRA_PAYMENT_GUID);
                // Review mode passes only identifiers, with no amount and no cookies.
                getSupportFragmentManager().beginTransaction()
                                           .add(R.id.content_frame,
                                                CreditCardPaymentFragment.newPaymentReviewInstance(paymentGuid,
                                                                                                   orderGuid,
                                                                                                   customerGuid),
                                                "processCreditCardFrag").commit();
            }
        }  else if (mode == MODE__PAYMENT_EXISTING) {
            if (savedInstanceState == null) {
                // existing payment, charged with the passed cookies
                String authCookie = getIntent().getStringExtra(EXTRA_AUTH_COOKIE);
                String sessionCookie = getIntent().getStringExtra(EXTRA_SESSION_COOKIE);
                String inTouchCookie = getIntent().getStringExtra(EXTRA_INTOUCH_COOKIE);

                getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                String paymentGuid = getIntent().getStringExtra(EXTRA_PAYMENT_GUID);
                // The existing-payment fragment gets the payment identifier plus the amount and
                // cookies, combining what the review and charge modes pass.
                getSupportFragmentManager().beginTransaction()
                                           .add(R.id.content_frame,
                                               CreditCardPaymentFragment.newExistingPaymentInstance(paymentGuid,
                                                                                                   orderGuid,
                                                                                                   customerGuid,
                                                                                                   amountToCharge,
                                                                                                   authCookie,
                                                                                                   sessionCookie,
                                                                                                   inTouchCookie),
                                               "processCreditCardFrag").commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button, drawn as a close icon, does not navigate to a parent screen; it ends this
        // screen with the same result code as the back key.
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_FIRST_USER);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
