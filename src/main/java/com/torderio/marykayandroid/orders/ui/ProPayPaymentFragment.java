/*
 * Runs a charge against a ProPay card balance for one order, then closes the hosting activity with
 * the outcome. The arguments carry the balance, the amount, the order guid and the cookie values.
 * onCreate wraps the cookie values in HttpCookie fields, and onStart loads the order into the
 * shared order field. A charge runs through async tasks registered with AgentHub:
 * FetchDevicePairTask, UserLoginTask, FetchOrderTask and OrderCheckTask, each started from the
 * previous one's success callback. startCharge and the dialog listeners pass the flags 0, 10 or 20
 * to syncOrdersFrom, and setItemEnabled maps those same flags to submitting, approving or
 * cancelling.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

import app.account.task.FetchDevicePairTask;
import app.account.task.FetchOrderTask;
import app.account.task.LoadOrderByNumberTask;
import app.account.task.OrderCheckTask;
import app.account.task.UserLoginTask;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.db.tag.models.Tag;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.order.model.PaymentResult;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.customers.ui.CustomerBaseFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import java.net.HttpCookie;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds per-charge state shared by the async callbacks. order starts null and is filled by
 * loadOrder and later replaced in completeOrder, so chargeOrder and completeOrder fall back to
 * orderGuid while it is still null.
 */
public class ProPayPaymentFragment extends CustomerBaseFragment {
    private static final String TAG = ProPayPaymentFragment.class.getSimpleName();

    /**
     * US-locale currency formatter for the three amount labels; for example, 12.5 is shown as
     * $12.50.
     */
    private static final NumberFormat CURRENCY_FORMAT = NumberFormat.getCurrencyInstance(Locale.US);
    /**
     * Bundle keys written by newInstance and read back in onCreate; the two sides must use the
     * same keys.
     */
    private static final String ARG_PROPAY_BALANCE = "argProPayBalance";
    private static final String ARG_AMOUNTTOCHARGE = "argAmountToCharge";
    private static final String ARGORDERGUID = "argOrderGuid";
    private static final String ARG_AUTH = "argAuthCookie";
    private static final String ARG_SESSION = "argSessionCookie";
    private static final String ARG_INTOUCH = "argInTouchCookie";
    /**
     * Read from the arguments in onCreate and left at 0 without them; a balance of exactly 0
     * blocks startCharge.
     */
    private double proPayBalance;
    private double amountToCharge;
    private String orderGuid;
    private LoadingIconController heartLoadingIcon;
    private View processProgressView;
    private View chargeButton;
    private View checkoutProgressView;
    private Order order;
    /**
     * Built in onCreate; inTouchCookie stays null when no in-touch value was passed, and
     * FetchDevicePairTask receives it either way.
     */
    private HttpCookie authCookie;
    private HttpCookie sessionCookie;
    private HttpCookie inTouchCookie;
    private View rootView;
    /**
     * Stores the loaded order only when it is non-null, so a failed load leaves order null and the
     * later steps use orderGuid.
     */
    private Callback<Order, Void> orderCallback = new SimpleCallback<Order, Void>() {
        @Override
        public void onResult(String s, Order result) {
            if (result != null) {
                order = result;
            }
        }
    };

