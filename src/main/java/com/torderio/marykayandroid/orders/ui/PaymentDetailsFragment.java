/*
 * Shows one payment of an order (a card payment, a check or a discount) and lets the user delete
 * it or, for checks and discounts on orders that are not completed, change its date. Each onStart
 * shows the progress view and loads the order by orderGuid through an AgentHub task. The load
 * callback picks the payment by paymentGuid into the shared order and payment fields, and
 * updateViews fills the rows for its type. Edits and deletes change the order in memory and then
 * save it with OrderCheckTask; a successful delete finishes the activity with RESULT_OK. A card
 * payment is removed only after a StatusCheckTask reports true.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

import app.account.task.LoadOrderByNumberTask;
import app.account.task.OrderCheckTask;
import app.account.task.StatusCheckTask;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.customers.model.Address2;
import app.order.model.CardDetails;
import app.order.model.CheckPayment;
import app.order.model.Order;
import app.order.model.OrderDiscount;
import app.order.model.OrderPayment;
import app.order.model.Payment;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Full payment view
 */

public class PaymentDetailsFragment extends BaseFragment {

    private static final String TAG = PaymentDetailsFragment.class.getSimpleName();

    View progressView;
    TextView checkNumberValue;
    TextView propayTransactionValue;
    TextView propayInvoiceValue;
    TextView paymentDateValue;
    TextView payeeValue;
    TextView billingAddressValue;
    TextView cardNumberValue;
    TextView cardTypeValue;
    TextView expirationValue;
    TextView paymentAmountValue;
    TextView paymentAmountText;
    TextView statusValue;

    LinearLayout checkNumberRow;
    LinearLayout cashNoteRow;
    LinearLayout propayTransactionRow;
    LinearLayout propayInvoiceRow;
    LinearLayout cardNumberRow;
    LinearLayout cardTypeRow;
    LinearLayout expirationRow;
    LinearLayout statusRow;
    LinearLayout billingAddressRow;
    LinearLayout chargeAmountRow;
    LinearLayout payeeNameRow;

    /**
     * Set by orderLoadCallback and null until a load succeeds. Most handlers below dereference it
     * without a null check, so they rely on the load having finished.
     */
    Order order;
    /**
     * Entry of order found by paymentGuid. Its runtime type must match getPaymentType(): 1 is
     * OrderPayment, 2 is CheckPayment and 3 is OrderDiscount. The casts in updateViews and
     * replacePayment depend on this.
     */
    Payment payment;
    /**
     * Captured in onPrepareOptionsMenu and null before that. updateViews skips its menu logic
     * while it is null.
     */
    MenuItem deleteMenuItem;
    String orderGuid;
    String paymentGuid;
    /**
     * US currency format created in onCreate; for example an amount of 12.5 prints as $12.50.
     */
    NumberFormat currencyFormat;

