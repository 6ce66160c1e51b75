/*
 * Drives a checkout screen that pays for one order. It loads the order by its GUID, binds the
 * customer header and totals, and then walks a chain of background tasks run through AgentHub,
 * where each task is started from the previous task's success callback. The chain fetches an auth
 * cookie, checks the order's payment state, collects the session and intouch cookies, runs two
 * more authenticated tasks and finally loads an AccountSummary whose figures fill in shipping,
 * tax, consultant cost and the Propay row. The loaded order and the three cookies are shared
 * mutable fields that later tasks and payment activities read, so each step relies on the earlier
 * ones having run. Discount, card and Propay screens are child activities whose results come back
 * through onActivityResult by request code, and an order the server reports as pending is
 * refetched, tracked in analytics and handed to the order details screen.
 */
package com.torderio.marykayandroid.orders.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.order.controller.OrderController;
import app.order.model.AccountSummary;
import app.order.model.CardDetails;
import app.order.model.KeyValuePair;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.order.model.OrderTotals;
import app.order.model.Payment;
import app.order.model.PaymentResponse;
import app.account.task.CookieFetchTask;
import app.account.task.CookieLoginTask;
import app.account.task.FetchCookiesTask;
import app.account.task.FetchOrderTask;
import app.account.task.FetchProfileTask;
import app.account.task.LoadOrderByNumberTask;
import app.account.task.LoginTask;
import app.account.task.OrderCheckTask;
import app.account.task.ProfileFetchTask;
import app.db.tag.models.Tag;
import app.base.ServiceLocator;
import app.util.misc.TextViewUtils;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import plugin.registry.PluginRegistry;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.ObservableScrollView;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.customers.ui.CustomerBaseFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.net.HttpCookie;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Checkout fragment that lets the user process payment for an order through CDS.
 */

public class OrderCdsCheckoutFragment extends CustomerBaseFragment {

    private static final String TAG = OrderCdsCheckoutFragment.class.getSimpleName();
    private static final String ARG_ORDER_GUID = "argOrderGuid";
    private static final String ARG_REGION_CODE = "argRegionCode";
    private static final String ARG_SHIPPING_PAYMENT = "argShippingPayment";
    private static final String ARG_SHIPPING_TYPE = "argShippingType";
    /**
     * Shared by all instances; formats the order date as month/day/year in the application's
     * locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "MM/dd/yyyy",
            TordeRioApplication.getLocale());
    /**
     * Every money figure on this screen is formatted as US currency, whatever the application
     * locale is.
     */
    private static final NumberFormat CURRENCY_FORMAT = NumberFormat
            .getCurrencyInstance(Locale.US);
    private View rootView;

    /**
     * The order being checked out. It is null until LoadOrderByNumberTask returns, and
     * refreshOrderAndComplete replaces it wholesale. Most methods dereference it without a check,
     * so they must run only after the first load.
     */
    private Order order;
    /**
     * Order GUID from the arguments. It is used for the initial load, the LoginTask submission and
     * the order details screens, while the cookie and profile tasks read order.getOrderGuid()
     * instead.
     */
    private String orderGuid;
    private Order.ShippingType shippingType;
    /**
     * Shipping payment choice from the arguments or setShippingOption. bindTotals treats the value
     * 1 as free shipping and charges the summary's shipping cost for any other value.
     */
    private int shippingPayment;
    /**
     * Account summary from the last FetchProfileTask. It stays null until totalsCallback runs, so
     * the payment picker checks it before the amount test.
     */
    private AccountSummary totalsResponse;
    /**
     * Set by sessionCookieCallback and passed to every later task and payment activity; the
     * session and intouch cookies below are filled in by cookiesCallback.
     */
    private HttpCookie authCookie;
    private HttpCookie sessionCookie;
    private HttpCookie intouchCookie;
    /**
     * Shipping charged on the order. It is set from the account summary and forced to 0 by
     * bindTotals when shippingPayment is 1.
     */
    private double shippingCost;
    /**
     * True while a toggleSection animation set runs; the height listener scrolls the page only
     * while it is set.
     */
    private boolean animating = false;

    private ImageView customerPhoto;
    private TextView customerInitials;
    private TextView customerName;
    private TextView orderDate;
    private TextView orderItemCount;
    private TextView orderStatusBadge;
    private TextView subTotal;
    private TextView discountTitle;
    private TextView discountValue;
    private TextView adjustmentTitle;
    private TextView shippingHandling;
    private TextView taxesTitle;
    private TextView estimatedTaxes;
    private TextView customerTotal;
    private TextView consultantCost;
    private ImageView discountIndicator;

    private View paymentHeader;
    private View paymentContainer;
    private TextView creditCardTitle;
    private LinearLayout creditCardContainer;
    private RelativeLayout creditCardRow;
    private View progressView;
    private LoadingIconController loadingIndicator;
    private ObservableScrollView scrollView;
    private OrderCdsCheckoutFragmentListener listener;

    /**
     * Looked up in onCreate and used here only to compute the card fee in isAmountSufficient.
     */
    private OrderController feeCalculator;

    /**
     * Resolved in onCreate and used to build customer photo URLs in onCustomerLoaded.
     */
    private EnvironmentConfig configController;

    /**
     * Opens the value editor seeded with the current percentage discount rate and the order's
     * credit total. The edited value comes back under request code 11001 and is applied in
     * onActivityResult.
     */
    private View.OnClickListener discountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderDiscount discount;
            discount = new OrderDiscount(OrderDiscount.MODE_PERCENT, order.getCustomDiscountRate());

            Intent valueSetterIntent = ValueSetterActivity.createIntentWithDiscount(
                    getActivity(), false,
                    3,
                    order.calculateTotals().getCredit(),
                    discount);