    /**
     * Second step of a charge, called from paymentCallback with the auth cookie as pairInfo once
     * the device pair check returns true; chargeCallback receives the result.
     */
    private void chargeOrder(HttpCookie pairInfo) {
        // Uses the loaded order's guid when the load started in onStart has delivered one, and the
        // guid from the arguments otherwise.
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new UserLoginTask(getActivity(), pairInfo, order != null ? order.getOrderGuid() : orderGuid));
        builder.onSuccess(chargeCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Third step: fetches the charged order and, on success, replaces the in-memory order while
     * keeping its tags, gift flag and gift message, logs analytics, then hands off to
     * finalizeOrder.
     */
    private void completeOrder() {
        Callback<AuthResult<Order>, Void> callback = new SimpleCallback<AuthResult<Order>, Void>() {
            @Override
            public void onResult(String key, AuthResult<Order> result) {
                if (result.getStatus() == AuthStatus.AUTH_OK) {
                    if (result.getResult() != null) {
                        // Defaults used when there is no in-memory order: no tags, not a gift and
                        // an empty gift message.
                        List<Tag> tags = null;
                        Boolean isGift = false;
                        String giftMessage = "";
                        // Keep the tags of the in-memory order before it is replaced by the loaded one
                        if (order != null && order.getTags() != null) {
                            tags = order.getTags();
                        }
                        // Copy the gift flag and the gift message over from the in-memory order
                        if (order != null) {
                            isGift = order.isGift();
                            giftMessage = order.getGiftMessage();
                        }
                        // From here on, order is the fetched one. The saved tags are put back only
                        // when the old order had them, but the gift flag and message are always
                        // overwritten with the saved or default values.
                        order = result.getResult();
                        if (tags != null){
                            order.setTags(tags);
                        }
                        order.setGift(isGift);
                        order.setGiftMessage(giftMessage);
                        // date_of_purchase is logged only when at least one item's product reports
                        // isRetinization.
                        if (hasRetinolProduct()){
                                AnalyticsEvents.trackOrder("date_of_purchase", order);
                        }
                        //  Firebase analytics logging
                        AnalyticsEvents.trackOrder("purchase", order);
                        // CDS Analytics logging
                        AnalyticsEvents.trackOrder("cds_order_complete", order);
                        // Runs after the order is replaced, so it reads the fetched order's
                        // customer.
                        trackRetinolReorder();
                        finalizeOrder();
                    } else {
                        // A successful auth that returns no order ends the activity as cancelled
                        // once the dialog is dismissed.
                        showErrorDialogWithListener(null, getString(R.string.propay_generic_error_message), "errorDialogFrag", new MessageDialogFragment.ResultListener() {
                            @Override
                            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                                getActivity().setResult(Activity.RESULT_CANCELED);
                                getActivity().finish();
                            }
                        });
                    }
                } else {
                    // Any status other than AUTH_OK only hides loading, and no dialog is shown.
                    hideLoading();
                }
            }
        };

        // Uses the same guid fallback as chargeOrder.
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new FetchOrderTask(getContext(), order != null ? order.getOrderGuid() : orderGuid));
        builder.onSuccess(callback);
        builder.setCacheable(true);
        builder.build();
    }

//  The response is an AuthResult, which holds the boolean result of the call
    private SimpleCallback<AuthResult<Boolean>, Void> paymentCallback = new SimpleCallback<AuthResult<Boolean>, Void>() {
        @Override
        public void onResult(String key, AuthResult<Boolean> result) {
            if (result.getStatus() == AuthStatus.AUTH_OK) {
                if (result.getResult()) {
                    // A true result moves on to the charge; a false one falls to the message
                    // checks below.
                    chargeOrder(authCookie);

                } else {
                    // Payment did not go through with a message
                    if (result.getMessage().contains("Declined")) {
                        // A message containing Declined gets its own titled dialog; with retry
                        // true, dismissing it calls syncOrdersFrom(20).
                        showErrorWithRetry(getString(R.string.credit_card_payment_error_message_propay_title_balance),
                                getString(R.string.credit_card_payment_error_message_declined_balance), true);
                    } else {
                        showErrorDialog(getString(R.string.propay_generic_error_message), true);
                    }

                }

            } else {
                // A non-OK auth status only hides loading, the same as in the other callbacks.
                hideLoading();
            }
        }
    };

