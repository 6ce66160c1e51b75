/*
 * Drives the collapsible payment area of the order-detail screen. It has a header with a
 * payment-status action and an alert icon, and a body with three groups whose containers list the
 * order's payments, discounts and fees. findViews wires the views and starts the body collapsed.
 * Each setOrder collapses an expanded body and chooses visibility and listeners from the order's
 * shipment type, order type and status. It then rebuilds the lists through refreshPayments, lets
 * setPaymentSectionVisibility decide which groups stay shown, and re-expands. Taps launch
 * value-entry, card-charge, card-submit or payment-detail screens for result through the fragment,
 * and the header menu changes the order's payment status before asking the fragment to refresh.
 */
package com.torderio.marykayandroid.orders.ui.orderdetails;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.customers.model.Customer;
import app.order.model.CheckPayment;
import app.order.model.Order;
import app.order.model.OrderDiscount;
import app.order.model.OrderPayment;
import app.order.model.Payment;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment.DialogResult;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment.ResultListener;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.orders.ui.CreditCardPaymentActivity;
import com.torderio.marykayandroid.orders.ui.OrderDetailFragment;
import com.torderio.marykayandroid.orders.ui.PaymentDetailsActivity;
import com.torderio.marykayandroid.orders.ui.PaymentSummaryDetailView;
import com.torderio.marykayandroid.orders.ui.ValueSetterActivity;

public class PaymentSection extends BaseOrderSection {

    //region PRIVATE VIEWS
    private ImageView addCheckButton;
    private ImageView addCashButton;
    private ImageView addCreditCardButton;
    private View paymentHeader;
    private TextView headerActionButton;
    private View headerActionContainer;
    private ImageView headerStatusIcon;
    /**
     * refreshPayments fills each container: this one with the order's discounts, the check
     * container with its fees and the credit-card container with its payments. Their child counts
     * later decide which groups stay visible.
     */
    private LinearLayout cashContainer;
    private LinearLayout checkContainer;
    private LinearLayout creditCardContainer;
    private LinearLayout cashSection;
    private LinearLayout checkSection;
    private LinearLayout creditCardSection;
    /**
     * The expandable body; this class treats an alpha of zero as collapsed.
     */
    private LinearLayout paymentSection;
    //endregion