            startActivityForResult(valueSetterIntent, 11001);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };

    private View.OnClickListener shippingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the current choice to the host, always with isChecked false. setShippingOption
            // is the public method that applies a new choice and restarts the chain from
            // submitOrder.
            listener.onShippingChanged(shippingPayment, shippingType, false);
        }
    };

    /**
     * Receives the order from LoadOrderByNumberTask. A null order is ignored and leaves the
     * progress view showing. Binding is skipped when the fragment is no longer attached to an
     * activity.
     */
    private Callback<Order, Void> orderLoadCallback = new SimpleCallback<Order, Void>() {

        @Override
        public void onResult(String requestId, Order order) {

            if (order != null) {
                OrderCdsCheckoutFragment.this.order = order;
                if (getActivity() != null) {
                    bindOrder();
                }
            }
        }
    };

    /**
     * Retries the order's unprocessed payment for the current customer subtotal and passes all
     * three cookies. findUnprocessedPayment is expected to return a payment here, because
     * bindCreditCardRow installs this listener only when hasUnprocessedPayment is true.
     */
    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Payment currentPayment = order.findUnprocessedPayment();
            Intent paymentIntent = CreditCardPaymentActivity.newPaymentRetryIntent(getContext(),
                    currentPayment.getPaymentGuid(), currentPayment.getOrderGuid(), currentPayment
                    .getPaymentGuid(), order.calculateTotals().getSubtotal(), authCookie,
                    sessionCookie, intouchCookie);
            startActivityForResult(paymentIntent, 11003);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };

    /**
     * First step after binding. It stores the auth cookie and uses it to fetch the order's payment
     * state. An AUTH_OK result without a cookie shows the generic error, whose dismissal finishes
     * the activity; any other status only calls hideLoading.
     */
    private SimpleCallback<AuthResult<HttpCookie>, Void> sessionCookieCallback = new
            SimpleCallback<AuthResult<HttpCookie>, Void>() {
                @Override
                public void onResult(String requestId, AuthResult<HttpCookie> result) {
                    if (result != null && result.getStatus() == AuthStatus.AUTH_OK) {
                        HttpCookie cookie = result.getResult();
                        if (cookie == null) {
                            showGenericError();
                        } else {
                            authCookie = cookie;
                            fetchOrderWithCookie(cookie);
                        }
                    } else {
                        hideLoading();
                    }
                }
            };

    /**
     * Branches on the payment response. A successful response that reports the order pending is
     * treated as already paid, and refreshOrderAndComplete finishes checkout. A successful,
     * non-pending response records the CDS order id, saves the order through updateOrderTotal and
     * starts the session cookie request. A non-success status goes to showHandshakeError, with a
     * response that may be null.
     */
    private SimpleCallback<AuthResult<PaymentResponse>, Void> handshakeCallback = new
            SimpleCallback<AuthResult<PaymentResponse>, Void>() {
                @Override
                public void onResult(String requestId, AuthResult<PaymentResponse> result) {
                    if (result != null && result.getStatus() == AuthStatus.AUTH_OK) {
                        if (result.getResult() != null && result.getResult().getResultStatus() ==
                                PaymentResponse.ResultStatus.SUCCESS) {

                            if (result.getResult().isPending()) {
                                refreshOrderAndComplete();
                            } else {
                                fetchHandshake();
                                order.setCdsOrderId(result.getResult().getCdsOrderId());
                                updateOrderTotal();
                            }
                        } else {
                            showHandshakeError(result.getResult());
                        }
                    } else {
                        hideLoading();
                    }
                }
            };

    /**
     * Picks cookies out by exact name; if a name repeats, the later cookie wins. Only the session
     * cookie is required to continue to checkPaymentEligibility. The intouch cookie may stay null,
     * and the Propay click handler allows for that.
     */
    private SimpleCallback<AuthResult<List<HttpCookie>>, Void> cookiesCallback = new
            SimpleCallback<AuthResult<List<HttpCookie>>, Void>() {
                @Override
                public void onResult(String requestId, AuthResult<List<HttpCookie>> result) {
                    if (result != null && result.getStatus() == AuthStatus.AUTH_OK) {
                        if (result.getResult() != null) {
                            List<HttpCookie> cookies = result.getResult();
                            for (HttpCookie cookie : cookies) {
                                if (cookie.getName().equals("ASP.NET_SessionId")) {
                                    OrderCdsCheckoutFragment.this.sessionCookie = cookie;
                                } else if (cookie.getName().equals("intouch_cookie")) {
                                    OrderCdsCheckoutFragment.this.intouchCookie = cookie;
                                }
                            }
                            if (sessionCookie != null) {
                                checkPaymentEligibility();
                            } else {
                                showGenericError();
                            }

                        } else {
                            showGenericError();
                        }
                    } else {
                        hideLoading();
                    }
                }
            };

    /**
     * A true result from CookieLoginTask moves on to submitOrder; a false or null result shows the
     * generic error.
     */
    private SimpleCallback<AuthResult<Boolean>, Void> eligibilityCallback = new
            SimpleCallback<AuthResult<Boolean>, Void>() {
                @Override
                public void onResult(String requestId, AuthResult<Boolean> result) {
                    if (result != null && result.getStatus() == AuthStatus.AUTH_OK) {
                        if (result.getResult() != null && result.getResult()) {
                            submitOrder();
                        } else {
                            showGenericError();
                        }
                    } else {
                        hideLoading();
                    }
                }
            };

    /**
     * Result of the LoginTask run by submitOrder. True loads the account summary through
     * loadPropayBalance; false or null shows the generic error.
     */
    private SimpleCallback<AuthResult<Boolean>, Void> balanceCallback = new
            SimpleCallback<AuthResult<Boolean>, Void>() {
                @Override
                public void onResult(String requestId, AuthResult<Boolean> result) {
                    if (result != null && result.getStatus() == AuthStatus.AUTH_OK) {
                        if (result.getResult() != null && result.getResult()) {
                            loadPropayBalance();
                        } else {
                            showGenericError();
                        }
                    } else {
                        hideLoading();
                    }
                }
            };

    /**
     * Last step of the chain. It copies the summary's shipping cost, its tax rate (a fraction
     * scaled by 100, so 0.0825 becomes 8.25) and its card amount onto the order, saves it, and
     * swaps the progress view for the content. totalsResponse must be stored first, because
     * bindPropayRow and bindTotals both read it, and bindTotals then overrides the shipping
     * adjustment according to shippingPayment.
     */
    private SimpleCallback<AuthResult<AccountSummary>, Void> totalsCallback = new
            SimpleCallback<AuthResult<AccountSummary>, Void>() {
                @Override
                public void onResult(String requestId, AuthResult<AccountSummary> result) {
                    if (result != null && result.getStatus() == AuthStatus.AUTH_OK) {
                        if (result.getResult() != null) {
                            OrderCdsCheckoutFragment.this.totalsResponse = result.getResult();
                            order.setCustomAdjustment(totalsResponse.getShippingCost());
                            order.setCustomTaxRate(totalsResponse.getTaxRate() * 100);
                            order.setShippingDummy(totalsResponse.getCardAmount());
                            updateOrderTotal();
                            shippingCost = totalsResponse.getShippingCost();
                            progressView.setVisibility(View.GONE);
                            loadingIndicator.stop();
                            scrollView.setVisibility(View.VISIBLE);
                            bindPropayRow();
                            bindTotals(totalsResponse);
                        } else {
                            // A missing summary shows a dialog whose dismissal calls
                            // syncOrdersFrom instead of closing the screen.
                            showErrorDialog(getString(R.string.order_cds_checkout_retrieving_totals_error_message));
                        }
                    } else {
                        hideLoading();
                    }
                }
            };

    /**
     * Runs FetchProfileTask with all three cookies; its AccountSummary result lands in
     * totalsCallback.
     */
    private void loadPropayBalance() {
        SimpleCallback<AuthResult<AccountSummary>, Void> totalsCallback = this.totalsCallback;
        ExecutionBuilder builder = AgentHub.prepareWithTag(this,
                new FetchProfileTask(getActivity(), authCookie, sessionCookie, intouchCookie));
        builder.onSuccess(totalsCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Used when the server reports the order pending. It fetches the order afresh and completes
     * checkout with the fetched copy.
     */
    private void refreshOrderAndComplete() {

        SimpleCallback c = new SimpleCallback<AuthResult<Order>, Void>() {

            @Override
            public void onResult(String requestId, AuthResult<Order> result) {
                if (result.getStatus() == AuthStatus.AUTH_OK && result.getResult() != null) {
                    String message = "got order from api:" + result.getResult().getOrderGuid();
                    message = "result.getResult().getOrderStatus()"
                            + result.getResult().getOrderStatus();

                    // Tags, gift flag and gift message are taken from the local copy before the
                    // fetched order replaces it, and are copied back afterwards. Without an old
                    // order, the gift fields default to false and an empty message, and the
                    // fetched tags are kept.
                    List<Tag> tags = null;
                    if (order != null && order.getTags() != null) {
                        tags = order.getTags();
                    }

                    Boolean isGift = false;
                    String giftMessage = "";
                    if (order != null) {
                        isGift = order.isGift();
                        giftMessage = order.getGiftMessage();
                    }

                    OrderCdsCheckoutFragment.this.order = result.getResult();

                    if (tags != null) {
                        order.setTags(tags);
                    }

                    order.setGift(isGift);
                    order.setGiftMessage(giftMessage);

                    message = "mOrder.getStatus():" + order.getOrderStatus();
                    // Saves the refreshed order through OrderCheckTask with the flag false, before
                    // analytics and navigation run.
                    updateOrder(false);
                    // date_of_purchase is logged only for orders with retinol items, while
                    // purchase and cds_order_complete are logged for every completed order.
                    if (hasRetinolItems()) {
                        AnalyticsEvents.trackOrder("date_of_purchase", order);
                    }
                    AnalyticsEvents.trackOrder("purchase", order);
                    AnalyticsEvents.trackOrder("cds_order_complete", order);

                    trackRetinolReorder();
                    openOrderDetails();
                }

            }
        };

        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new FetchOrderTask(getContext(),
                order.getOrderGuid()));
        builder.onSuccess(c);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Opens order details for orderGuid with FLAG_ACTIVITY_CLEAR_TOP and finishes the host
     * activity, so going back does not return to checkout.
     */
    private void openOrderDetails() {
        Intent intent = OrderDetailsActivity.newIntentWithDialog(getActivity(), orderGuid, false,
                true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Packs the arguments that onCreate reads back; the shipping type travels as a Serializable.
     */
    public static OrderCdsCheckoutFragment newInstance(String orderGuid, String regionCode,
                                                       int shippingPayment,
                                                       Order.ShippingType shippingType) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_ORDER_GUID, orderGuid);
        arguments.putString(ARG_REGION_CODE, regionCode);
        arguments.putInt(ARG_SHIPPING_PAYMENT, shippingPayment);
        arguments.putSerializable(ARG_SHIPPING_TYPE, shippingType);

        OrderCdsCheckoutFragment fragment = new OrderCdsCheckoutFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Fallback header used when no customer GUID or customer data is available: the guest avatar
     * cut to a circle, next to the order's first name.
     */
    private void showDefaultAvatar() {

        RequestCreator creator = Picasso.get().load(R.drawable.ic_avatarguest_wring);
        creator.transform(new CircleTransform());
        creator.into(customerPhoto);
        customerName.setText(order.getOrderFirstName());
    }

    private void bindOrderHeader() {
        String noData = getString(R.string.not_available);
        // An order date of zero or less is shown as the not-available text.
        String date = order.getOrderDate() > 0 ? DATE_FORMAT.format(new Date(order.getOrderDate
                ())) : noData;
        orderDate.setText(date);
        // getQuantityString picks the plural form from the unit count, and the same count is
        // formatted into the text.
        orderItemCount.setText(getResources().getQuantityString(R.plurals.order_items, order
                .getUnitCount(), String.valueOf(order.getUnitCount())));
        orderStatusBadge.setText(getString(order.getOrderStatus().getResId()));

        // Flags the payment section header with an alert icon when the order has a payment still
        // waiting to be processed.
        if (order.hasUnprocessedPayment()) {
            ((ImageView) paymentHeader.findViewById(R.id.header_status_icon)).setImageResource(R
                    .drawable.ic_orderunsubmittedalert);
            paymentHeader.findViewById(R.id.header_status_icon).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works in two modes. With no pending payment, or no order yet, the row opens the payment
     * method picker. With a pending payment, the row grows to the taller height and shows that
     * payment inline, and both the row and the summary view launch the retry flow.
     */
    private void bindCreditCardRow() {
        if (order == null || !order.hasUnprocessedPayment()) {
            creditCardRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPaymentMethodPicker();
                }
            });
        } else {
            creditCardTitle.setText(getString(R.string
                    .order_cds_checkout_payment_credit_card_process_card));
            LinearLayout.LayoutParams rowLayoutParams = (LinearLayout.LayoutParams) creditCardRow
                    .getLayoutParams();
            rowLayoutParams.height = (int) getResources().getDimension(R.dimen
                    .order_cds_checkout_payment_row_height_unprocessed_payment);
            creditCardRow.setLayoutParams(rowLayoutParams);
            Payment unprocessedPayment = order.findUnprocessedPayment();
            // Clearing first stops repeated binds, from bindOrder and from each bindTotals, from
            // stacking duplicate summary views.
            creditCardContainer.removeAllViews();
            creditCardContainer.setVisibility(View.VISIBLE);
            // The pending payment is updated in place to the current customer subtotal before it
            // is displayed.
            unprocessedPayment.setAmount(order.calculateTotals().getSubtotal());
            PaymentSummaryDetailView paymentView = new PaymentSummaryDetailView(getActivity(),
                    unprocessedPayment);

            paymentView.setOnClickListener(paymentClickListener);
            creditCardContainer.addView(paymentView);
            creditCardRow.setOnClickListener(paymentClickListener);

        }

    }

    /**
     * Fills the totals block from the order and the account summary, and also changes the order.
     * It sets the shipping adjustment and tax rate, saves the order through updateOrderTotal and
     * recalculates totals before showing the customer total.
     */
    private void bindTotals(AccountSummary totals) {
        //calculate subtotal here
        //show order discount if there is one
        double creditTotal = order.calculateTotals().getCredit();
        subTotal.setText(CURRENCY_FORMAT.format(creditTotal));

        discountTitle.setText(getString(R.string.order_details_total_order_discount));
        // A value of -1 means no discount. The percent rate wins over the fixed amount when both
        // are zero or more. With a rate of 10 and a credit total of 50.00, the amount is (10 /
        // 100.0) * 50.00 = 5.00.
        double amount = -1;
        if (order.getCustomDiscountRate() >= 0) {
            //percentage discount
            discountTitle.setText(getString(R.string.order_details_total_order_discount_percent,
                    NumberFormat.getInstance(TordeRioApplication.getLocale()).format(order
                            .getCustomDiscountRate())));
            amount = (order.getCustomDiscountRate() / 100.0) * creditTotal;
        } else if (order.getCustomDiscountAmount() >= 0) {
            //amount discount
            amount = order.getCustomDiscountAmount();
        }

        // A zero amount is still printed as a value, but the change indicator below appears only
        // for a positive amount.
        if (amount >= 0) {
            discountValue.setText(getString(R.string.value_in_parenthesis,
                    CURRENCY_FORMAT.format(amount)));
        } else {
            discountValue.setText(getString(R.string.order_details_total_no_value));
        }

        //show shipping and handling
        discountIndicator.setVisibility(amount > 0d ? View.VISIBLE : View.INVISIBLE);
        // A shippingPayment of 1 charges no shipping; any other value uses the summary's shipping
        // cost, for example 7.50.
        if (this.shippingPayment == 1) {
            this.shippingCost = 0;
        } else {
            this.shippingCost = totals.getShippingCost();
        }
        order.setCustomAdjustment(this.shippingCost);
        updateOrderTotal();

        // Any type other than USPS is labelled as UPS. shippingType must be non-null here, or
        // equals throws a NullPointerException.
        if (shippingType.equals(Order.ShippingType.USPS)) {
            adjustmentTitle.setText(getString(R.string.order_shipping_type_usps));
        } else {
            adjustmentTitle.setText(getString(R.string.order_shipping_type_ups));
        }
        shippingHandling.setText(CURRENCY_FORMAT.format(shippingCost));
        taxesTitle.setText(getString(R.string
                        .order_details_total_taxes_with_rate,
                NumberFormat.getInstance(TordeRioApplication.getLocale())
                        .format(totals.getTaxRate() * 100)));
        // The summary's rate is written onto the order before recalculating, so the totals shown
        // below use it; for example, 0.06 becomes 6.
        order.setCustomTaxRate(totals.getTaxRate() * 100);
        OrderTotals orderTotalsWithTax = order.calculateTotals();

        estimatedTaxes.setText(CURRENCY_FORMAT.format(orderTotalsWithTax.getShipping()));

        customerTotal.setText(CURRENCY_FORMAT.format(orderTotalsWithTax.getSubtotal()));

        //Bind Consultant Cost.
        consultantCost.setText(CURRENCY_FORMAT.format(totals.getTotalCost()));

        //payment row
        bindCreditCardRow();
    }

    /**
     * Runs FetchCookiesTask with the auth cookie and the order GUID; cookiesCallback picks the
     * session and intouch cookies out of the result.
     */
    private void fetchHandshake() {
        SimpleCallback<AuthResult<List<HttpCookie>>, Void> cookiesCallback = this.cookiesCallback;
        ExecutionBuilder builder = AgentHub
                .prepareWithTag(this, new FetchCookiesTask(getActivity(), authCookie, order
                        .getOrderGuid()));
        builder.onSuccess(cookiesCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Runs LoginTask with the current shipping type and all cookies. It is called from
     * eligibilityCallback and again from setShippingOption, so a shipping change reruns the chain
     * from here to the account summary.
     */
    private void submitOrder() {
        SimpleCallback<AuthResult<Boolean>, Void> callback = this.balanceCallback;
        ExecutionBuilder builder = AgentHub
                .prepareWithTag(this, new LoginTask(getActivity(), orderGuid, shippingType,
                        authCookie, sessionCookie, intouchCookie));
        builder.onSuccess(callback);
        builder.setCacheable(true);
        builder.build();
    }


    /**
     * Implemented by the host activity, which onAttach checks, to receive shipping changes
     * requested from the totals block.
     */
    public interface OrderCdsCheckoutFragmentListener {
        void onShippingChanged(int shippingPayment, Order.ShippingType shippingType, boolean
                isChecked);
    }

    /**
     * Enables Propay only when the balance covers the total cost. Otherwise the row gets no click
     * listener, and its title shows both figures.
     */
    private void bindPropayRow() {

        final TextView paymentTitle = (TextView) rootView.findViewById(R.id.pro_pay_payment_title);

        // Equal amounts count as covered: a balance of 45.50 against a cost of 45.50 enables the
        // row.
        if (totalsResponse.getPropayBalance() >= totalsResponse.getTotalCost()) {
            View propayRow = rootView.findViewById(R.id.payment_row_pro_pay);
            paymentTitle.setText(getResources().getString(R.string
                    .order_cds_checkout_payment_propay_balance));

            propayRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (totalsResponse != null) {
                        String message = "mTotalsResponse.getTotalCost():" + totalsResponse
                                .getTotalCost();
                        String cookieValue = null;
                        if (intouchCookie != null) {
                            cookieValue = intouchCookie.getValue();
                        }

                        // authCookie and sessionCookie are dereferenced directly, so the chain
                        // must have set them before this row is bound. The intouch value is passed
                        // as null when that cookie was not returned. The result comes back under
                        // request code 11002.
                        Intent propayIntent = ProPayPaymentActivity.createIntent(getActivity(),
                                totalsResponse.getPropayBalance(), totalsResponse.getTotalCost(),
                                order.getOrderGuid(),
                                authCookie.getValue(), sessionCookie.getValue(), cookieValue);
                        startActivityForResult(propayIntent, 11002);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            });
        } else {
            // String.valueOf gives raw doubles such as 30.0 and 45.5, not currency-formatted text.
            paymentTitle.setText(getResources().getString(R.string
                    .order_cds_checkout_payment_propay_balance_2, String
                    .valueOf(totalsResponse.getPropayBalance()), String.valueOf(totalsResponse
                    .getTotalCost())));
        }
    }

    /**
     * Caches the customer header views; it must run after rootView is inflated.
     */
    private void findHeaderViews() {
        customerPhoto = (ImageView) rootView.findViewById(R.id
                .cds_checkout_customer_header_photo);
        customerInitials = (TextView) rootView.findViewById(R.id
                .cds_checkout_customer_header_initials);
        customerName = (TextView) rootView.findViewById(R.id.cds_checkout_customer_header_name);
        orderDate = (TextView) rootView.findViewById(R.id.order_date);
        orderItemCount = (TextView) rootView.findViewById(R.id.order_item_count);
        orderStatusBadge = (TextView) rootView.findViewById(R.id.order_status_badge);
    }

    /**
     * Binds the collapsible payment section. A tap on the header expands the container when it is
     * fully transparent and collapses it otherwise.
     */
    private void setupPaymentSection() {
        paymentHeader = rootView.findViewById(R.id.payment_header);
        paymentHeader.findViewById(R.id.divider).setVisibility(View.GONE);
        ((TextView) paymentHeader.findViewById(R.id.header_text)).setText(getString(R.string
                .order_cds_checkout_payment_section_title));

        paymentContainer = rootView.findViewById(R.id.payment_container);

        creditCardTitle = (TextView) rootView.findViewById(R.id.cds_checkout_credit_card_row_title);
        creditCardContainer = (LinearLayout) rootView.findViewById(R.id
                .cds_checkout_credit_card_payment_container);

        paymentHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(paymentHeader, paymentContainer, paymentContainer.getAlpha() == 0);
            }
        });
        creditCardRow = (RelativeLayout) rootView.findViewById(R.id.payment_row_credit_card);

        // Puts the header in its expanded state when the screen is first shown.
        UiUtils.updateExpandableHeader(paymentHeader, true);
    }

    /**
     * Caches the totals views, styles the discount and shipping entries as editable, shows the
     * consultant cost row, and wires taps on discount and shipping.
     */
    private void setupTotalsSection() {

        subTotal = (TextView) rootView.findViewById(R.id.order_detail_sub_total);
        discountTitle = (TextView) rootView.findViewById(R.id
                .order_detail_order_discount_title);
        discountValue = (TextView) rootView.findViewById(R.id.order_detail_order_discount);
        adjustmentTitle = (TextView) rootView.findViewById(R.id
                .order_detail_order_adjustment_title);
        shippingHandling = (TextView) rootView.findViewById(R.id
                .order_detail_shipping_handling);
        taxesTitle = (TextView) rootView.findViewById(R.id.order_detail_taxes_title);
        estimatedTaxes = (TextView) rootView.findViewById(R.id.order_detail_estimated_taxes);
        discountIndicator = (ImageView) rootView.findViewById(R.id
                .order_detail_discount_change_indicator);
        customerTotal = (TextView) rootView.findViewById(R.id.order_detail_customer_total);
        consultantCost = (TextView) rootView.findViewById(R.id
                .order_cds_checkout_consultant_cost);

        TextViewUtils.setTextAppearanceCompat(discountTitle, getContext(), R.style
                .OrderDetailsTotalSummaryTitleText_Editable);
        TextViewUtils.setTextAppearanceCompat(adjustmentTitle, getContext(), R.style
                .OrderDetailsTotalSummaryTitleText_Editable);
        TextViewUtils.setTextAppearanceCompat(discountValue, getContext(), R.style
                .OrderDetailsTotalSummaryPriceText_Editable);
        TextViewUtils.setTextAppearanceCompat(shippingHandling, getContext(), R.style
                .OrderDetailsTotalSummaryPriceText_Editable);
        rootView.findViewById(R.id.consultant_cost_row).setVisibility(View.VISIBLE);

        discountTitle.setOnClickListener(discountClickListener);
        discountValue.setOnClickListener(discountClickListener);
        adjustmentTitle.setOnClickListener(shippingClickListener);
        shippingHandling.setOnClickListener(shippingClickListener);

    }

    /**
     * Shown when the subtotal cannot cover the cost plus the card fee; dismissing it only closes
     * the dialog.
     */
    private void showCustomerCostTooLowDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                dialog.dismiss();
            }
        });
        dialog.setTitle(getString(R.string.order_cds_checkout_customer_cost_too_low_dialog_title));
        dialog.addBodyText(getString(R.string
                .order_cds_checkout_customer_cost_too_low_dialog_message));
        dialog.setPositiveText(getString(R.string.got_it));
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.add(dialog, "customerCostTooLowDialogFrag");
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, at the price that the dialog may not be restored.
        transaction.commitAllowingStateLoss();
    }


    /**
     * Uses the base class dialog helper; any result from the dialog calls syncOrdersFrom(1).
     */
    private void showErrorDialog(String message) {
        showErrorDialogWithListener(null, message, "errorDialogFrag", new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                syncOrdersFrom(1);
            }
        });
    }

    /**
     * Any result from this dialog finishes the host activity, so every path that calls it ends
     * checkout.
     */
    private void showGenericError() {

        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                getActivity().finish();
            }
        });
        dialog.addBodyText(getString(R.string.order_cds_checkout_generic_error_message));
        dialog.setPositiveText(getString(R.string.ok));
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.add(dialog, "genericCdsErrorDialogFrag");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Handles an unsuccessful payment response. The error codes UnavailableItemSKUs and
     * InvalidItemSKUs list the affected items and, on dismissal, open order details with those
     * products. Any other code, or a null response, shows the generic error.
     */
    private void showHandshakeError(final PaymentResponse response) {
        String message = "showHandshakeResponseErrorMessage() handShakeResponse:" + response;
        if (response == null) {
            showGenericError();
        } else if ("UnavailableItemSKUs".equals(response.getErrorCode()) || ("InvalidItemSKUs"
                .equals(response.getErrorCode()))) {

            final List<String> skuList = new ArrayList<>();

            // Matches order items against the reported SKUs by product part number. Items without
            // a product are skipped, and an item whose SKU is reported twice is listed twice.
            for (OrderItem item : order.getItems()) {
                for (String sku : response.getUnavailableSkus()) {
                    if (item.getProduct() != null && sku.equals(item.getProduct().getPartNumber())) {
                        // Each entry is a bullet followed by the product's full display name, a
                        // colon and its description.
                        skuList.add('\u2022' + " " + item.getProduct().getFullDisplayName() + ": " +
                                item.getProduct().getDescription());
                    }
                }
            }

            final MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult result) {
                    // Repeats the same match to build the product id and part number pairs that
                    // the order details screen receives.
                    ArrayList<KeyValuePair> products = new ArrayList<KeyValuePair>();

                    for (OrderItem item : order.getItems()) {
                        for (String sku : response.getUnavailableSkus()) {
                            if (item.getProduct() != null && sku.equals(item.getProduct().getPartNumber
                                    ())) {
                                products.add(new KeyValuePair(item.getProductId(), item
                                        .getPartNumber()));
                            }
                        }
                    }

                    final Intent detailIntent = OrderDetailsActivity.newIntentWithProducts
                            (getActivity(), orderGuid, products, false, true);
                    detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(detailIntent);
                    getActivity().finish();
                }
            });
            dialog.setTitle(getString(R.string
                    .order_cds_checkout_items_not_available_anymore_message_title));
            dialog.addBodyText(getString(R.string
                    .order_cds_checkout_items_not_available_anymore_message));
            dialog.setListItems(skuList);
            dialog.showBottomList(true);
            dialog.setNegativeText(getString(R.string.ok));
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.add(dialog, "itemsNotAvailableForCdsDialogFrag");
            transaction.commitAllowingStateLoss();
        } else {
            showGenericError();
        }


    }

    /**
     * Runs ProfileFetchTask with the given auth cookie for this order; handshakeCallback receives
     * the payment response.
     */
    private void fetchOrderWithCookie(HttpCookie cookie) {
        SimpleCallback<AuthResult<PaymentResponse>, Void> result = this.handshakeCallback;
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ProfileFetchTask
                (getActivity(), cookie, order.getOrderGuid()));
        builder.onSuccess(result);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Submits OrderCheckTask for the current order with the flag true and ignores the result;
     * callers continue without waiting for it.
     */
    private void updateOrderTotal() {

        SimpleCallback<Boolean, Void> simpleCallback = new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String requestId, Boolean result) {
            }
        };

        ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this,
                new OrderCheckTask(order, true));

        executionBuilder.onSuccess(simpleCallback);
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    /**
     * Same as updateOrderTotal but takes the flag from the caller; refreshOrderAndComplete passes
     * false.
     */
    private void updateOrder(boolean isPlaced) {

        SimpleCallback<Boolean, Void> simpleCallback = new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String requestId, Boolean result) {
            }
        };

        ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this,
                new OrderCheckTask(order, isPlaced));

        executionBuilder.onSuccess(simpleCallback);
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    /**
     * Runs CookieLoginTask with all three cookies; on a true result, eligibilityCallback continues
     * to submitOrder.
     */
    private void checkPaymentEligibility() {
        SimpleCallback<AuthResult<Boolean>, Void> result = this.eligibilityCallback;
        ExecutionBuilder builder = AgentHub
                .prepareWithTag(this, new CookieLoginTask(getActivity(), authCookie, sessionCookie,
                        intouchCookie));
        builder.onSuccess(result);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Requires the customer subtotal to cover the total cost plus the fee computed for an American
     * Express card on that cost. With a cost of 40.00 and a fee of 1.40, a subtotal of 41.00 fails
     * and shows the too-low dialog, while 41.40 passes.
     */
    private boolean isAmountSufficient() {
        double creditCardFee =
                feeCalculator.calculateCardFee(totalsResponse
                        .getTotalCost(), CardDetails.CardType.AMERICAN_EXPRESS);
        double orderCost = totalsResponse.getTotalCost();
        if (order.calculateTotals().getSubtotal() < (orderCost + creditCardFee)) {
            showCustomerCostTooLowDialog();
            return false;
        }
        return true;
    }

    /**
     * Offers three sheet entries with the ids 111, 112 and 113. Only 111 and 112 have branches;
     * any other id falls through to return true.
     */
    private void showPaymentMethodPicker() {
        BottomSheet.Builder pickerDialog = new BottomSheet.Builder(getActivity());
        pickerDialog.sheet(111, getString(R.string.pick_credit_card_my_card));
        pickerDialog.sheet(112, getString(R.string.pick_credit_card_new_card));
        pickerDialog.sheet(113, getString(R.string.pick_credit_card_cancel));
        pickerDialog.listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Id 111 charges the summary's total cost through the card payment activity; the
                // result comes back as request 11003.
                if (item.getItemId() == 111) {
                    Intent chargeIntent = CreditCardPaymentActivity.newChargeIntent(getActivity(),
                            order.getOrderGuid(), order
                                    .getCustomerGuid(),
                            totalsResponse.getTotalCost(), authCookie, sessionCookie, intouchCookie);
                    startActivityForResult(chargeIntent, 11003);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (item.getItemId() == 112) {
                    // Id 112 runs only once the summary is loaded and isAmountSufficient passes,
                    // and it sends the customer subtotal rather than the total cost.
                    if (totalsResponse != null && isAmountSufficient()) {
                        Intent refundIntent = CreditCardPaymentActivity.newRefundIntent(getActivity
                                (), order.getOrderGuid
                                (), order.getCustomerGuid(), order.calculateTotals()
                                .getSubtotal(), authCookie, sessionCookie, intouchCookie);
                        startActivityForResult(refundIntent, 11003);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
                return true;
            }
        });
        pickerDialog.show();
    }

    /**
     * Opens or closes a section by running an alpha animation and a height animation together,
     * each lasting 200 ms. On expand, the height starts at once and the fade waits 100 ms. On
     * collapse, the fade starts first and the height waits 100 ms.
     */
    private void toggleSection(final View clickedHeader, final View targetContent, boolean expand) {
        UiUtils.updateExpandableHeader(clickedHeader, expand);

        animating = true;
        int heightStartDelay = 0;
        int alphaStartDelay = 0;
        int targetHeight;
        int startHeight;
        float alphaFrom;
        float alphaTo;

        if (expand) {
            alphaStartDelay = 100;

            // Measures the content at the parent's exact width with unbounded height to find its
            // full height, because a collapse leaves its layout height at 0.
            final ViewGroup parentView = (ViewGroup) targetContent.getParent();
            int width = parentView.getWidth();
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);

            targetContent.measure(widthSpec, heightSpec);
            startHeight = 0;
            targetHeight = targetContent.getMeasuredHeight();
            alphaFrom = 0f;
            alphaTo = 1f;
        } else {
            heightStartDelay = 100;
            // A collapse starts from the last measured height and shrinks to 0.
            startHeight = targetContent.getMeasuredHeight();
            targetHeight = 0;
            alphaFrom = 1f;
            alphaTo = 0f;
        }

        // animate alpha
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(targetContent, "alpha",
                alphaFrom, alphaTo);
        alphaAnimator.setDuration(200);
        alphaAnimator.setStartDelay(alphaStartDelay);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Forces the final alpha to exactly 1 or 0, because the header click compares
                // alpha with 0 to decide the next direction.
                targetContent.setAlpha(expand ? 1 : 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, targetHeight);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // lastHeight starts at 0, which matches the expand start height, so the first delta
            // equals the first animated height.
            private int delta = 0;
            private int lastHeight = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // While expanding, the page scrolls by each height increase so the growing content
                // stays in view. Frames at 0, 60 and 120 pixels scroll by 0, 60 and 60.
                if (expand && animating) {
                    delta = ((int) animation.getAnimatedValue()) - lastHeight;
                    scrollView.scrollBy(0, delta);
                }

                lastHeight = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = targetContent
                        .getLayoutParams();
                // Writing the animated height into the layout params on every frame drives the
                // resize.
                layoutParams.height = lastHeight;
                targetContent.setLayoutParams(layoutParams);
            }

        });
        heightAnimator.setDuration(200);
        heightAnimator.setStartDelay(heightStartDelay);

        // start both animations simultaneously
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnimator);
        animatorSet.play(heightAnimator);
        animatorSet.start();
        // Clears the flag when the whole set ends, which stops the scroll adjustment.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Runs CookieFetchTask; sessionCookieCallback starts the payment chain with its result.
     */
    private void fetchSessionCookies() {
        SimpleCallback<AuthResult<HttpCookie>, Void> simpleCallback = this.sessionCookieCallback;
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new CookieFetchTask(
                getActivity()));
        builder.onSuccess(simpleCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Shows the progress view and starts LoadOrderByNumberTask for orderGuid; it does nothing when
     * the fragment is detached.
     */
    protected void loadOrder() {
        if (getActivity() != null) {
            progressView.setVisibility(View.VISIBLE);
            loadingIndicator.start();
            Callback callback = orderLoadCallback;
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new LoadOrderByNumberTask
                    (orderGuid));
            builder.onSuccess(callback);
            builder.setCacheable(true);
            builder.build();
        }
    }

    /**
     * Binds what the order alone supplies and then starts the cookie chain. The totals wait for
     * the account summary at the end of that chain.
     */
    protected void bindOrder() {
        if (order != null) {
            String message = "mOrder.getOrderGuid():" + order.getOrderGuid();
            if (!TextUtils.isEmpty(order.getCustomerGuid())) {
                // loadCustomer comes from the base class; its data arrives in onCustomerLoaded.
                loadCustomer(order.getCustomerGuid());
            } else {
                showDefaultAvatar();
            }
            bindOrderHeader();
            bindCreditCardRow();
            fetchSessionCookies();
        }
    }

    /**
     * Prefers a photo URL, loaded through Picasso at 400 by 400, center-cropped and cut to a
     * circle. Failing that, a non-empty stored byte array is decoded into a mutable bitmap and cut
     * to a circle. With neither, only the initials and the name change.
     */
    @Override
    protected void onCustomerLoaded() {
        if (getCustomerData() != null) {
            customerInitials.setText(getCustomerData().getInitials());
            customerName.setText(getCustomerData().getFullName());
            if (!TextUtils.isEmpty(getCustomerData().getPhotoUrl())) {
                String url = getCustomerData().buildPhotoUrl(configController, getSyncRepository());
                RequestCreator creator = getPicasso().load(url);
                creator.resize(400, 400);
                creator.centerCrop();
                creator.transform(new CircleTransform());
                creator.into(customerPhoto);
            } else if (getCustomerData().getPhotoByteArray().length > 0) {

                Bitmap bitmapImage;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                bitmapImage = BitmapFactory.decodeByteArray(getCustomerData().getPhotoByteArray(), 0,
                        getCustomerData().getPhotoByteArray().length, options);
                customerPhoto.setImageBitmap(new CircleTransform()
                        .transform(bitmapImage));
            }
        } else {
            showDefaultAvatar();
        }
    }

    /**
     * Check to see if current order has RETINOL product
     *
     * @return boolean value indicating presence
     */
    public boolean hasRetinolItems() {
        // Stops at the first item whose product reports isRetinization; items without a product
        // are skipped.
        boolean hasRetinolItem = false;
        for (OrderItem item : order.getItems()) {
            if (item.getProduct() != null && item.getProduct().isRetinization()) {
                hasRetinolItem = true;
                break;
            }
        }
        return hasRetinolItem;
    }

    /**
     * Logs retinol_reorder when the order has retinol items and the customer's last order date is
     * after the date 180 days back. A last order from 30 days ago counts; one from 200 days ago
     * does not.
     */
    public void trackRetinolReorder() {
        //6 month ago
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DATE, -180);

        if (order.getCustomer() == null) {
            return; // Unable to send retinol reorder without knowing the last order date
        }

        Date customerLastOrderDate = new Date(order.getCustomer().getLastOrderDate());

        if (hasRetinolItems() && past.getTime().before(customerLastOrderDate)) {
            AnalyticsEvents.logEvent("retinol_reorder");
        }
    }

    /**
     * Applies a new shipping choice. It hides the content behind the progress view and reruns the
     * chain from submitOrder, which ends in totalsCallback rebinding the totals with the new
     * values.
     */
    public void setShippingOption(int paymentType, Order.ShippingType shippingType) {
        loadingIndicator.start();
        progressView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        this.shippingPayment = paymentType;
        this.shippingType = shippingType;
        submitOrder();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 11001:
                if (resultCode == Activity.RESULT_OK) {
                    // Percent and amount discounts exclude each other: the unused one is set to
                    // -1, which bindTotals reads as absent. A missing value extra defaults to 0.
                    double result = data.getDoubleExtra("value", 0);
                    int mode = data.getIntExtra("discountMode",
                            OrderDiscount.MODE_PERCENT);

                    if (mode == OrderDiscount.MODE_PERCENT) {
                        order.setCustomDiscountRate(result);
                        order.setCustomDiscountAmount(-1);
                    } else {
                        order.setCustomDiscountAmount(result);
                        order.setCustomDiscountRate(-1);
                    }
                    updateOrderTotal();
                    // Rebinds at once, which relies on totalsResponse having loaded, because
                    // bindTotals reads it.
                    bindTotals(totalsResponse);
                }
                break;

            case 11002:
            case 11003:
                // Result code 1, Activity.RESULT_FIRST_USER, keeps checkout open. Any other code,
                // including OK and canceled, is passed to the host activity, which then finishes.
                if (resultCode != 1) {
                    getActivity().setResult(resultCode);
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the context.
            listener = (OrderCdsCheckoutFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    "OrderCdsCheckoutFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feeCalculator = ServiceLocator.get(OrderController.class);
        // The toolbar is set up only when the host layout has one: the page title is shown, and
        // the logo and greeting are hidden.
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        if (mToolbar != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            TextView title = (TextView) mToolbar.findViewById(R.id.tool_bar_title);
            title.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.order_cds_checkout_page_title));
            mToolbar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            mToolbar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }
        setHasOptionsMenu(true);


        if (getArguments() != null) {
            orderGuid = getArguments().getString(ARG_ORDER_GUID);
            getArguments().getString(ARG_REGION_CODE);
            shippingPayment = getArguments().getInt(ARG_SHIPPING_PAYMENT);
            shippingType = (Order.ShippingType) getArguments().getSerializable(ARG_SHIPPING_TYPE);
        }

        // Resolved by name from the plugin registry; onCustomerLoaded uses it to build photo URLs.
        configController = (EnvironmentConfig) PluginRegistry.resolveModel(
                "TordeRioConfigurationController", EnvironmentRegistry.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Inflates the layout and caches its views; every find and setup helper needs rootView set
        // first.
        rootView = inflater.inflate(R.layout.order_cds_checkout_fragment, container, false);
        progressView = rootView.findViewById(R.id.order_cds_checkout_progress_view);
        scrollView = (ObservableScrollView) rootView.findViewById(R.id
                .order_cds_checkout_parent_scrollview);
        findHeaderViews();

        setupTotalsSection();
        setupPaymentSection();
        loadingIndicator = LoadingIconController.forView(rootView.findViewById(R.id
                .heart_loading_icon));
        View totalsRow;
        View consultantsRow;
        LinearLayout.LayoutParams rowParams;
        int dim;
        // On tablets, the totals row and the consultant cost row get equal left and right margins
        // from the shipping screen dimension and keep their top and bottom margins.
        if (isTablet()) {
            totalsRow = rootView.findViewById(R.id.customer_total_section_container);
            rowParams = (LinearLayout.LayoutParams) totalsRow.getLayoutParams();
            dim = getResources().getDimensionPixelSize(R.dimen
                    .cds_shipping_screen_horizontal_margin);
            rowParams.setMargins(dim, rowParams.topMargin, dim, rowParams
                    .bottomMargin);
            totalsRow.setLayoutParams(rowParams);
            consultantsRow = rootView.findViewById(R.id.consultant_cost_row);
            LinearLayout.LayoutParams consultantParams = (LinearLayout.LayoutParams)
                    consultantsRow.getLayoutParams();
            consultantParams.setMargins(dim, consultantParams.topMargin, dim, consultantParams
                    .bottomMargin);
            consultantsRow.setLayoutParams(consultantParams);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when no order is in memory, so returning from a child activity does not
        // restart the chain.
        if (order == null) {
            loadOrder();
        }
    }

    /**
     * Overrides the base class hook. A successful result with code 1 ends checkout with
     * RESULT_CANCELED, other successful codes do nothing, and a failure shows the generic error.
     */
    @Override
    public void setItemEnabled(boolean success, int resultCode) {
        if (success) {
            if (getActivity() != null && resultCode == 1) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        } else {
            showGenericError();
        }
    }

}