/**
 * The response to the charge request is an AuthResult with PaymentResult object as the
 * response
 */
    private SimpleCallback<AuthResult<PaymentResult>, Void> chargeCallback = new SimpleCallback<AuthResult<PaymentResult>, Void>() {

        @Override
        public void onResult(String key, AuthResult<PaymentResult> result) {
            if (result.getStatus() == AuthStatus.AUTH_OK) {
                // A null result and any result code other than SUCCESS both lead to the generic
                // error dialog.
                if (result.getResult() != null && result.getResult().getResultCode() == PaymentResult.ResultCode.SUCCESS) {
                    completeOrder();
                } else {
                    showErrorDialog(getString(R.string.propay_generic_error_message), true);
                }

            } else {
                hideLoading();
            }
        }
    };

    /**
     * Cookie values are stored as plain strings and wrapped by onCreate; a null inTouchCookie is
     * allowed and skipped there.
     */
    public static ProPayPaymentFragment newInstance(double paymentBalanceOnCard, double amountToCharge, String orderGuid,
                                                    String authCookie, String sessionCookie, String inTouchCookie) {

        ProPayPaymentFragment fragment = new ProPayPaymentFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_PROPAY_BALANCE, paymentBalanceOnCard);
        args.putDouble(ARG_AMOUNTTOCHARGE, amountToCharge);
        args.putString(ARGORDERGUID, orderGuid);
        args.putString(ARG_AUTH, authCookie);
        args.putString(ARG_SESSION, sessionCookie);
        args.putString(ARG_INTOUCH, inTouchCookie);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Click handler of the charge button; it either rejects the charge at once or starts the task
     * chain.
     */
    private void startCharge() {
// Do not allow processing a charge if the ProPay balance is 0
        if (proPayBalance == 0) {
            showErrorDialog(getString(R.string.propay_zero_balance_error_message), false);
            return;

        } else {
            // Otherwise start payment process
            checkoutProgressView.setVisibility(View.VISIBLE);
            heartLoadingIcon.start();
            processProgressView.setVisibility(View.VISIBLE);
            // Making the button invisible also stops it taking clicks, so a second tap cannot
            // start another charge while this one runs.
            chargeButton.setVisibility(View.INVISIBLE);
            // Flag 0 is the value setItemEnabled maps to submitPayment.
            syncOrdersFrom(0);

        }

    }

    /**
     * Titled form of showErrorDialog. With retry true, dismissing the dialog calls
     * syncOrdersFrom(20), which is the flag setItemEnabled treats as a cancelled finish; with
     * false, nothing follows the dialog.
     */
    private void showErrorWithRetry(String s, String message, final boolean retry) {
        showErrorDialogWithListener(s,
                message, "errorDialogFrag", new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        if (retry) {
                            syncOrdersFrom(20);
                        }
                    }
                });
    }

    /**
     * Untitled error dialog used by the zero-balance check with retry false, and by the failed
     * payment, charge and order-check steps with retry true.
     */
    private void showErrorDialog(String message, final boolean retry) {
        this.showErrorDialogWithListener(null, message, "errorDialogFrag", new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                if (retry) {
                    syncOrdersFrom(20);
                }
            }
        });
    }

    /**
     * Final dialog of a successful charge; dismissing it passes 10, which setItemEnabled turns
     * into RESULT_OK and finish.
     */
    private void showPaymentApproved() {

        MessageDialogFragment.ResultListener listener = new MessageDialogFragment.ResultListener() {
            @Override
           public void onDialogResult(MessageDialogFragment.DialogResult result) {
                syncOrdersFrom(10);
            }
        };
        showErrorDialogWithListener(getString(R.string.success), getString(R.string.propay_payment_approved_message), "paymentSuccessfulFrag",
                listener);
        processProgressView.setVisibility(View.INVISIBLE);
    }