    private OnClickListener cashClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cash and check taps open the same value-entry screen with different arguments, under
            // distinct request codes 10003 and 10004.
            final Intent intent = ValueSetterActivity.createIntent(getActivity(), false, 4, 0);
            fragment.startActivityForResult(intent, 10003);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };

    private OnClickListener checkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = ValueSetterActivity.createIntent(getActivity(), false, 5, 0);
            fragment.startActivityForResult(intent, 10004);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };

    private OnClickListener creditCardClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // An inactive consultant gets an explanatory dialog instead of the card screen. For an
            // active consultant, the charge is for the order's current balance due, and nothing
            // opens when the fragment has no customer data.
            if (!fragment.getSyncRepository().getConsultant().isActive()) {
                showProPayUnavailableDialog();
                return;
            }

            final Customer customer = fragment.getCustomerData();
            if (customer != null) {
                final Intent intent = CreditCardPaymentActivity.newChargeWithoutAuthIntent(
                        getActivity(), order.getOrderGuid(), customer.getCustomerGuid(), order.getBalanceDue());
                fragment.startActivityForResult(intent, 10006);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
    };

    private OnClickListener headerToggleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expands when the body's alpha is zero and collapses otherwise.
            fragment.animateSectionDefault(paymentHeader, paymentSection, (paymentSection.getAlpha() == 0));
        }
    };

    private OnClickListener actionMenuListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final Order.OrderType orderType = order.getOrderType();
            // The menu is not shown for completed payments on CDS, EZ_SHIP and guest-checkout
            // orders.
            if (order.getPaymentStatus() == Order.PaymentStatus.COMPLETED
                && (orderType == Order.OrderType.CDS || orderType == Order.OrderType.EZ_SHIP || orderType == Order.OrderType.GUEST_CHECKOUT)) {
                return;
            }

            final BottomSheet.Builder dialog = new BottomSheet.Builder(getActivity());
            // Completed and partial orders are offered the two other statuses. Any other status is
            // handled like not paid and is offered paid and partially paid. Every sheet ends with
            // a cancel entry whose id is 4.
            if (order.getPaymentStatus() == Order.PaymentStatus.COMPLETED) {
                dialog.sheet(2, getString(R.string.order_details_action_mark_order_partially_paid));
                dialog.sheet(3, getString(R.string.order_details_action_mark_order_not_paid));
            } else if (order.getPaymentStatus() == Order.PaymentStatus.PARTIAL) {
                dialog.sheet(1, getString(R.string.order_details_action_mark_order_paid));
                dialog.sheet(3, getString(R.string.order_details_action_mark_order_not_paid));
            } else {
                dialog.sheet(1, getString(R.string.order_details_action_mark_order_paid));
                dialog.sheet(2, getString(R.string.order_details_action_mark_order_partially_paid));
            }
            dialog.sheet(4, getString(R.string.order_details_action_cancel));

            dialog.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ids 1, 2 and 3 map to completed, partial and NA. Only the order object
                    // changes here, and refreshOrderState lets the fragment redraw from it.
                    // Cancel, or any other id, just dismisses.
                    switch (which) {
                        case 1:
                            order.setPaymentStatus(Order.PaymentStatus.COMPLETED);
                            fragment.refreshOrderState();
                            break;

                        case 2:
                            order.setPaymentStatus(Order.PaymentStatus.PARTIAL);
                            fragment.refreshOrderState();
                            break;

                        case 3:
                            order.setPaymentStatus(Order.PaymentStatus.NA);
                            fragment.refreshOrderState();
                            break;

                        default:
                            dialog.dismiss();
                            break;
                    }
                }
            });
            dialog.show();
        }
    };

    public PaymentSection(OrderDetailFragment fragment) {
        super(fragment);
    }

    /**
     * When enabled, all three groups, their add buttons and their lists are shown and tappable.
     * When disabled, tapping is turned off and the add buttons are hidden. A group with entries
     * stays visible, while an empty one appears only when showAnyway is true. For example, with
     * one discount and no payments or fees, false leaves only the cash group and true shows all
     * three. The child counts come from refreshPayments, so it must run first.
     */
    private void setPaymentSectionVisibility(boolean enable, boolean showAnyway) {
        String logMessage = "enablePaymentSection() enable:" + enable;
        if (enable) {
            cashSection.setVisibility(View.VISIBLE);
            cashSection.setOnClickListener(cashClickListener);

            checkSection.setVisibility(View.VISIBLE);
            checkSection.setOnClickListener(checkClickListener);

            creditCardSection.setVisibility(View.VISIBLE);
            creditCardSection.setOnClickListener(creditCardClickListener);

            addCreditCardButton.setVisibility(View.VISIBLE);
            addCashButton.setVisibility(View.VISIBLE);
            addCheckButton.setVisibility(View.VISIBLE);

            creditCardContainer.setVisibility(View.VISIBLE);

            cashContainer.setVisibility(View.VISIBLE);

            checkContainer.setVisibility(View.VISIBLE);
        } else {
            cashSection.setVisibility(View.VISIBLE);
            cashSection.setOnClickListener(null);

            checkSection.setVisibility(View.VISIBLE);
            checkSection.setOnClickListener(null);

            creditCardSection.setVisibility(View.VISIBLE);
            creditCardSection.setOnClickListener(null);

            addCreditCardButton.setVisibility(View.GONE);
            addCashButton.setVisibility(View.GONE);
            addCheckButton.setVisibility(View.GONE);

            if (creditCardContainer.getChildCount() > 0) {
                creditCardContainer.setVisibility(View.VISIBLE);
            } else {
                creditCardSection.setVisibility(showAnyway ? View.VISIBLE : View.GONE);
                creditCardContainer.setVisibility(showAnyway ? View.VISIBLE : View.GONE);
            }

            if (cashContainer.getChildCount() > 0) {

                cashContainer.setVisibility(View.VISIBLE);
            } else {
                cashSection.setVisibility(showAnyway ? View.VISIBLE : View.GONE);
                cashContainer.setVisibility(showAnyway ? View.VISIBLE : View.GONE);
            }

            if (checkContainer.getChildCount() > 0) {

                checkContainer.setVisibility(View.VISIBLE);
            } else {
                checkSection.setVisibility(showAnyway ? View.VISIBLE : View.GONE);
                checkContainer.setVisibility(showAnyway ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void refreshPayments() {
        String logMessage = "mOrder.getCreditCardPayments().size():" + order.getPayments().size();
        // Every list is cleared before it is rebuilt, so calling this on each setOrder does not
        // duplicate rows.
        creditCardContainer.removeAllViews();
        for (final OrderPayment payment : order.getPayments()) {
            OnClickListener clickListener;
            // Only an unprocessed payment on a pending inventory order opens the card-submit
            // screen (request 10007). Every other payment opens its details (request 30942), as do
            // the discounts and fees below.
            if (order.getOrderType() == Order.OrderType.INVENTORY
                    && payment.getPaymentState() == OrderPayment.PaymentState.NOT_PROCESSED
                    && order.getOrderStatus() == Order.OrderStatus.PENDING) {
                clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = CreditCardPaymentActivity.newPaymentSubmitIntent(getContext(), payment.getPaymentGuid(),
                                payment.getOrderGuid(), payment.getPaymentGuid());
                        fragment.startActivityForResult(intent, 10007);
                        fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                };
            } else {
                clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = PaymentDetailsActivity.createIntent(getContext(), payment.getOrderGuid(), payment.getPaymentGuid());
                        fragment.startActivityForResult(intent, 30942);
                        fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                };
            }

            final PaymentSummaryDetailView paymentView = new PaymentSummaryDetailView(getActivity(), payment);
            paymentView.setOnClickListener(clickListener);
            creditCardContainer.addView(paymentView);
        }

        // Discounts go into the cash container, and each row opens the same details screen.
        cashContainer.removeAllViews();
        for (final OrderDiscount discount : order.getDiscounts()) {
            final PaymentSummaryDetailView paymentView = new PaymentSummaryDetailView(getActivity(), discount);
            paymentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = PaymentDetailsActivity.createIntent(getContext(), discount.getOrderGuid(), discount.getPaymentGuid());
                    fragment.startActivityForResult(intent, 30942);
                    fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

            cashContainer.addView(paymentView);
        }

        checkContainer.removeAllViews();
        // Fees go into the check container in the same way.
        for (final CheckPayment check : order.getFees()) {
            final PaymentSummaryDetailView paymentView = new PaymentSummaryDetailView(getActivity(), check);
            paymentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = PaymentDetailsActivity.createIntent(getContext(), check.getOrderGuid(), check.getPaymentGuid());
                    fragment.startActivityForResult(intent, 30942);
                    fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

            checkContainer.addView(paymentView);
        }
    }

    /**
     * Shown from the credit-card tap when the consultant isn't active; its only button dismisses
     * it.
     */
    private void showProPayUnavailableDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.credit_card_payment_not_available_dialog_title));
        dialog.addBodyText(getString(R.string.credit_card_payment_not_available_dialog_message));
        dialog.setPositiveText(getString(R.string.got_it));
        dialog.setResultListener(new ResultListener() {
            @Override
            public void onDialogResult(DialogResult result) {
                dialog.dismiss();
            }
        });

        dialog.show(fragment.getActivity().getSupportFragmentManager(), "proPayDialog");
    }

    @Override
    public void setOrder(Order order) {
        super.setOrder(order);
        // isExpanded is captured before any branch can reset alpha, since the completed-shipment
        // branch forces alpha to zero.
        boolean isExpanded = paymentSection.getAlpha() != 0;

        // Collapse an expanded section while it is updated; it is expanded again at the end
        if (isExpanded) {
            fragment.animateSection(paymentHeader, paymentSection, false, false, false);
        }
        // Branches are tried in order: pending shipment, completed shipment, inventory, then
        // everything else. In that last branch only NEW orders are handled, and any other status
        // leaves the views as they were.
        if (order.isShipmentType() && order.getOrderStatus() == Order.OrderStatus.PENDING) {
            // Pending shipment orders hide the payment section and the action button
            paymentHeader.setVisibility(View.GONE);
            paymentSection.setVisibility(View.GONE);
            headerActionButton.setVisibility(View.GONE);
            // The alert icon shows whether any payment is still unprocessed.
            if (order.hasUnprocessedPayment()) {
                headerStatusIcon.setVisibility(View.VISIBLE);
            } else {
                headerStatusIcon.setVisibility(View.GONE);
            }
        } else if (order.isShipmentType() && (order.getOrderStatus() == Order.OrderStatus.COMPLETED)) {
            String logMessage = "mOrder.hasPayments():" + order.hasAdjustments();
            // With an unprocessed payment, the alert replaces the action button; otherwise the
            // button shows the completed text.
            if (order.hasUnprocessedPayment()) {
                headerStatusIcon.setVisibility(View.VISIBLE);
                headerActionButton.setVisibility(View.GONE);
            } else {
                headerStatusIcon.setVisibility(View.GONE);
                headerActionButton.setVisibility(View.VISIBLE);
                headerActionButton.setEnabled(true);
                ((TextView)headerActionButton).setText(getString(R.string.payment_status_completed));
            }
            if (order.hasAdjustments()) {
                // Allow adjustments
                paymentHeader.setVisibility(View.VISIBLE);

                // Force payment details visibility
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) paymentSection.getLayoutParams();
                // Height 0 and alpha 0 put the body in the collapsed state that this class's alpha
                // checks read. It stays VISIBLE so that it can still be expanded.
                layoutParams.height = 0;
                paymentSection.setLayoutParams(layoutParams);
                paymentSection.setAlpha(0);
                paymentSection.setVisibility(View.VISIBLE);

                // Body is collapsed by default (explicitly)
                UiUtils.updateExpandableHeader(paymentHeader, false);

                // Adjustments are listed read-only, and empty groups are hidden.
                refreshPayments();
                setPaymentSectionVisibility(false, false);
            } else {
                // Nothing to show
                paymentHeader.setVisibility(View.VISIBLE);
                paymentSection.setVisibility(View.GONE);
                // Without adjustments the header can't be toggled and its expander icon is hidden;
                // INVISIBLE keeps the icon's space.
                paymentHeader.findViewById(R.id.expander_icon).setVisibility(View.INVISIBLE);
                paymentHeader.setOnClickListener(null);
            }
        } else if (order.getOrderType() == Order.OrderType.INVENTORY) {
            paymentHeader.setVisibility(View.VISIBLE);
            paymentSection.setVisibility(View.VISIBLE);

            ((TextView)headerActionButton).setText(getString(order.getPaymentStatus().getResId()));

            // With zero units the action button is hidden with INVISIBLE and disabled; any other
            // count shows and enables it.
            if (order.getUnitCount() != 0) {
                headerActionButton.setVisibility(View.VISIBLE);
                headerActionButton.setEnabled(true);
            } else {
                headerActionButton.setVisibility(View.INVISIBLE);
                headerActionButton.setEnabled(false);
            }

            refreshPayments();

            // Pending inventory orders are editable with every group shown. Other statuses become
            // read-only but still show every group, even empty ones.
            if (order.getOrderStatus() == Order.OrderStatus.PENDING) {
                setPaymentSectionVisibility(true, true);

                // With an unprocessed card payment, the credit-card row is retitled and, instead
                // of starting a new charge, submits the first unprocessed payment found (request
                // 10007). If none is found, the tap does nothing. The action button stays hidden
                // meanwhile.
                if (order.hasUnprocessedPayment()) {
                    headerStatusIcon.setVisibility(View.VISIBLE);
                    headerActionButton.setEnabled(false);
                    headerActionButton.setVisibility(View.GONE);
                    ((TextView) creditCardSection.findViewById(R.id.order_details_credit_card_payment_section_title))
                            .setText(getString(R.string.order_details_payment_credit_card_process_card));
                    creditCardSection.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Payment payment = order.findUnprocessedPayment();
                            if (payment != null) {
                                final Intent intent = CreditCardPaymentActivity.newPaymentSubmitIntent(fragment.getContext(),
                                        payment.getPaymentGuid(), payment.getOrderGuid(), payment.getPaymentGuid());
                                fragment.startActivityForResult(intent, 10007);
                                fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        }
                    });
                } else {
                    // Otherwise the row's normal title and charge listener are restored, undoing
                    // any earlier unprocessed-payment state.
                    headerStatusIcon.setVisibility(View.GONE);
                    ((TextView) creditCardSection.findViewById(R.id.order_details_credit_card_payment_section_title))
                            .setText(getString(R.string.order_details_payment_credit_card));
                    creditCardSection.setOnClickListener(creditCardClickListener);
                }
            } else {
                setPaymentSectionVisibility(false, true);
                headerStatusIcon.setVisibility(View.GONE);
            }
        } else {
            if (order.getOrderStatus() == Order.OrderStatus.NEW) {
                // A NEW order with payments shows them read-only, with empty groups hidden and no
                // action button; with no payments, the whole area is hidden.
                if (order.getPayments().size() > 0) {
                    paymentHeader.setVisibility(View.VISIBLE);
                    paymentSection.setVisibility(View.VISIBLE);
                    headerActionButton.setVisibility(View.INVISIBLE);
                    headerActionButton.setEnabled(false);

                    refreshPayments();

                    setPaymentSectionVisibility(false, false);

                    if (order.hasUnprocessedPayment()) {
                        headerStatusIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    paymentSection.setVisibility(View.GONE);
                    paymentHeader.setVisibility(View.GONE);
                    headerStatusIcon.setVisibility(View.GONE);
                }
            }
        }
        if (isExpanded) {
            fragment.animateSection(paymentHeader, paymentSection, true, false, false);
        }
    }

    /**
     * Must run before setOrder, which relies on the views found here.
     */
    public void findViews(View view) {
        paymentHeader = view.findViewById(R.id.order_details_payment_header);
        paymentSection = view.findViewById(R.id.payment_section_container);
        // Start with the section collapsed
        fragment.animateSectionWithDelay(paymentHeader, paymentSection, false, false);
        ((TextView) paymentHeader.findViewById(R.id.header_text)).setText(getString(R.string.order_details_payment_header_title));
        // The alert icon's image is set once here; setOrder only toggles its visibility.
        headerStatusIcon = paymentHeader.findViewById(R.id.header_status_icon);
        headerStatusIcon.setImageResource(R.drawable.ic_orderunsubmittedalert);
        cashSection = view.findViewById(R.id.cash_section);
        checkSection = view.findViewById(R.id.check_section);
        creditCardSection = view.findViewById(R.id.credit_card_section);
        cashContainer = view.findViewById(R.id.order_detail_cash_payment_container);
        checkContainer = view.findViewById(R.id.order_detail_check_payment_container);
        creditCardContainer = view.findViewById(R.id.order_detail_credit_card_payment_container);

        headerActionContainer = paymentHeader.findViewById(R.id.header_action_button_container);
        // The menu listener sits on the container around the action button, and the container
        // stays visible even when setOrder hides the button itself.
        headerActionContainer.setOnClickListener(actionMenuListener);
        headerActionContainer.setVisibility(View.VISIBLE);
        headerActionButton = paymentHeader.findViewById(R.id.header_action_button);

        addCreditCardButton = view.findViewById(R.id.add_credit_card_payment_button);
        addCashButton = view.findViewById(R.id.add_cash_payment_button);
        addCheckButton = view.findViewById(R.id.add_check_payment_button);

        // Initial listeners; setOrder later replaces or clears them according to the order's
        // state.
        creditCardSection.setOnClickListener(creditCardClickListener);
        cashSection.setOnClickListener(cashClickListener);
        checkSection.setOnClickListener(checkClickListener);
        paymentHeader.setOnClickListener(headerToggleListener);
    }
}
