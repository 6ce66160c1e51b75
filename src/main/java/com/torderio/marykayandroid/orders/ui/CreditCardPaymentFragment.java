/*
 * Collects credit card details for an order and drives the creation, update or review of a card
 * payment through a chain of asynchronous tasks queued with AgentHub, each step starting the next
 * from its success callback. A static factory fixes the mode, order, customer, amount and cookie
 * values in the arguments. onStart then loads the order and, depending on mode and customer guid,
 * either the existing payment or the customer. Pressing charge validates the form, locks it and
 * passes an action id to completeStep or syncOrdersFrom; setItemEnabled maps the same ids to one
 * of four chains. The chains share the order, payment, token, cookie and fee fields. Successful
 * chains end in onPaymentStepComplete, which shows an approved, declined or error dialog, or
 * closes the activity after a delete.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;
import com.torderio.marykayandroid.customers.ui.CustomerBaseFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.customers.model.Address2;
import app.customers.model.Customer;
import app.customers.model.PhoneNumber;
import app.sync.customers.CustomerAddressCheckTask;
import app.order.controller.OrderController;
import app.order.model.CardDetails;
import app.order.model.ConfigResponse;
import app.order.model.Order;
import app.order.model.OrderPayment;
import app.order.model.Payment;
import app.order.model.PaymentResult;
import app.order.model.ProductSelection;
import app.account.task.FetchAmountTask;
import app.account.task.FetchOrderTask;
import app.account.task.FetchSessionTask;
import app.account.task.FetchTokenTask;
import app.account.task.ItemFetchTask;
import app.account.task.LoadOrderByNumberTask;
import app.account.task.LoginTask2;
import app.account.task.OrderCheckTask;
import app.account.task.PageLoadTask;
import app.account.task.SessionRefreshTask;
import app.account.task.StatusCheckTask;
import app.account.task.TokenFetchTask;
import app.account.task.UserLoginTask;
import app.account.task.VerifyDeviceTask;
import app.db.tag.models.Tag;
import app.auth.model2.UserProfile;
import app.net.request.HttpMethod;
import app.net.util.ConnectivityUtil;
import app.base.ServiceLocator;
import app.util.misc.TextViewUtils;

import java.io.IOException;
import java.net.HttpCookie;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Behaviour branches on mode throughout. Consultant mode adds the processing fee to the charge.
 * Amount-only and review modes let the amount be edited. Review and existing modes start from a
 * payment loaded from the server, keep it after a decline and offer delete. Amount-only mode
 * deletes its payment when a generic error occurs.
 */
public class CreditCardPaymentFragment extends CustomerBaseFragment
{
    /**
     * Also serves as the tag for the delete confirmation dialog in confirmDelete.
     */
    private static final String LOG_TAG = CreditCardPaymentFragment.class.getSimpleName();
    /**
     * Formats expiration dates for display. Calendar months are zero-based, so a picked month
     * index of 2 prints as 03 followed by the four-digit year.
     */
    public static final SimpleDateFormat MONTH_YEAR_FORMAT = new SimpleDateFormat("MM/yyyy", Locale.US);
    /**
     * US-locale currency format for amounts and fees, so 51.75 renders as $51.75 whatever the
     * device locale.
     */
    public static final NumberFormat CURRENCY_FORMAT = NumberFormat.getCurrencyInstance(Locale.US);

    private EditText cardNameField;
    private EditText cardNumberField;
    private TextView addressView;
    private TextView cardTypeView;
    private TextView expirationDateView;
    /**
     * Shows the processing-fee message. onCreateView sets a fee-free text chosen by mode, and
     * updateAmountDisplay replaces it with a text that names the computed fee.
     */
    private TextView proPayFeeView;
    /**
     * Progress indicator that takes the charge button's place while a charge runs. The error,
     * decline and approval handlers set it back to INVISIBLE.
     */
    private View chargeProgressView;
    private TextView chargeButton;
    /**
     * Two views show the amount, and only chargeAmountView opens the value editor. In consultant
     * mode updateAmountDisplay writes amount plus fee into both.
     */
    private TextView amountToChargeView;
    private TextView chargeAmountView;
    private View progressView;

    /**
     * Null until onPrepareOptionsMenu finds the delete item. showPaymentDetails and the charge
     * button both check for null before touching it.
     */
    @Nullable
    private MenuItem deleteMenuItem;
    /**
     * Set by showPaymentDetails so that a later onPrepareOptionsMenu keeps the delete item
     * visible.
     */
    private boolean paymentLoaded = false;

    /**
     * Billing address for the card, taken from the consultant profile, a sheet choice, a newly
     * entered address or the loaded payment. validatePaymentInput refuses to charge without it.
     */
    @Nullable private Address2 selectedAddress;
    /**
     * Full card number with spaces removed, captured by buildPayment and passed to TokenFetchTask
     * in authorizePayment. The payment itself keeps only the last four digits.
     */
    private String cardNumber;
    /**
     * Null until picked from the sheet or copied from a loaded payment. The fee is not computed
     * while it is null.
     */
    @Nullable private CardDetails.CardType cardType;
    /**
     * Only its month and year are read, by the display format and by buildPayment.
     */
    @Nullable private Date expirationDate;
    /**
     * Base amount before any fee, taken from the arguments, the value editor or the loaded
     * payment.
     */
    private double amountToCharge;
    /**
     * Last fee returned by calculateCardFee. It stays zero until a nonzero amount and a card type
     * are both set, and buildPayment adds it to the charge only in consultant mode.
     */
    private double processingFee;

    @Nullable
    private Customer customer;
    /**
     * Null until LoadOrderByNumberTask completes. refreshOrder and reloadOrderAndPayment replace
     * it with the fetched copy, and buildPayment and the server steps read its guid.
     */
    private Order order;
    /**
     * The payment being worked on. It is loaded by fetchPaymentIfMissing in review and existing
     * modes or replaced by buildPayment when a new one is created, and set to null after a decline
     * in the other modes.
     */
    @Nullable
    private OrderPayment payment;
    /**
     * Token stored by authorizePayment and sent by checkCardBalance.
     */
    private String paymentToken;

    /**
     * One of the CreditCardPaymentActivity MODE__ constants, read from the arguments in onCreate.
     * getInt yields 0 when no mode was supplied.
     */
    private int mode;

    /**
     * Built in onCreate and handed to the session, device, token, amount and submit tasks.
     * inTouchCookie stays null when no usable value was passed.
     */
    private HttpCookie authCookie;
    private HttpCookie sessionCookie;
    private HttpCookie inTouchCookie;

    /**
     * Identifiers from the arguments. paymentGuid is the empty string in modes whose factory does
     * not supply one.
     */
    private String orderGuid;
    private String paymentGuid;
    private String customerGuid;

    /**
     * Used here only for the card fee calculation in updateAmountDisplay.
     */
    private OrderController paymentService;
    private View checkoutProgressView;
    private LoadingIconController heartLoadingView;

    /**
     * Session configuration stored by verifySession and read by submitAuthorization, so
     * verifySession must complete first. submitWithCookies works with a local value of the same
     * name instead.
     */
    private ConfigResponse paymentAuthorization;

    /**
     * Receives the order requested by fetchOrderIfMissing and continues the load in onOrderLoaded.
     */
    private Callback<Order, Void> orderLoadedListener = new SimpleCallback<Order, Void>()
    {
        @Override
        public void onCompletion(String guid, Order order)
        {
            // A null result is ignored and onOrderLoaded is not called.
            if (order != null)
            {
                CreditCardPaymentFragment.this.order = order;

                // The order is kept even when the fragment is detached. onOrderLoaded starts
                // further loads and view work, so it runs only while an activity is attached.
                if (getActivity() != null)
                {
                    onOrderLoaded();
                }
            }
        }
    };