// Handles the first step in processing the payment
    private void submitPayment() {

        // Sends the auth, session and possibly null in-touch cookies; paymentCallback handles the
        // result.
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                        new FetchDevicePairTask(getActivity(), authCookie, sessionCookie, inTouchCookie));
        builder.onSuccess(paymentCallback);
        builder.setCacheable(true);
        builder.build();

    }

    /**
     * Last step: checks the fetched order with OrderCheckTask. Both branches stop the checkout
     * progress view and the heart icon before showing a dialog.
     */
    private void finalizeOrder() {
        ExecutionBuilder builder =
                AgentHub.prepareWithTag(this,
                   new OrderCheckTask(order, false));
        builder.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String key, Boolean result) {
                // A true result shows the approval dialog, any other shows the generic error.
                if(result) {
                    checkoutProgressView.setVisibility(View.GONE);
                    heartLoadingIcon.stop();
                    showPaymentApproved();
                } else {
                    checkoutProgressView.setVisibility(View.GONE);
                    heartLoadingIcon.stop();
                    // On the approval path, showPaymentApproved hides this view instead.
                    processProgressView.setVisibility(View.INVISIBLE);
                    showErrorDialog(getString(R.string.propay_generic_error_message), true);
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // The toolbar belongs to the activity, so it is looked up there; if it is absent, all
            // toolbar styling is skipped. The cast requires the host to be an AppCompatActivity.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
            if (toolbar != null) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                final ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);
                    //set toolbar menu icon
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                }
                // The title, logo and hello views are used without null checks, so the toolbar
                // layout must contain all three.
                TextView textView = (TextView) toolbar.findViewById(R.id.tool_bar_title);
                textView.setVisibility(View.VISIBLE);
                textView.setText(getString(R.string.propay_payment_page_title));
                ImageView imageView = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
                imageView.setVisibility(View.GONE);
                TextView helloMessage = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
                helloMessage.setVisibility(View.GONE);
            }

        setHasOptionsMenu(true);

        // Without arguments every field keeps its default, with the balance and amount at 0 and
        // the guid and cookies null, so a later startCharge shows the zero-balance error.
        if (getArguments() != null) {
            this.proPayBalance = getArguments().getDouble(ARG_PROPAY_BALANCE);
            this.amountToCharge = getArguments().getDouble(ARG_AMOUNTTOCHARGE);
            this.orderGuid = getArguments().getString(ARGORDERGUID);

        // These cookies are passed to FetchDevicePairTask
            this.authCookie = new HttpCookie(".ASPXAUTH", getArguments().getString(ARG_AUTH));
            // Version 0 makes HttpCookie.toString produce the plain name=value form.
            authCookie.setVersion(0);
            this.sessionCookie = new HttpCookie("ASP.NET_SessionId", getArguments().getString(ARG_SESSION));
            sessionCookie.setVersion(0);
            // The in-touch cookie is optional; without it the field stays null.
            if (getArguments().getString(ARG_INTOUCH) != null) {
                this.inTouchCookie = new HttpCookie("intouch_cookie", getArguments().getString(ARG_INTOUCH));
                inTouchCookie.setVersion(0);
            }
            String cookieValue = authCookie.toString();

        }

    }

        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.pro_pay_payment_fragment, container, false);

            // The argument amount fills both the amount and the amount-to-charge labels; neither
            // reads from the loaded order.
            TextView tv = (TextView) rootView.findViewById(R.id.propay_payment_balance);
            tv.setText(CURRENCY_FORMAT.format(proPayBalance));
            tv = (TextView) rootView.findViewById(R.id.propay_payment_amount);
            tv.setText(CURRENCY_FORMAT.format(amountToCharge));
            tv = (TextView) rootView.findViewById(R.id.propay_amount_to_charge);
            tv.setText(CURRENCY_FORMAT.format(amountToCharge));
            processProgressView = rootView.findViewById(R.id.process_progress_view);
            chargeButton = rootView.findViewById(R.id.propay_charge_button);
            chargeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCharge();
                        }
                    });

            // The progress views and the heart icon are bound here, so startCharge and
            // finalizeOrder need onCreateView to have run first.
            checkoutProgressView = rootView.findViewById(R.id.order_cds_checkout_progress_view);
            heartLoadingIcon = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));

        return rootView;
    }

    /**
     * Handles the flags 0, 10 and 20 used in this class; any other flag does nothing. When
     * isPositive is false, the generic error is shown and the activity closes as cancelled
     * whatever the flag.
     */
    @Override
    public void setItemEnabled(boolean isPositive, int flag) {
        if (isPositive) {
            // Skips everything when the fragment is detached, since every case needs the activity.
            if (getActivity() != null) {
                // 0 submits the payment, 10 closes as approved, 20 closes as cancelled
                switch (flag) {
                    case 0:
                        this.submitPayment();
                        break;
                    case 10:
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        break;
                    case 20:
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                        break;


                }
            }

        } else {
            showErrorDialogWithListener(null, getString(R.string.propay_generic_error_message), "errorDialogFrag", new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult result) {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when no order is held, so restarting after completeOrder keeps the fetched
        // order.
        if (order == null) {
            loadOrder();
        }
    }

    protected void loadOrder() {

        if (getActivity() != null) {

            // Loads by orderGuid; a null result from this task leaves order unchanged.
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new LoadOrderByNumberTask(orderGuid));
            builder.onSuccess(orderCallback);
            builder.setCacheable(true);
            builder.build();
        }

    }

    /**
     * Requires order and its item list to be non-null. Items without a product are skipped, and
     * the method returns true at the first product that reports isRetinization.
     */
    public boolean hasRetinolProduct() {
        List<OrderItem> orderItems= order.getItems();
        for (OrderItem item : orderItems) {
            if ((item.getProduct() != null) && item.getProduct().isRetinization()) {
                return true ;
            }
        }

        return false;
    }

    /**
     * Logs retinol_reorder when the order has a retinol product and the customer timestamp, read
     * as epoch milliseconds, falls within the last 180 days. For example, a timestamp 30 days old
     * is after the cutoff and is logged, while one 200 days old is not.
     */
    public void trackRetinolReorder() {
        Calendar reorderDate = Calendar.getInstance();

        // The cutoff is the current time minus 180 calendar days.
        reorderDate.add(Calendar.DATE, -180);

        // With no customer there is no timestamp to compare, so nothing is logged.
        if(order.getCustomer() == null){
            return;
        }
        Date lastPurchaseDate = new Date(order.getCustomer().getTimestamp());

        if(hasRetinolProduct() && reorderDate.getTime().before(lastPurchaseDate)) {
            AnalyticsEvents.logEvent("retinol_reorder");
        }
    }

}