    /**
     * Opens on today's date, not on the stored payment date. A chosen date is written to the view,
     * stored on payment, and saved through replacePayment.
     */
    private void showDatePicker(final View view) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based and is passed to the dialog unchanged, as text.
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(
                Integer.toString(calendar.get(Calendar.YEAR)),
                Integer.toString(calendar.get(Calendar.MONTH)),
                Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
        datePickerDialogFragment.setListener(new SpinnerDatePickerDialog.DateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                ((TextView) view).setText(String.format(Locale.US, "%d/%d/%d",
                        month + 1, day, year));
                // Midnight of the chosen day in the default time zone. The zero-based month goes
                // in unchanged because GregorianCalendar also counts months from zero.
                GregorianCalendar date = new GregorianCalendar(year, month, day);
                payment.setPaymentDate(date.getTimeInMillis());

                // Writes the edited payment back into the order's list and saves without finishing
                // the activity.
                replacePayment();

            }
        });
        datePickerDialogFragment.show(getActivity().getSupportFragmentManager(), "datePicker");

    }
    /**
     * Asks for confirmation before deleting. A positive answer starts the delete path and a
     * negative answer only dismisses the dialog.
     */
    private void confirmDelete() {
        final MessageDialogFragment mMsgDialog = new MessageDialogFragment();
        mMsgDialog.addBodyText(getString(R.string.payment_warning_delete));
        mMsgDialog.setNegativeText(getString(R.string.cancel));
        mMsgDialog.setPositiveText(getString(R.string.delete));
        mMsgDialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {

                    // Progress stays visible until the activity finishes or the status check
                    // declines the delete.
                    progressView.setVisibility(View.VISIBLE);
                    // credit card payments
                    if (payment.getPaymentType() == 1) {
                        // For card payments, a remote status check decides whether the payment may
                        // be removed. Auth OK with true, and a loaded order, removes it. Auth OK
                        // with false only hides the progress. Any other auth status shows an
                        // error.
                        ExecutionBuilder<AuthResult<Boolean>, Void> builder =
                                AgentHub.prepareWithTag(this,
                                        new StatusCheckTask(getActivity(), payment));
                        builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
                            @Override
                            public void onResult(String tag, AuthResult<Boolean> result) {
                                if (result.getStatus() == AuthStatus.AUTH_OK) {
                                    if (result.getResult() && order != null) {
                                        removePayment();
                                    } else {
                                        progressView.setVisibility(View.GONE);
                                    }

                                } else {
                                    showError("");

                                }
                            }
                        });
                        builder.setCacheable(true);
                        // end with build call
                        builder.build();
                    } else {
                        // Checks and discounts are removed locally with no remote status check.
                        removePayment();
                    }
                } else if (dialogResult == MessageDialogFragment.DialogResult.NEGATIVE) {
                    mMsgDialog.dismiss();
                }
            }
        });
        mMsgDialog.show(getFragmentManager(), "deletePaymentDialog");

    }

    /**
     * Removes the first entry whose payment GUID equals paymentGuid from the list that matches the
     * payment type, then saves and finishes. If nothing matches, the lists stay unchanged but the
     * order is still saved.
     */
    private void removePayment() {
        // 3: discount, 2: check, otherwise: credit card
        if (payment.getPaymentType() == 3) {
            // Removing through the iterator avoids a ConcurrentModificationException while
            // looping. The break means only the first matching entry is removed.
            Iterator<OrderDiscount> iterator = order.getDiscounts().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getPaymentGuid().equals(paymentGuid)) {
                    iterator.remove();
                    break;
                }
            }
        } else if (payment.getPaymentType() == 2) {
            Iterator<CheckPayment> iterator = order.getFees().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getPaymentGuid().equals(paymentGuid)) {
                    iterator.remove();
                    break;
                }
            }
        } else {
            Iterator<OrderPayment> iterator = order.getPayments().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getPaymentGuid().equals(paymentGuid)) {
                    iterator.remove();
                    break;
                }
            }
        }

        // payment status changes when we delete a payment in inventory orders
        if (order.getOrderType() == Order.OrderType.INVENTORY) {
            order.updatePaymentStatus();
        }

        // true makes saveOrder finish the activity with RESULT_OK once the save reports success.
        saveOrder(true);
    }

    /**
     * Hides only the card-specific rows. The check number, cash note and charge amount rows are
     * handled by each case in updateViews.
     */
    private void hideAllRows() {
        propayTransactionRow.setVisibility(View.GONE);
        propayInvoiceRow.setVisibility(View.GONE);
        cardNumberRow.setVisibility(View.GONE);
        cardTypeRow.setVisibility(View.GONE);
        expirationRow.setVisibility(View.GONE);
        statusRow.setVisibility(View.GONE);
        billingAddressRow.setVisibility(View.GONE);
        payeeNameRow.setVisibility(View.GONE);
    }

    /**
     * A null result is ignored, which leaves the progress view showing and the fields unchanged.
     */
    private Callback<Order, Void> orderLoadCallback = new SimpleCallback<Order, Void>() {
        @Override
        public void onResult(String tag, Order result) {
            if (result != null) {
                order = result;
                // findAdjustment may give null when the GUID is not in this order. updateViews then
                // skips all rows and only hides progress.
                payment = order.findAdjustment(paymentGuid);
                updateViews();
            }
        }


    };

    /**
     * With no orderGuid nothing loads, so the progress shown by onStart stays visible.
     */
    private void loadOrder() {
        if (orderGuid != null) {
            ExecutionBuilder<Order, Void> builder = AgentHub.prepareWithTag(this,
                    new LoadOrderByNumberTask(orderGuid));
            builder.onSuccess(orderLoadCallback);
            builder.setCacheable(true);
            // end with build call
            builder.build();
        }
    }

    /**
     * The argument keys must match the ones read back in onCreate.
     */
    public static PaymentDetailsFragment newInstance(String orderGuid, String paymentGuid) {
        PaymentDetailsFragment paymentDetailsFragment = new PaymentDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("orderGuid", orderGuid);
        bundle.putString("paymentGuid", paymentGuid);
        paymentDetailsFragment.setArguments(bundle);
        return paymentDetailsFragment;
    }

    /**
     * Converts epoch milliseconds in the default time zone to zero-padded month/day/year text. A
     * new SimpleDateFormat is built on every call because that class is not thread-safe.
     */
    private String formatDate(long paymentDate) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(paymentDate);
        return dateFormatter.format(ca.getTime());

    }
    /**
     * Runs OrderCheckTask on the shared order. On success it finishes the activity only when
     * finishAfter is true. On failure it only logs, and the in-memory order keeps the change.
     */
    private void saveOrder(final boolean finishAfter) {
        ExecutionBuilder<Boolean, Void> builder =
                AgentHub.prepareWithTag(this, new OrderCheckTask(order));
        builder.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String tag, Boolean result) {
                if (result) {

                    if (finishAfter) {
                        Intent intent = new Intent();
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }

                } else {
                    Log.e(TAG, "[ORDER UPDATE FAILED]");
                }
            }
        });
        builder.setCacheable(true);
        // end with build call
        builder.build();
    }

    /**
     * Used only for date edits, which updateViews enables only for checks (2) and discounts (3),
     * so other types fall through untouched. Each list entry whose GUID matches is replaced in
     * place by the edited payment object.
     */
    private void replacePayment() {
        // 3: discount, 2: check
        if (payment.getPaymentType() == 3) {
            List<OrderDiscount> discounts = order.getDiscounts();
            for (OrderDiscount discount : discounts) {
                if (discount.getPaymentGuid().equals(paymentGuid)) {
                    // Replacing with set() does not change the list's size, so the enhanced for
                    // loop can continue. For example, a match at index 2 becomes set(2, payment).
                    int index = discounts.indexOf(discount);
                    order.getDiscounts().set(index, (OrderDiscount)payment);
                    // Saves once for each matching entry, without finishing.
                    saveOrder(false);
                }

            }

        } else if (payment.getPaymentType() == 2) {
            List<CheckPayment> checks = order.getFees();
            for (CheckPayment check : checks) {
                if (check.getPaymentGuid().equals(paymentGuid)) {
                    int index = checks.indexOf(check);
                    order.getFees().set(index, (CheckPayment)payment);
                    saveOrder(false);
                }
            }
        }
    }
    /**
     * Binds the loaded payment to the rows and hides the progress view. The menu checks repeat
     * those in onPrepareOptionsMenu because the load may finish after the menu was prepared. These
     * checks can only hide the delete item, never show it again.
     */
    protected void updateViews() {
        if (payment != null && deleteMenuItem != null) {
            if (!payment.isValid()) {
                deleteMenuItem.setVisible(false);
            }
            // Checks and discounts on a completed order cannot be deleted from here.
            if ((payment.getPaymentType() == 3 ||
                        payment.getPaymentType() == 2) && order.isCompleted()) {

                deleteMenuItem.setVisible(false);
            }
        }


        if (payment != null) {
            // A type other than 1, 2 or 3 leaves every row as the layout defined it.
            switch (payment.getPaymentType()) {
                case 1: // credit card
                    OrderPayment cardPayment = (OrderPayment) payment;
                    checkNumberRow.setVisibility(View.GONE);
                    cashNoteRow.setVisibility(View.GONE);
                    propayTransactionValue.setText(cardPayment.getTransactionNumber());
                    propayInvoiceValue.setText(cardPayment.getInvoiceNumber());
                    paymentDateValue.setText(formatDate(cardPayment.getPaymentDate()));
                    payeeValue.setText(cardPayment.getCardDetails().getPayeeName());
                    statusValue.setText(getString(cardPayment.getState().getResId()));
                    CardDetails details = cardPayment.getCardDetails();
                    Address2 address2 = details.getAddress();
                    // Each address part starts empty and is filled only when present and
                    // non-empty. Unit and region carry their own leading comma.
                    String streetStr = "";
                    String unitStr = "";
                    String cityStr = "";
                    String regionCodeStr = "";
                    String postalCodeStr = "";
                    if (address2 != null) {
                        if (address2.getStreet() != null && !address2.getStreet().isEmpty()) {
                            streetStr = address2.getStreet();
                        }
                        if (address2.getUnitNumber() != null && !address2.getUnitNumber().isEmpty()) {
                            unitStr = ", " + address2.getUnitNumber();
                        }
                        if (address2.getCity() != null && !address2.getCity().isEmpty()) {
                            cityStr = address2.getCity();
                        }
                        if (address2.getRegionCode() != null && !address2.getRegionCode().isEmpty()) {
                            regionCodeStr = ", " + address2.getRegionCode();
                        }
                        if (address2.getPostalCode() != null && !address2.getPostalCode().isEmpty()) {
                            postalCodeStr = address2.getPostalCode();
                        }

                    }
                    String lineOne = streetStr + unitStr;
                    String lineTwo = cityStr + regionCodeStr + " " + postalCodeStr;
                    // With street S, unit U, city C, region R and postal code P the result is "S,
                    // U" then "C, R P". With no address both lines are empty apart from the single
                    // space in line two.
                    String addressStr = lineOne + "\n" + lineTwo;

                    billingAddressValue.setText(addressStr);
                    // If the last four digits are missing, the card number row keeps its layout
                    // text and the problem is only logged.
                    if (details.getLastFour() != null &&!details.getLastFour().isEmpty()) {
                        cardNumberValue.setText(getString(R.string.payment_credit_card_number_last_four,
                                details.getLastFour()));
                    } else {
                        Log.e(TAG, "Unable to retrieve last four digits");
                    }

                    cardTypeValue.setText(getString(details.getCardType().getResId()));
                    // %d adds no padding, so month 3 shows as 3/ followed by the year exactly as
                    // stored.
                    expirationValue.setText(String.format("%d/%d", details.getExpirationMonth(), details.getExpirationYear()));
                    // not processed payments
                    if (((OrderPayment)payment).getState() == OrderPayment.PaymentState.NOT_PROCESSED) {
                        chargeAmountRow.setVisibility(View.GONE);
                    } else {
                        paymentAmountValue.setText(currencyFormat.format(payment.getAmount()));
                    }
                    break;
                case 2: // check
                    CheckPayment checkPayment = (CheckPayment) payment;
                    paymentDateValue.setText(formatDate(checkPayment.getPaymentDate()));

                    // Runs after the date is set; the date row is not among the rows that
                    // hideAllRows hides.
                    hideAllRows();
                    paymentAmountText.setText(R.string.payment_amount);
                    paymentAmountValue.setText(currencyFormat.format(payment.getAmount()));
                    // An empty or null check number hides its row instead of showing blank text.
                    if (checkPayment.getCheckNumber() != null && !checkPayment.getCheckNumber().isEmpty()) {
                        checkNumberValue.setText(checkPayment.getCheckNumber());
                    } else {
                        checkNumberRow.setVisibility(View.GONE);
                    }

                    cashNoteRow.setVisibility(View.GONE);
                    // Only orders that are not completed get the highlight color and a tappable
                    // date that opens the picker.
                    if (!order.isCompleted()) {
                        paymentDateValue.setTextColor(ContextCompat.getColor(getContext(), R.color.mk_pink03));
                        paymentDateValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDatePicker(paymentDateValue);
                            }
                        });
                    }
                    break;
                case 3: // discount
                    OrderDiscount discount = (OrderDiscount) payment;
                    // Same layout as a check, but without a check number.
                    hideAllRows();
                    paymentAmountText.setText(R.string.payment_amount);
                    paymentAmountValue.setText(currencyFormat.format(payment.getAmount()));
                    paymentDateValue.setText(formatDate(discount.getPaymentDate()));
                    checkNumberRow.setVisibility(View.GONE);
                    cashNoteRow.setVisibility(View.GONE);
                    // Same rule as for checks: the date can be edited only while the order is not
                    // completed.
                    if (!order.isCompleted()) {
                        paymentDateValue.setTextColor(ContextCompat.getColor(getContext(), R.color.mk_pink03));
                        paymentDateValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDatePicker(paymentDateValue);
                            }
                        });
                    }
                    break;

            }

        }
        // Runs even when payment is null, so an unknown GUID leaves an empty screen rather than a
        // spinner.
        progressView.setVisibility(View.GONE);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // Expects arguments set by newInstance; without them getArguments returns null.
        Bundle bundle = getArguments();
        orderGuid = bundle.getString("orderGuid");
        paymentGuid = bundle.getString("paymentGuid");
        currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.payment_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Binds the rows and values that updateViews writes to. They must exist before the load
        // callback runs, which onStart ensures because it comes after onCreateView.
        View v = inflater.inflate(R.layout.payment_details_fragment,
                container, false);
        checkNumberRow = v.findViewById(R.id.check_number_row);
        LinearLayout paymentDateRow = v.findViewById(R.id.payment_date_row);
        cashNoteRow = v.findViewById(R.id.cash_note_row);
        propayTransactionRow = v.findViewById(R.id.propay_transaction_number_row);
        propayInvoiceRow = v.findViewById(R.id.propay_invoice_number_row);
        cardNumberRow = v.findViewById(R.id.card_number_row);
        cardTypeRow = v.findViewById(R.id.card_type_row);
        expirationRow = v.findViewById(R.id.expiration_row);
        billingAddressRow = v.findViewById(R.id.billing_address_row);
        chargeAmountRow = v.findViewById(R.id.charge_amount_row);
        statusRow = v.findViewById(R.id.status_row);
        payeeNameRow = v.findViewById(R.id.cc_payee_name_row);


        checkNumberValue = v.findViewById(R.id.check_number_value);
        propayTransactionValue = v.findViewById(R.id.propay_transaction_value);
        propayInvoiceValue = v.findViewById(R.id.propay_invoice_value);
        paymentDateValue = v.findViewById(R.id.payment_date_value);
        payeeValue = v.findViewById(R.id.payee_value);
        billingAddressValue = v.findViewById(R.id.billing_address_value);
        cardNumberValue = v.findViewById(R.id.card_number_value);
        cardTypeValue =  v.findViewById(R.id.card_type_value);
        expirationValue =  v.findViewById(R.id.expiration_value);
        paymentAmountValue =  v.findViewById(R.id.payment_amount_value);
        TextView cashNoteValue =  v.findViewById(R.id.cash_note_value);
        paymentAmountText = v.findViewById(R.id.payment_amount_text);
        statusValue = v.findViewById(R.id.status_value);

        progressView = v.findViewById(R.id.payment_details_progress_view);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Deletion always goes through the confirmation dialog.
            case R.id.action_delete:
                confirmDelete();
                return true;
            // Up navigation reports RESULT_OK to the calling activity before finishing.
            case android.R.id.home:
                Intent intent = new Intent();
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        String logMessage = "onPrepareOptionsMenu() mPaymentObj:" + payment;
        // payment may still be null on the first pass, before the load finishes. updateViews
        // applies the same rules again once it has loaded.
        deleteMenuItem = menu.findItem(R.id.action_delete);
        if (payment != null && deleteMenuItem != null) {
            if (!payment.isValid()) {
                deleteMenuItem.setVisible(false);
            }
            if ((payment.getPaymentType() == 3 ||
                    payment.getPaymentType() == 2)
                    && order.isCompleted()) {
                deleteMenuItem.setVisible(false);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The order is reloaded on every start, so the shown payment reflects the latest saved
        // order after returning to this screen.
        progressView.setVisibility(View.VISIBLE);
        loadOrder();
    }


}