    /**
     * Offers every card type except UNKNOWN in a bottom sheet and recomputes the fee for the
     * chosen one.
     */
    private View.OnClickListener cardTypeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final BottomSheet.Builder sheet = new BottomSheet.Builder(getActivity());

            for (CardDetails.CardType type : CardDetails.CardType.values())
            {
                if (type != CardDetails.CardType.UNKNOWN)
                {
                    // Each entry's menu id comes from its type, which lets fromMenuId map the
                    // clicked item back to the same type.
                    sheet.sheet(type.getMenuId(), getString(type.getLabelResId()));
                }
            }

            sheet.listener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    cardType = CardDetails.CardType.fromMenuId(item.getItemId());

                    cardTypeView.setText(getString(cardType.getLabelResId()));

                    // The fee depends on the card type, so the amount and fee texts are refreshed
                    // now.
                    updateAmountDisplay();

                    return true;
                }
            });

            sheet.show();
        }
    };

    private View.OnClickListener expirationDateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // This cast succeeds only when the host activity is an AppCompatActivity.
            final FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            // A dialog still registered under the same tag is removed in the same transaction, so
            // only one picker is shown at a time.
            Fragment prev = fm.findFragmentByTag("datePickerDialogTag");
            if (prev != null)
            {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            final Calendar now = Calendar.getInstance();

            // maxDate lies 100 years past the current time. Both times are passed to the picker
            // below.
            Calendar maxDate = Calendar.getInstance();
            maxDate.add(Calendar.YEAR, 100);

            // Create and show the dialog.
            final DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstanceWithMode(3, Integer.toString(now.get(Calendar.YEAR)), Integer.toString(now.get(Calendar.MONTH)), Integer.toString(now.get
                    (Calendar.DAY_OF_MONTH)), now.getTimeInMillis(), maxDate.getTimeInMillis());

            // Set on the arguments after newInstanceWithMode creates them and before show, so the
            // dialog has it when it is created.
            dialog.getArguments().putBoolean("ARG_AUTO_MAX", false);
            dialog.show(ft, "datePickerDialogTag");
            dialog.setListener(new SpinnerDatePickerDialog.DateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day)
                {
                    // The calendar starts at the current time, so the hour, minute and other
                    // fields keep their present values. Only the month and year are displayed or
                    // later used.
                    final Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);

                    expirationDate = cal.getTime();

                    expirationDateView.setText(MONTH_YEAR_FORMAT.format(cal.getTime()));
                }
            });
        }
    };

    View.OnClickListener addressClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Lists the customer's addresses, when a customer is loaded, plus an entry for
            // creating a new one.
            final BottomSheet.Builder sheet = new BottomSheet.Builder(getActivity());
            sheet.title(R.string.order_details_sheet_choose_address_title);

            if (customer != null && customer.getAddresses() != null)
            {
                final List<Address2> addresses = customer.getAddresses();
                for (int i = 0; i < addresses.size(); i++)
                {
                    // The list index is the menu id, which addressSheetClickListener uses to fetch
                    // the same address back.
                    sheet.sheet(i, addresses.get(i).getFullAddress());
                }
            }

            // Menu id 1001 opens the dialog for a new address.
            sheet.sheet(1001, R.string.order_details_sheet_create_address_text);

            sheet.listener(addressSheetClickListener);

            sheet.show();
        }
    };

    /**
     * Stores the customer fetched through the base class and hides the loading views started by
     * fetchOrderIfMissing. With no customer data the generic error path runs instead.
     */
    @Override
    protected void onCustomerLoaded()
    {
        if (getCustomerData() != null)
        {
            customer = getCustomerData();

            heartLoadingView.stop();
            checkoutProgressView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }
        else
        {
            showGenericError();
        }
    }

    /**
     * Receives an action id that the charge button passes to completeStep or syncOrdersFrom. On
     * success, 111 starts the new-payment chain, 222 builds and posts a fresh payment, 333 sends
     * the loaded payment with PUT, and 444 checks the card and then submits the charge. On failure
     * the charge button and its progress view are swapped back.
     */
    @Override
    public void setItemEnabled(boolean success, int actionId)
    {
        if (success)
        {
            // The next step depends on the action that requested the sync.
            if (actionId == 111)
            {
                // Consultant and customer modes run verifySession, submitAuthorization,
                // authorizePayment, checkCardBalance, submitPayment and refreshOrder, then
                // onPaymentStepComplete with step 33.
                startAuthorization();
            }
            else if (actionId == 222)
            {
                // Amount-only mode runs postPayment, submitWithCookies and authorizePayment.
                // Because the mode is amount-only, it then runs updatePayment, fetchPaymentSummary
                // and reloadOrderAndPayment, ending in step 44.
                resubmitPayment();
            }
            else if (actionId == 333)
            {
                // Update the payment on the server
                updatePayment(payment, null);
            }
            else if (actionId == 444)
            {
                // Verify the card, then submit the payment.
                verifyCardAndCharge();
            }
        }
        else
        {
            // Show the charge button again.
            ViewParent container = chargeButton.getParent();
            // The fade is applied only when the parent is a ViewGroup, which
            // beginDelayedTransition needs. The visibility change happens either way.
            if (container != null && container instanceof ViewGroup)
            {
                TransitionManager.beginDelayedTransition((ViewGroup) container, new Fade());
            }
            chargeButton.setVisibility(View.VISIBLE);
            chargeProgressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 11111 is the request code used when chargeAmountView opens the value editor.
        if (requestCode == 11111)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A missing value extra reads as 0.0, which validatePaymentInput then rejects as
                // no amount to charge.
                amountToCharge = data.getDoubleExtra("value", 0.0d);

                // Keeps a loaded payment in step with the edit, so the update in review mode sends
                // the new amount.
                if (payment != null)
                {
                    payment.setAmount(amountToCharge);
                }

                chargeAmountView.setText(CURRENCY_FORMAT.format(amountToCharge));
                amountToChargeView.setText(CURRENCY_FORMAT.format(amountToCharge));
                // Refreshes the fee text for the new amount; nothing changes while no card type is
                // set.
                updateAmountDisplay();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu run and the delete item can
        // appear.
        setHasOptionsMenu(true);

        paymentService = ServiceLocator.get(OrderController.class);

        if (getArguments() != null)
        {
            // Arguments come from one of the static factory methods below. Without arguments all
            // of these fields keep their defaults.
            mode = getArguments().getInt("argMode");
            orderGuid = getArguments().getString("argOrderGuid");

            customerGuid = getArguments().getString("argCustomerGuid");

            amountToCharge = getArguments().getDouble("argAmountToCharge", 0.0d);

            // Bundle.getString returns the empty default both when the key is missing and when a
            // null was stored. The auth and session cookies therefore always exist, possibly with
            // empty values. Version 0 selects the original Netscape cookie format.
            authCookie = new HttpCookie(".ASPXAUTH", getArguments().getString("argAuthCookie", ""));
            authCookie.setVersion(0);

            sessionCookie = new HttpCookie("ASP.NET_SessionId", getArguments().getString("argSessionCookie", ""));
            sessionCookie.setVersion(0);

            String intouchCookieValue = getArguments().getString("argInTouchCookie", "");
            // The intouch cookie is created only for a non-empty value other than the literal text
            // null. Otherwise it stays null and is passed to the tasks as null.
            if (!TextUtils.isEmpty(intouchCookieValue) && !intouchCookieValue.equals("null"))
            {
                inTouchCookie = new HttpCookie("intouch_cookie", intouchCookieValue);
                inTouchCookie.setVersion(0);
            }
            paymentGuid = getArguments().getString("paymentGuid", "");
        }
    }

    /**
     * Only inflates the menu. Whether the delete item shows is decided in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Update the menu to show the delete button.
        inflater.inflate(R.menu.payment_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.credit_card_payment_fragment, container, false);

        progressView = view.findViewById(R.id.process_credit_card_progress_view);

        cardNameField = (EditText) view.findViewById(R.id.credit_card_name_value);

        addressView = (TextView) view.findViewById(R.id.credit_card_address_value);
        addressView.setOnClickListener(addressClickListener);

        cardNumberField = (EditText) view.findViewById(R.id.credit_card_number_value);

        cardTypeView = (TextView) view.findViewById(R.id.credit_card_type_value);
        cardTypeView.setOnClickListener(cardTypeClickListener);

        expirationDateView = (TextView) view.findViewById(R.id.credit_card_date_value);
        expirationDateView.setOnClickListener(expirationDateClickListener);

        amountToChargeView = (TextView) view.findViewById(R.id.credit_card_amount_to_charge);
        // Formats with the same US currency style as CURRENCY_FORMAT. In consultant mode
        // updateAmountDisplay later replaces the text with amount plus fee.
        amountToChargeView.setText(NumberFormat.getCurrencyInstance(Locale.US).format(amountToCharge));

        checkoutProgressView = view.findViewById(R.id.order_cds_checkout_progress_view);
        heartLoadingView = LoadingIconController.forView(view.findViewById(R.id.heart_loading_icon));

        chargeButton = (TextView) view.findViewById(R.id.credit_card_charge_button);
        // Validates the form, locks it and starts the mode's chain. Results come back through
        // setItemEnabled and the dialog helpers.
        chargeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Connection status 2 shows the services-off offline message without checking
                // network connectivity.
                if (BaseActivity.getConnectionStatus() == 2)
                {
                    showErrorDialogWithListener(null, getString(R.string.offline_dialog_message_services_off), "offlineMessageDialogFrag", null);
                }
                else if (ConnectivityUtil.isConnected(getContext().getApplicationContext()))
                {
                    if (validatePaymentInput())
                    {
                        // Inputs are locked and the button is swapped for its progress view, so a
                        // second charge cannot be started from the hidden button while the chain
                        // runs.
                        setInputsEnabled(false);
                        chargeButton.setVisibility(View.INVISIBLE);
                        chargeProgressView.setVisibility(View.VISIBLE);

                        heartLoadingView.start();
                        checkoutProgressView.setVisibility(View.VISIBLE);

                        // Delete is disabled while the charge runs.
                        if (deleteMenuItem != null)
                        {
                            deleteMenuItem.setEnabled(false);
                        }

                        // New-payment modes save the order first through completeStep. Review and
                        // existing modes request the sync directly.
                        if (mode == CreditCardPaymentActivity.MODE__CONSULTANT_PAYMENT || mode == CreditCardPaymentActivity.MODE__CUSTOMER_PAYMENT)
                        {
                            completeStep(111, true);
                        }
                        else
                        {
                            if (mode == CreditCardPaymentActivity.MODE__AMOUNT_ONLY)
                            {
                                // Amount-only mode also saves the order first, with action 222.
                                completeStep(222, true);
                            }
                            else if (mode == CreditCardPaymentActivity.MODE__PAYMENT_REVIEW)
                            {
                                syncOrdersFrom(333);
                            }
                            else if (mode == CreditCardPaymentActivity.MODE__PAYMENT_EXISTING)
                            {
                                syncOrdersFrom(444);
                            }
                        }
                    }
                }
                else
                {
                    showErrorDialogWithListener(null, getString(R.string.offline_dialog_message), "offlineMessageDialogFrag", null);
                }
            }
        });

        proPayFeeView = (TextView) view.findViewById(R.id.pro_pay_fee_message);

        // Consultant mode states that the fee is added to the charge, and the other modes get the
        // plain fee message. updateAmountDisplay later swaps in a text with the fee amount.
        if (mode == CreditCardPaymentActivity.MODE__CONSULTANT_PAYMENT)
        {
            // If this is for the consultant then we must add in the charge fee
            proPayFeeView.setText(getString(R.string.process_credit_card_pro_pay_fee_added_to_amount_to_charge_message));
        }
        else
        {
            proPayFeeView.setText(getString(R.string.process_credit_card_pro_pay_fee_message));
        }

        chargeAmountView = (TextView) view.findViewById(R.id.amount_to_charge_value);
        chargeAmountView.setText(CURRENCY_FORMAT.format(amountToCharge));

        // Only amount-only and review modes let the amount be changed. The other modes style it as
        // not editable.
        if (mode == CreditCardPaymentActivity.MODE__AMOUNT_ONLY || mode == CreditCardPaymentActivity.MODE__PAYMENT_REVIEW)
        {
            chargeAmountView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the value editor with the current amount. Its result comes back to
                    // onActivityResult under request code 11111.
                    Intent intent = ValueSetterActivity.createIntent(getActivity(), false, 7, amountToCharge);

                    startActivityForResult(intent, 11111);

                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }
        else
        {
            TextViewUtils.setTextAppearanceCompat(chargeAmountView, getContext(), R.style.ProcessCreditCardTextValue_NotEditable);
        }

        // Bound last. The charge click and error handlers read it only after onCreateView has
        // returned.
        chargeProgressView = view.findViewById(R.id.charge_progress_view);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Home returns RESULT_OK to the caller and closes the activity. Delete asks for
        // confirmation first.
        if (id == android.R.id.home)
        {
            Intent intent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            getActivity().onBackPressed();
            return true;
        }
        else if (id == R.id.action_delete)
        {
            // Confirms the delete.
            confirmDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The item is shown only once a payment has loaded. If the load finished before this call,
        // showPaymentDetails found deleteMenuItem null, and this flag restores the visibility.
        deleteMenuItem = menu.findItem(R.id.action_delete);
        deleteMenuItem.setVisible(paymentLoaded);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The order is requested on each start until one is held. Later starts skip the request.
        fetchOrderIfMissing();

        // In mode 1 the card name and address come from the user's profile.
        if (mode == CreditCardPaymentActivity.MODE__CONSULTANT_PAYMENT)
        {
            // Consultant mode fills the cardholder name and billing address from the profile. A
            // profile without an address sets no billing address here.
            final UserProfile profile = getSyncRepository().getConsultant();
            if (profile != null)
            {
                cardNameField.setText(profile.getFullName());

                final Address2 address = profile.getAddress();
                if (address != null)
                {
                    addressView.setText(address.getFullAddress());
                    selectedAddress = address;
                }
            }
        }
    }

    /**
     * Shows the outcome of the payment held in the field after a chain ends in step 33 or 44. Any
     * state other than DECLINED or ERROR leads to the approved dialog.
     */
    private void handlePaymentResult()
    {
        if (payment.getState() == OrderPayment.PaymentState.DECLINED)
        {
            // A null or non-numeric decline code falls back to 0, which shows the general decline
            // message.
            int declineCode = 0;
            if (payment.getDeclineCode() != null)
            {
                try
                {
                    declineCode = Integer.parseInt(payment.getDeclineCode());
                }
                catch (NumberFormatException n)
                {
                }
            }

            showDeclinedError(declineCode);

            // Everything is reset so the user can try again.
            if (mode != CreditCardPaymentActivity.MODE__PAYMENT_REVIEW && mode != CreditCardPaymentActivity.MODE__PAYMENT_EXISTING)
            {
                // Review and existing modes keep the payment because the update and card-check
                // chains work on it. The other modes build a fresh payment on the next charge.
                setInputsEnabled(true);
                payment = null;
            }
        }
        else if (payment.getState() == OrderPayment.PaymentState.ERROR)
        {
            // In amount-only mode showGenericError also deletes this payment on the server.
            showGenericError();
        }
        else
        {
            showApprovedDialog();
        }
    }

    /**
     * Review and existing modes, and any mode without a customer guid, load the payment next. The
     * others call loadCustomer, and onCustomerLoaded hides the progress views.
     */
    private void onOrderLoaded()
    {
        if (mode == CreditCardPaymentActivity.MODE__PAYMENT_EXISTING || mode == CreditCardPaymentActivity.MODE__PAYMENT_REVIEW || TextUtils.isEmpty(customerGuid))
        {
            fetchPaymentIfMissing();
        }
        else
        {
            loadCustomer(customerGuid);
        }
    }

    /**
     * Shows the progress views and requests the order by its guid. The response goes to
     * orderLoadedListener.
     */
    private void fetchOrderIfMissing()
    {
        if (order == null)
        {
            heartLoadingView.start();
            checkoutProgressView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);

            if (this.getActivity() != null)
            {
                final ExecutionBuilder<Order, Void> builder = AgentHub.prepareWithTag(this, new LoadOrderByNumberTask(orderGuid));
                builder.onSuccess(orderLoadedListener);
                builder.setCacheable(true);
                builder.build();
            }
        }
    }

    /**
     * Loads the existing payment by order and payment guid and shows it. A payment already held is
     * not fetched again.
     */
    private void fetchPaymentIfMissing()
    {
        if (payment == null)
        {
            heartLoadingView.start();
            checkoutProgressView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);

            if (this.getActivity() != null)
            {
                final ExecutionBuilder<Payment, Void> builder = AgentHub.prepareWithTag(this, new PageLoadTask(orderGuid, paymentGuid));
                builder.onSuccess(new SimpleCallback<Payment, Void>()
                {
                    @Override
                    public void onCompletion(String s, Payment payment)
                    {
                        // Only an OrderPayment can be shown. Any other result, including null,
                        // takes the generic error path.
                        if (payment != null && payment instanceof OrderPayment)
                        {
                            CreditCardPaymentFragment.this.payment = (OrderPayment) payment;

                            // A positive amount from the arguments overrides the stored one. With
                            // 40.00 passed and 35.00 on the payment, the payment is set to 40.00,
                            // and showPaymentDetails copies that back into amountToCharge. Review
                            // mode passes no amount, so it keeps the stored value.
                            if (amountToCharge > 0.0d && amountToCharge != CreditCardPaymentFragment.this.payment.getAmount())
                            {
                                CreditCardPaymentFragment.this.payment.setAmount(amountToCharge);
                            }

                            showPaymentDetails();
                        }
                        else
                        {
                            showGenericError();
                        }
                    }
                });

                builder.setCacheable(true);
                builder.build();
            }
        }
    }

    /**
     * Consultant mode: the name and address come from the profile in onStart, and the processing
     * fee is added to the charge. Null cookies read back as empty strings in onCreate.
     */
    public static CreditCardPaymentFragment newConsultantPaymentInstance(String orderGuid, String customerGuid, double amountToCharge, @Nullable String authCookie, @Nullable String sessionCookie, @Nullable String
            inTouchCookie)
    {
        final CreditCardPaymentFragment fragment = new CreditCardPaymentFragment();

        final Bundle args = new Bundle();
        args.putInt("argMode", CreditCardPaymentActivity.MODE__CONSULTANT_PAYMENT);
        args.putString("argOrderGuid", orderGuid);
        args.putString("argCustomerGuid", customerGuid);
        args.putDouble("argAmountToCharge", amountToCharge);
        args.putString("argAuthCookie", authCookie);
        args.putString("argSessionCookie", sessionCookie);
        args.putString("argInTouchCookie", inTouchCookie);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Customer mode takes the same arguments as the consultant factory. It adds no fee and does
     * not use the profile.
     */
    public static CreditCardPaymentFragment newCustomerPaymentInstance(String orderGuid, String customerGuid, double amountToCharge, @Nullable String authCookie, @Nullable String sessionCookie, @Nullable String
            inTouchCookie)
    {
        final CreditCardPaymentFragment fragment = new CreditCardPaymentFragment();

        final Bundle args = new Bundle();
        args.putInt("argMode", CreditCardPaymentActivity.MODE__CUSTOMER_PAYMENT);
        args.putString("argOrderGuid", orderGuid);
        args.putString("argCustomerGuid", customerGuid);
        args.putDouble("argAmountToCharge", amountToCharge);
        args.putString("argAuthCookie", authCookie);
        args.putString("argSessionCookie", sessionCookie);
        args.putString("argInTouchCookie", inTouchCookie);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Amount-only mode passes no cookies and no payment guid. onCreate therefore builds empty auth
     * and session cookies and no intouch cookie.
     */
    public static CreditCardPaymentFragment newAmountOnlyInstance(String orderGuid, String customerGuid, double amountToCharge)
    {
        final CreditCardPaymentFragment fragment = new CreditCardPaymentFragment();

        final Bundle args = new Bundle();
        args.putInt("argMode", CreditCardPaymentActivity.MODE__AMOUNT_ONLY);
        args.putString("argOrderGuid", orderGuid);
        args.putString("argCustomerGuid", customerGuid);
        args.putDouble("argAmountToCharge", amountToCharge);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Existing-payment mode stores the payment guid under paymentGuid, the key onCreate reads. A
     * positive amount here overrides the loaded payment's amount.
     */
    public static CreditCardPaymentFragment newExistingPaymentInstance(String paymentGuid, String orderGuid, String customerGuid, double amountToCharge, @Nullable String authCookie, @Nullable String sessionCookie, @Nullable
            String inTouchCookie)
    {
        final CreditCardPaymentFragment fragment = new CreditCardPaymentFragment();

        final Bundle args = new Bundle();
        args.putInt("argMode", CreditCardPaymentActivity.MODE__PAYMENT_EXISTING);
        args.putString("paymentGuid", paymentGuid);
        args.putString("argOrderGuid", orderGuid);
        args.putString("argCustomerGuid", customerGuid);
        args.putDouble("argAmountToCharge", amountToCharge);
        args.putString("argAuthCookie", authCookie);
        args.putString("argSessionCookie", sessionCookie);
        args.putString("argInTouchCookie", inTouchCookie);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Review mode supplies no amount or cookies. The amount comes from the loaded payment and can
     * be edited through the value editor.
     */
    public static CreditCardPaymentFragment newPaymentReviewInstance(String paymentGuid, String orderGuid, String customerGuid)
    {
        final CreditCardPaymentFragment fragment = new CreditCardPaymentFragment();

        final Bundle args = new Bundle();
        args.putInt("argMode", CreditCardPaymentActivity.MODE__PAYMENT_REVIEW);
        args.putString("paymentGuid", paymentGuid);
        args.putString("argOrderGuid", orderGuid);
        args.putString("argCustomerGuid", customerGuid);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fills the form from the loaded payment, locks every card field and forces its text black
     * while disabled. It also sets selectedAddress, cardType, expirationDate and amountToCharge,
     * so validation and fee display work on the loaded values.
     */
    private void showPaymentDetails()
    {
        paymentLoaded = true;
        if (deleteMenuItem != null)
        {
            deleteMenuItem.setVisible(true);
        }
        cardNameField.setText(payment.getCardDetails().getCardholderName());
        cardNameField.setEnabled(false);
        cardNameField.setTextColor(ContextCompat.getColor(getContext(), R.color.mk_black));
        if (payment.getCardDetails().getAddress() != null)
        {
            addressView.setText(payment.getCardDetails().getAddress().getFullAddress());
            selectedAddress = payment.getCardDetails().getAddress();
        }
        addressView.setEnabled(false);
        addressView.setTextColor(ContextCompat.getColor(getContext(), R.color.mk_black));

        // The number field receives the last-four text rather than a full number. This is why
        // validatePaymentInput skips the Luhn check for an unprocessed loaded payment.
        cardNumberField.setText(getString(R.string.payment_credit_card_number_last_four, payment.getCardDetails().getLastFour()));
        cardNumberField.setEnabled(false);
        cardNumberField.setTextColor(ContextCompat.getColor(getContext(), R.color.mk_black));

        cardTypeView.setText(getString(payment.getCardDetails().getCardType().getLabelResId()));
        cardTypeView.setEnabled(false);
        cardTypeView.setTextColor(ContextCompat.getColor(getContext(), R.color.mk_black));
        cardType = payment.getCardDetails().getCardType();

        // Stored months run from 1 to 12, while Calendar months start at 0. An expMonth of 12
        // becomes Calendar month 11, and buildPayment adds 1 back.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, payment.getCardDetails().getExpMonth() - 1);
        cal.set(Calendar.YEAR, payment.getCardDetails().getExpYear());
        expirationDate = cal.getTime();

        expirationDateView.setText(MONTH_YEAR_FORMAT.format(expirationDate));
        expirationDateView.setEnabled(false);
        expirationDateView.setTextColor(ContextCompat.getColor(getContext(), R.color.mk_black));

        chargeAmountView.setEnabled(true);

        // Review mode colours the editable amount pink, and existing mode keeps it black.
        if (mode == CreditCardPaymentActivity.MODE__PAYMENT_REVIEW)
        {
            chargeAmountView.setTextColor(ContextCompat.getColor(getContext(), R.color.mk_pink01));
        }
        else
        {
            chargeAmountView.setTextColor(ContextCompat.getColor(getContext(), R.color.mk_black));
        }

        // The payment's amount replaces the argument amount; fetchPaymentIfMissing may already
        // have written the argument into the payment.
        amountToCharge = payment.getAmount();

        amountToChargeView.setText(payment.getFormattedAmount());
        chargeAmountView.setText(payment.getFormattedAmount());

        updateAmountDisplay();

        progressView.setVisibility(View.GONE);
        heartLoadingView.stop();
        checkoutProgressView.setVisibility(View.GONE);
    }

    public void completeStep(final int syncAction, boolean updateDatabase)
    {
        // Saves the order and, only when that succeeds, requests the sync for syncAction.
        // setItemEnabled picks the next step from that id.
        final ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this, new OrderCheckTask(order, updateDatabase));
        // A false result means the order check failed. showOrderUpdateError then shows a dialog
        // that finishes the activity.
        builder.onSuccess(new SimpleCallback<Boolean, Void>()
        {
            @Override
            public void onCompletion(String key, Boolean result)
            {
                if (result)
                {
                    syncOrdersFrom(syncAction);
                }
                else
                {
                    showOrderUpdateError();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    AddressEditDialog.AddressSaveListener addressSaveListener = new AddressEditDialog.AddressSaveListener()
    {
        @Override
        public void onSave(Address2 address, boolean addIfNew, String addressPurpose)
        {
            // The entered address is applied to the card either way. With addIfNew it is also
            // added to the customer and saved.
            if (addIfNew)
            {
                saveCustomerAddress(address);
            }

            if (customer != null)
            {
                // The addressee is set to the customer's name also for addresses that are not
                // saved.
                address.setAddressee(customer.getFullName());
            }

            applyAddress(address);
        }
    };

    DialogInterface.OnClickListener addressSheetClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            // Ids other than 1001 are indexes into customer.getAddresses(), matching the order the
            // sheet was built in.
            if (id == 1001)
            {
                // The save listener applies the new address once the dialog saves it.
                final AddressEditDialog dialog2 = AddressEditDialog.newInstance();
                dialog2.setListener(addressSaveListener);
                dialog2.show(getFragmentManager(), "createAddressFrag");
            }
            else
            {
                if (customer != null)
                {
                    // The id is an index from the sheet built in addressClickListener, so it
                    // points at the same address only while the list is unchanged.
                    final Address2 address = customer.getAddresses().get(id);
                    applyAddress(address);
                }
            }
        }
    };

    /**
     * Completes a new address with the customer's guid, name and primary phone, geocodes it, adds
     * it to the customer and saves the customer. The reload after the save goes through
     * customerUpdateListener.
     */
    private void saveCustomerAddress(Address2 address)
    {
        if (customer != null)
        {
            address.setCustomerGuid(customer.getCustomerGuid());
            address.setAddressee(customer.getFullName());
            PhoneNumber number = customer.getPrimaryPhone();
            // A customer without a primary phone gets an empty phone number rather than null.
            address.setPhoneNumber(number == null ? "" : number.getNumber());
            address.setPrimary(false);

            // Street, city, region code and postal code are joined by spaces. An all-blank result
            // skips the geocoder.
            String fullAddress = address.getStreet() + " " + address.getCity() + " " + address.getRegionCode() + " " + address.getPostalCode();
            if (!TextUtils.isEmpty(fullAddress.trim()))
            {
                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                try
                {
                    // Only the first match is used. The address keeps no coordinates when there is
                    // no match or the lookup throws IOException.
                    List<android.location.Address> addressList = geocoder.getFromLocationName(fullAddress, 1);
                    if (addressList != null && addressList.size() > 0)
                    {
                        android.location.Address location = addressList.get(0);
                        address.setLatitude(location.getLatitude());
                        address.setLongitude(location.getLongitude());
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }

            // An address without content is logged and not saved, though applyAddress still uses
            // it for the card.
            if (address.hasAddress())
            {
                customer.addAddress(address);

                final ExecutionBuilder<Boolean, Void> execution = AgentHub.prepareWithTag(this, new CustomerAddressCheckTask(customer));
                execution.onSuccess(customerUpdateListener);
                execution.setCacheable(true);
                execution.build();
            }
            else
            {
                Log.e(LOG_TAG, "Error updating customer address");
            }
        }
    }

    private SimpleCallback<Boolean, Void> customerUpdateListener = new SimpleCallback<Boolean, Void>()
    {
        @Override
        public void onCompletion(String id, Boolean aBoolean)
        {
            // Reloads the customer after the address save, whatever the result value.
            loadCustomer(customerGuid);
        }
    };

    /**
     * Checks the fields in a fixed order and reports only the first problem: name, address, card
     * number, card type, expiration date, then a positive amount. Each failure shows its own
     * message under the same dialog tag and returns false.
     */
    private boolean validatePaymentInput()
    {
        if (TextUtils.isEmpty(cardNameField.getText().toString().trim()))
        {
            showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_title), getString(R.string.process_credit_card_missing_name_error), "cardViolationErrorDialog", null);
            return false;
        }
        else if (selectedAddress == null)
        {
            showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_title), getString(R.string.process_credit_card_missing_address_error), "cardViolationErrorDialog", null);
            return false;
        }
        else if ((payment != null && payment.getState() == OrderPayment.PaymentState.NOT_PROCESSED) || OrderController.isValidLuhn(cardNumberField.getText().toString().trim()))
        {
            if (cardType == null)
            {
                showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_title), getString(R.string.process_credit_card_missing_type_error), "cardViolationErrorDialog", null);
                return false;
            }
            else if (expirationDate == null)
            {
                showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_title), getString(R.string.process_credit_card_missing_exp_date_error), "cardViolationErrorDialog", null);
                return false;
            }
            else if (amountToCharge <= 0.0d)
            {
                // Zero or negative amounts are refused here, so a value editor result of 0.0
                // blocks the charge.
                showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_title), getString(R.string.process_credit_card_amount_to_charge_error), "cardViolationErrorDialog", null);
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_title), getString(R.string.process_credit_card_missing_number_error), "cardViolationErrorDialog", null);
            return false;
        }
    }

    /**
     * Starts the charge by verifying the session.
     */
    private void startAuthorization()
    {
        // Entry point for action 111. Each following step starts the next from its success
        // callback.
        verifySession();
    }

    /**
     * Computes the fee only when the amount is nonzero and a card type is set. In consultant mode
     * the fee is added to both amount views: with amountToCharge 50.00 and a fee of 1.75 from
     * calculateCardFee, both show $51.75 and the message names $1.75. The other modes leave the
     * amounts alone and only state the fee.
     */
    private void updateAmountDisplay()
    {
        if (amountToCharge != 0 && cardType != null)
        {
            processingFee = paymentService.calculateCardFee(amountToCharge, cardType);

            if (mode == CreditCardPaymentActivity.MODE__CONSULTANT_PAYMENT)
            {
                chargeAmountView.setText(CURRENCY_FORMAT.format(amountToCharge + processingFee));

                amountToChargeView.setText(CURRENCY_FORMAT.format(amountToCharge + processingFee));

                proPayFeeView.setText(getString(R.string.process_credit_card_pro_pay_fee_added_to_amount_to_charge_message_with_fee, CURRENCY_FORMAT.format(processingFee)));
            }
            else
            {
                proPayFeeView.setText(getString(R.string.process_credit_card_pro_pay_fee_with_amount_message, CURRENCY_FORMAT.format(processingFee)));
            }
        }
    }

    /**
     * Verifies the session before a new payment is created.
     */
    private void verifySession()
    {
        // Sends the three cookies. The ConfigResponse it returns is kept for authorizePayment.
        final ExecutionBuilder<AuthResult<ConfigResponse>, Void> builder = AgentHub.prepareWithTag(this, new FetchSessionTask(this.getActivity(), authCookie, sessionCookie, inTouchCookie));
        builder.onSuccess(new SimpleCallback<AuthResult<ConfigResponse>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<ConfigResponse> value)
            {
                if (value.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    ConfigResponse result = value.getResult();
                    // Stored before the success check. submitAuthorization is reached only when
                    // the response reports success.
                    paymentAuthorization = result;

                    if (result != null && result.isSuccess())
                    {
                        submitAuthorization();
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    // Any other auth status ends in hideLoading without an error dialog. The same
                    // pattern repeats in each authenticated step below.
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Builds a new payment and sends it to the service.
     */
    private void submitAuthorization()
    {
        // buildPayment replaces any earlier payment and records the full card number in cardNumber
        // for authorizePayment.
        payment = buildPayment();

        // VerifyDeviceTask receives the newly built payment. Only a true result continues.
        final ExecutionBuilder<AuthResult<Boolean>, Void> builder = AgentHub.prepareWithTag(this, new VerifyDeviceTask(this.getActivity(), authCookie, sessionCookie, inTouchCookie, payment));
        builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<Boolean> value)
            {
                if (value.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    if (value.getResult() == true)
                    {
                        // Passes the configuration stored by verifySession and no extra cookies.
                        authorizePayment(paymentAuthorization, null);
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Authorizes the payment and stores its token.
     */
    private void authorizePayment(final ConfigResponse authResponse, @Nullable final List<HttpCookie> cookies)
    {
        // Sends the payment, the full card number, the session configuration and any cookies to
        // TokenFetchTask. The returned string becomes the payment token.
        final ExecutionBuilder<AuthResult<Pair<String, List<HttpCookie>>>, Void> builder = AgentHub.prepareWithTag(this, new TokenFetchTask(this.getActivity(), authResponse, payment, cardNumber, cookies));
        builder.onSuccess(new SimpleCallback<AuthResult<Pair<String, List<HttpCookie>>>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<Pair<String, List<HttpCookie>>> value)
            {
                if (value.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    String resultCode = value.getResult().first;
                    List<HttpCookie> httpCookies = value.getResult().second;
                    if (resultCode != null)
                    {
                        // Both the field and the payment hold the token: checkCardBalance reads
                        // the field, and updatePayment sends the payment.
                        paymentToken = resultCode;
                        payment.setToken(resultCode);

                        // Cookies returned by this step come first and the ones passed in are
                        // appended, so returned [A] with passed [B, C] gives [A, B, C]. A null
                        // return starts from an empty list; otherwise the returned list itself is
                        // extended.
                        List<HttpCookie> newCookies;
                        if (httpCookies == null)
                        {
                            newCookies = new ArrayList<>();
                        }
                        else
                        {
                            newCookies = httpCookies;
                        }

                        if (cookies != null)
                        {
                            newCookies.addAll(cookies);
                        }

                        // Amount-only mode updates the payment with the merged cookies. The other
                        // modes check the card with the token, and the merged cookies are not
                        // passed on.
                        if (mode == CreditCardPaymentActivity.MODE__AMOUNT_ONLY)
                        {
                            updatePayment(payment, newCookies);
                        }
                        else
                        {
                            checkCardBalance();
                        }
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Makes sure the card is in good standing before the purchase.
     */
    private void checkCardBalance()
    {
        // The last argument is true in every mode except consultant. A true result submits the
        // charge. False with a message is a generic error, and false without a message is shown as
        // a decline with code 0.
        final ExecutionBuilder<AuthResult<Boolean>, Void> builder = AgentHub.prepareWithTag(this, new FetchTokenTask(getActivity(), authCookie, sessionCookie, inTouchCookie, paymentToken, mode != CreditCardPaymentActivity.MODE__CONSULTANT_PAYMENT));
        builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<Boolean> value)
            {
                if (value.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    if (value.getResult() == true)
                    {
                        submitPayment();
                    }
                    else if (!value.getMessage().isEmpty())
                    {
                        showGenericError();
                    }
                    else
                    {
                        showDeclinedError(0);
                    }

                }
                else
                {
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Checks the payment amount against the card, then submits the payment.
     */
    private void verifyCardAndCharge()
    {
        // Uses the amount of the loaded payment, so payment must already be held from
        // fetchPaymentIfMissing. Only a true result leads to submitPayment.
        final ExecutionBuilder<AuthResult<Boolean>, Void> builder = AgentHub.prepareWithTag(this, new FetchAmountTask(getActivity(), payment.getAmount(), authCookie, sessionCookie, inTouchCookie));
        builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<Boolean> value)
            {
                if (value.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    if (value.getResult() == true)
                    {
                        submitPayment();
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Submit the payment to the service
     */
    private void submitPayment()
    {
        // Submits the charge for the order using only the auth cookie. A missing result, or one
        // that is not SUCCESS, is shown as a declined-balance error.
        final ExecutionBuilder<AuthResult<PaymentResult>, Void> builder = AgentHub.prepareWithTag(this,
                new UserLoginTask(this.getActivity(), authCookie, order.getOrderGuid()));
        builder.onSuccess(new SimpleCallback<AuthResult<PaymentResult>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<PaymentResult> value)
            {
                if (value.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    if (value.getResult() != null && value.getResult().getResultCode() == PaymentResult.ResultCode.SUCCESS)
                    {
                        refreshOrder();
                    }
                    else
                    {
                        showDeclinedBalanceError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Reloads the order from the service.
     */
    private void refreshOrder()
    {
        // Fetches the order again after a successful charge and replaces the local one.
        final ExecutionBuilder<AuthResult<Order>, Void> builder = AgentHub.prepareWithTag(this, new FetchOrderTask(getContext(),
                order.getOrderGuid()));
        builder.onSuccess(new SimpleCallback<AuthResult<Order>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<Order> value)
            {
                if (value.getStatus() == AuthStatus.AUTH_OK)
                {
                    if (value.getResult() != null)
                    {
                        Order newOrder = value.getResult();

                        // Tags, gift flag and gift message are read from the old order before it
                        // is replaced and written onto the fetched one, so the local values win.
                        // With no old order the gift flag becomes false and the message empty.
                        // Tags are copied only when the old order had some.
                        List<Tag> tags = null;
                        if (order != null && order.getTags() != null)
                        {
                            tags = order.getTags();
                        }

                        Boolean isGift = false;
                        String giftMessage = "";
                        if (order != null)
                        {
                            isGift = order.isGift();
                            giftMessage = order.getGiftMessage();
                        }

                        order = newOrder;

                        if (tags != null)
                        {
                            order.setTags(tags);
                        }

                        // Need to apply this back after remote update
                        order.setGift(isGift);
                        order.setGiftMessage(giftMessage);

                        // Step 33 checks the order without updating the record, then calls
                        // handlePaymentResult.
                        onPaymentStepComplete(33, false);
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Checks the order after a step and then acts on the step's result.
     */
    public void onPaymentStepComplete(final int stepId, boolean updateItemRecord)
    {
        // Runs OrderCheckTask on the current order, then routes by step: 33 and 44 show the
        // payment outcome, 55 closes the activity after a delete, and any other id does nothing
        // further. A failed check shows the order-update error, which finishes the activity.
        final ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this,
                new OrderCheckTask(order, updateItemRecord));
        builder.onSuccess(new SimpleCallback<Boolean, Void>()
        {
            @Override
            public void onCompletion(String key, Boolean value)
            {
                if (value)
                {
                    if (stepId == 33 || stepId == 44)
                    {
                        handlePaymentResult();
                    }
                    else if (stepId == 55)
                    {
                        // Step 55 comes from deletePayment. The activity closes without setting a
                        // result here.
                        getActivity().finish();
                    }
                }
                else
                {
                    showOrderUpdateError();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Builds a new payment and posts it to the service.
     */
    private void resubmitPayment()
    {
        // Entry point for action 222: a fresh payment with a new guid is built and posted.
        payment = buildPayment();

        postPayment(payment);
    }

    /**
     * Posts the payment to the service.
     */
    private void postPayment(OrderPayment payment)
    {
        // A true first value hands the returned cookies to submitWithCookies. False is a generic
        // error.
        SimpleCallback<AuthResult<Pair<Boolean, List<HttpCookie>>>, Void> callback = new SimpleCallback<AuthResult<Pair<Boolean, List<HttpCookie>>>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<Pair<Boolean, List<HttpCookie>>> v)
            {
                if (v.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    if (v.getResult().first == true)
                    {
                        final List<HttpCookie> cookies = v.getResult().second;
                        submitWithCookies(cookies);
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        };

        // No request is made when the fragment has no context.
        final Context context = getContext();
        if (context != null)
        {
            final ExecutionBuilder<AuthResult<Pair<Boolean, List<HttpCookie>>>, Void> builder = AgentHub.prepareWithTag(this,
                    new SessionRefreshTask(context, payment,
                            HttpMethod.POST));
            builder.onSuccess(callback);
            builder.setCacheable(true);
            builder.build();
        }
    }

    /**
     * Sends the order, payment and customer guids with the cookies from postPayment. The customer
     * must be loaded, because its guid is read here.
     */
    private void submitWithCookies(final List<HttpCookie> cookies)
    {
        final ExecutionBuilder<AuthResult<Pair<ConfigResponse, List<HttpCookie>>>, Void> builder = AgentHub.prepareWithTag(this, new LoginTask2(this.getActivity(), order.getOrderGuid(), payment.getPaymentGuid(),
                customer.getCustomerGuid(), cookies));
        builder.onSuccess(new SimpleCallback<AuthResult<Pair<ConfigResponse, List<HttpCookie>>>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<Pair<ConfigResponse, List<HttpCookie>>> result)
            {
                if (result.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    // This local shadows the paymentAuthorization field, which stays unchanged on
                    // this path.
                    ConfigResponse paymentAuthorization = result.getResult().first;
                    List<HttpCookie> authCookies = result.getResult().second;

                    List<HttpCookie> newCookies;
                    if (authCookies == null)
                    {
                        newCookies = new ArrayList<>();
                    }
                    else
                    {
                        newCookies = authCookies;
                    }
                    // Returned cookies come first, then those from postPayment, the same merge
                    // order as in authorizePayment.
                    newCookies.addAll(cookies);

                    if (paymentAuthorization != null && paymentAuthorization.isSuccess())
                    {
                        authorizePayment(paymentAuthorization, newCookies);
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();

    }

    /**
     * Puts the updated payment to the service.
     */
    private void updatePayment(final OrderPayment payment, final List<HttpCookie> cookies)
    {
        // Used by action 333 with no cookies and by the amount-only branch of authorizePayment
        // with the merged cookies. A true result fetches the summary.
        SimpleCallback<AuthResult<Pair<Boolean, List<HttpCookie>>>, Void> callback = new SimpleCallback<AuthResult<Pair<Boolean, List<HttpCookie>>>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<Pair<Boolean, List<HttpCookie>>> v)
            {
                if (v.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    if (v.getResult().first == true)
                    {
                        // Get the latest updated payment details
                        fetchPaymentSummary();
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        };

        // Same task as postPayment, with PUT instead of POST.
        final ExecutionBuilder<AuthResult<Pair<Boolean, List<HttpCookie>>>, Void> builder = AgentHub.prepareWithTag(this, new SessionRefreshTask(getContext(), payment, HttpMethod.PUT, cookies));
        builder.onSuccess(callback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Gets the latest updated payment summary.
     */
    private void fetchPaymentSummary()
    {
        // Only a result carrying a selected product counts as success and leads to
        // reloadOrderAndPayment.
        final ExecutionBuilder<AuthResult<ProductSelection>, Void> builder = AgentHub.prepareWithTag(this, new ItemFetchTask(getActivity(),
                order.getOrderGuid(), payment.getPaymentGuid()));
        builder.onSuccess(new SimpleCallback<AuthResult<ProductSelection>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<ProductSelection> value)
            {
                if (value.getStatus().equals(AuthStatus.AUTH_OK))
                {
                    final ProductSelection item = value.getResult();

                    if (item != null && item.getSelectedProduct() != null)
                    {
                        reloadOrderAndPayment();
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Builds a new payment from the entered card details.
     */
    private OrderPayment buildPayment()
    {
        // Each call creates a new payment guid and a new card guid, stamped with the current time
        // and state NA.
        final OrderPayment newPayment = new OrderPayment();
        newPayment.setPaymentGuid(UUID.randomUUID().toString());
        newPayment.setTimestamp(System.currentTimeMillis());

        if (mode == CreditCardPaymentActivity.MODE__CONSULTANT_PAYMENT)
        {
            // Consultant payments carry the fee, so 50.00 plus a fee of 1.75 gives 51.75.
            newPayment.setAmount(amountToCharge + processingFee);
        }
        else
        {
            newPayment.setAmount(amountToCharge);
        }

        newPayment.setState(OrderPayment.PaymentState.NA);

        final CardDetails cardDetails = new CardDetails();
        cardDetails.setPaymentGuid(newPayment.getPaymentGuid());
        cardDetails.setCardGuid(UUID.randomUUID().toString());
        cardDetails.setCardholderName(cardNameField.getText().toString());
        cardDetails.setAddress(selectedAddress);

        // Spaces are removed before the last four are taken: 1234 5678 9012 3456 becomes
        // 1234567890123456, and the stored last four are 3456. The string must hold at least four
        // characters, or substring throws.
        cardNumber = cardNumberField.getText().toString().trim();
        cardNumber = cardNumber.replace(" ", "");
        cardDetails.setLastFour(cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
        cardDetails.setCardType(cardType);

        // expirationDate must be set, which validatePaymentInput ensures. Calendar month 0 is
        // stored as expMonth 1.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(expirationDate);
        cardDetails.setExpMonth(cal.get(Calendar.MONTH) + 1);
        cardDetails.setExpYear(cal.get(Calendar.YEAR));
        newPayment.setCardDetails(cardDetails);
        newPayment.setOrderGuid(order.getOrderGuid());

        return newPayment;
    }

    /**
     * Locks or unlocks the card fields. The amount view is included only in the modes where it is
     * editable.
     */
    private void setInputsEnabled(boolean enabled)
    {
        cardNameField.setEnabled(enabled);
        addressView.setEnabled(enabled);
        cardNumberField.setEnabled(enabled);
        cardTypeView.setEnabled(enabled);
        expirationDateView.setEnabled(enabled);

        if (mode == CreditCardPaymentActivity.MODE__AMOUNT_ONLY || mode == CreditCardPaymentActivity.MODE__PAYMENT_REVIEW)
        {
            chargeAmountView.setEnabled(enabled);
        }
    }

    private void confirmDelete()
    {
        // Only existing and review modes, the ones that load a payment, show the confirmation. The
        // other modes ignore the menu item.
        if (mode == CreditCardPaymentActivity.MODE__PAYMENT_EXISTING || mode == CreditCardPaymentActivity.MODE__PAYMENT_REVIEW)
        {
            final MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.addBodyText(getString(R.string.payment_warning_delete));
            dialog.setNegativeText(getString(R.string.cancel));
            dialog.setPositiveText(getString(R.string.delete));

            dialog.setResultListener(new MessageDialogFragment.ResultListener()
            {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult result)
                {
                    if (result == MessageDialogFragment.DialogResult.POSITIVE)
                    {
                        deletePayment(payment, true);
                    }
                    else if (result == MessageDialogFragment.DialogResult.NEGATIVE)
                    {
                        // Close the dialog if no is clicked
                        dialog.dismiss();
                    }
                }
            });

            dialog.show(getFragmentManager(), LOG_TAG);
        }
    }

    /**
     * Deletes the payment on the server; a null payment makes no request. With showResult true, a
     * confirmed deletion also removes the payment from the local order, when one is held, and ends
     * in step 55, which closes the activity. With showResult false the callback does nothing.
     */
    private void deletePayment(final OrderPayment payment, final boolean showResult)
    {
        if (payment != null)
        {
            heartLoadingView.start();
            checkoutProgressView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);

            final ExecutionBuilder<AuthResult<Boolean>, Void> builder = AgentHub.prepareWithTag(this,
                    new StatusCheckTask(this.getActivity(), payment));
            builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>()
            {
                @Override
                public void onCompletion(String id, AuthResult<Boolean> needPayment)
                {
                    if (showResult)
                    {
                        if (needPayment.getStatus() == AuthStatus.AUTH_OK)
                        {
                            if (needPayment.getResult() == true)
                            {
                                if (order != null)
                                {

                                    // Need to remove from local object.
                                    final Iterator<OrderPayment> iterator = order.getPayments().iterator();
                                    // Removes each local entry whose guid matches the current
                                    // payment field. The iterator is used so the list can change
                                    // while it is walked.
                                    while (iterator.hasNext())
                                    {
                                        OrderPayment orderPayment = iterator.next();

                                        if (orderPayment.getPaymentGuid().equals(CreditCardPaymentFragment.this.payment.getPaymentGuid()))
                                        {
                                            iterator.remove();
                                        }
                                    }

                                    onPaymentStepComplete(55, false);
                                }
                            }
                        }
                        else
                        {
                            hideLoading();
                        }
                    }
                }
            });

            builder.setCacheable(true);
            builder.build();
        }
    }

    /**
     * Fetches the order after an update and keeps the local tags and gift values as refreshOrder
     * does. It then recomputes the payment status and takes the payment from the new order.
     */
    private void reloadOrderAndPayment()
    {
        ExecutionBuilder<AuthResult<Order>, Void> builder = AgentHub.prepareWithTag(this, new FetchOrderTask(getContext(), order.getOrderGuid()));
        builder.onSuccess(new SimpleCallback<AuthResult<Order>, Void>()
        {
            @Override
            public void onCompletion(String key, AuthResult<Order> v)
            {
                if (v.getStatus() == AuthStatus.AUTH_OK)
                {
                    if (v.getResult() != null)
                    {
                        List<Tag> tags = null;
                        if (order != null && order.getTags() != null)
                        {
                            tags = order.getTags();
                        }

                        Boolean isGift = false;
                        String giftMessage = "";
                        if (order != null)
                        {
                            isGift = order.isGift();
                            giftMessage = order.getGiftMessage();
                        }

                        order = v.getResult();

                        if (tags != null)
                        {
                            order.setTags(tags);
                        }

                        // Need to apply this back after remote update
                        order.setGiftMessage(giftMessage);
                        order.setGift(isGift);

                        order.updatePaymentStatus();

                        // The payment is replaced by the order's copy with the same guid, so
                        // handlePaymentResult reads the fetched state after step 44.
                        payment = (OrderPayment) order.findAdjustment(payment.getPaymentGuid());

                        // updateItemRecord is true here, unlike the check after a direct charge.
                        onPaymentStepComplete(44, true);
                    }
                    else
                    {
                        showGenericError();
                    }
                }
                else
                {
                    hideLoading();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    private void applyAddress(Address2 address)
    {
        // Stores the address for validation and buildPayment. The shown text changes only for a
        // non-null address.
        selectedAddress = address;
        if (address != null)
        {
            addressView.setText(address.getFullAddress());
        }
    }

    private void showOrderUpdateError()
    {
        // Any answer to this dialog finishes the activity.
        showErrorDialogWithListener(null, getString(R.string.credit_card_payment_order_update_error_message), "orderUpdateErrorFrag", new MessageDialogFragment.ResultListener()
        {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result)
            {
                getActivity().finish();
            }
        });
    }

    private void showGenericError()
    {
        // Amount-only mode deletes its payment quietly before the dialog. With a null payment no
        // request is made.
        if (mode == CreditCardPaymentActivity.MODE__AMOUNT_ONLY)
        {
            // If there has been an API error of any kind, delete the payment.
            deletePayment(payment, false);
        }

        // Any answer returns RESULT_CANCELED and finishes, provided an activity is still attached.
        final MessageDialogFragment.ResultListener disabledListener = new MessageDialogFragment.ResultListener()
        {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result)
            {
                if (getActivity() != null)
                {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            }
        };
        showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_title), getString(R.string.credit_card_payment_error_message_generic), "genericCreditCardErrorFrag", disabledListener);

        heartLoadingView.stop();
        checkoutProgressView.setVisibility(View.GONE);
        chargeProgressView.setVisibility(View.INVISIBLE);

        // Inputs are unlocked so the form is editable again behind the dialog.
        setInputsEnabled(true);
    }

    private void showApprovedDialog()
    {
        final MessageDialogFragment.ResultListener cdsListener = new MessageDialogFragment.ResultListener()
        {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result)
            {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        };

        // Consultant mode gets its own approval text. Every answer returns RESULT_OK and finishes.
        String message = getString(R.string.credit_card_approved_dialog_message_customer);
        if (mode == CreditCardPaymentActivity.MODE__CONSULTANT_PAYMENT)
        {
            message = getString(R.string.credit_card_approved_dialog_message_consultant);
        }
        showErrorDialogWithListener(getString(R.string.credit_card_approved_dialog_title), message, "paymentSuccessfulFrag", cdsListener);

        chargeProgressView.setVisibility(View.INVISIBLE);
    }

    private void showDeclinedError(int code)
    {
        // Only code 204 has its own title and text. Code 0 and every other code share the general
        // decline message.
        if (code == 204)
        {
            // ProPay error code
            showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_propay_title), getString(R.string.credit_card_payment_error_message_propay), "genericCreditCardErrorFrag", null);
        }
        else
        {
            showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_title), getString(R.string.credit_card_payment_error_message_declined), "genericCreditCardErrorFrag", null);
        }

        // Restores the form, hides both progress views and shows the charge button so the charge
        // can be tried again.
        setInputsEnabled(true);
        heartLoadingView.stop();
        checkoutProgressView.setVisibility(View.GONE);
        chargeProgressView.setVisibility(View.INVISIBLE);
        chargeButton.setVisibility(View.VISIBLE);
    }

    private void showDeclinedBalanceError()
    {
        // Hides the loading views and brings back the charge button after submitPayment is
        // refused.
        heartLoadingView.stop();
        checkoutProgressView.setVisibility(View.GONE);
        showErrorDialogWithListener(getString(R.string.credit_card_payment_error_message_title), getString(R.string.credit_card_payment_error_message_declined_balance), "genericCreditCardErrorFrag", null);
        chargeProgressView.setVisibility(View.INVISIBLE);
        chargeButton.setVisibility(View.VISIBLE);
    }
}
