/*
 * Drives the bottom bar of an order details screen. For a NEW order it shows a fulfillment-choice
 * bar; otherwise it shows a summary bar with an amount due and a submit button, wired by order
 * type, status and the consultant profile. bindViews must run before bindOrder, because bindOrder
 * and the methods that restyle the bar write to the views it looks up. A checkout tap passes
 * connectivity, profile, gift and sample checks before beginCheckout starts an OrderCheckTask
 * through AgentHub. The payment path fetches a fresh order and ends in reloadOrder, which switches
 * the bar to its completed state.
 */
package com.torderio.marykayandroid.orders.ui.orderdetails;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.net.util.ConnectivityUtil;
import app.order.model.Order;
import app.order.model.PaymentResponse;
import app.order.model.PaymentResult;
import app.order.model.Promotion;
import app.account.task.FetchOrderTask;
import app.account.task.OrderCheckTask;
import app.account.task.UserLoginTask;
import app.auth.model2.UserProfile;
import app.db.tag.models.Tag;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.orders.ui.OrderDetailFragment;

import java.net.HttpCookie;
import java.util.List;

/**
 * The fragment, the order field and helpers such as getString, getContext and formatCurrency come
 * from BaseOrderSection. bindOrder sets the order through setOrder, and refreshOrder replaces it
 * with a fetched copy.
 */
public class OrderSummaryPresenter extends BaseOrderSection {
    private static final String TAG = "g";

    private View summaryBar;
    private View chooseFulfillmentBar;
    private TextView addressRequiredMessage;
    private TextView amountDueLabel;
    private TextView amountDueText;
    private TextView cdsFulfillmentButton;
    private TextView inventoryFulfillmentButton;
    private TextView submitButton;

    /**
     * Set when a checkout tap gets past the connectivity checks; while it is true, later checkout
     * taps do nothing. It is cleared by the gift, sample and unprocessed-payment dialogs, and by
     * bindOrder for a pending shipment order.
     */
    private boolean isProcessing = false;

    /**
     * Passed as-is to UserLoginTask in verifyPaymentStatus, together with the order's GUID.
     */
    private HttpCookie cookie;
    /**
     * Promotions supplied by bindOrder. A null or empty list makes hasGiftItemsToRemove return
     * false, so the gift dialog's loop only runs over a non-empty list.
     */
    private List<Promotion> items;

    /**
     * Continues to verifyPaymentStatus only when four things hold: the result is AUTH_OK, it
     * carries a response, the outcome is SUCCESS and the response is approved. A null, failed or
     * unapproved result restores the checkout button. Returns at once when getActivity() is null,
     * so no view is touched.
     */
    private SimpleCallback<AuthResult<PaymentResponse>, Void> paymentStatusCallback = new SimpleCallback<AuthResult<PaymentResponse>, Void>() {
        @Override
        public void onCompletion(String taskTag, AuthResult<PaymentResponse> result) {
            if (getActivity() == null) return;
            if (result == null || result.getStatus() != AuthStatus.AUTH_OK || result.getResult() == null || result.getResult().getOutcome() != PaymentResponse.Outcome.SUCCESS) {
                showCheckoutButton();
            } else {
                if (result.getResult().isApproved()) {
                    verifyPaymentStatus();
                } else {
                    showCheckoutButton();
                }
            }
        }
    };

    /**
     * Used for pending inventory orders. An order with an unprocessed payment gets a warning
     * instead of the address check and completion dialog.
     */
    private View.OnClickListener completeOrderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (order != null) {
                if (order.hasUnprocessedPayment()) {
                    showUnprocessedPaymentDialog();
                } else {
                    completeOrderIfAddressValid();
                }
            }
        }
    };

    /**
     * The checks run in a fixed order: services-off status, device connectivity, the isProcessing
     * guard, gift items, then excess samples. beginCheckout runs only when every earlier check
     * passes.
     */
    private View.OnClickListener checkoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // status 2: services are switched off
            if (BaseActivity.getConnectionStatus() == 2) {
                fragment.showErrorDialogWithListener(null, getString(R.string.offline_dialog_message_services_off), "offlineMessageDialogFrag", null);
            } else if (ConnectivityUtil.isOnline(fragment.getActivity().getApplicationContext())) {
                // beginCheckout does not clear the flag, so after a check has started, further
                // taps are ignored until a dialog or a rebind resets it.
                if (!isProcessing) {
                    isProcessing = true;
                    if (hasGiftItemsToRemove()) {
                        showGiftWithPurchaseErrorDialog();
                    } else if (hasExcessSamples()) {
                        showTooManySamplesDialog();
                    } else {
                        beginCheckout();
                    }
                }
            } else {
                fragment.showErrorDialogWithListener(null, getString(R.string.offline_dialog_message),
                        "offlineMessageDialogFrag", null);
            }
        }
    };

    /**
     * Attached by showCheckoutButton when the profile is neither blocked nor both trial and
     * active. Its dialog offers converting the order to inventory.
     */
    private View.OnClickListener invalidProPayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showInvalidProPayDialog();
        }
    };

    public OrderSummaryPresenter(OrderDetailFragment fragment) {
        super(fragment);
    }

    /**
     * Runs UserLoginTask with the stored cookie and the order's GUID. A result with AUTH_OK, a
     * body and the SUCCESS result code leads to refreshOrder; anything else restores the checkout
     * button.
     */
    private void verifyPaymentStatus() {
        SimpleCallback<AuthResult<PaymentResult>, Void> paymentTaskCallback = new SimpleCallback<AuthResult<PaymentResult>, Void>() {
            @Override
            public void onCompletion(String taskTag, AuthResult<PaymentResult> result) {
                if (getActivity() == null) return;
                if (result.getStatus() == AuthStatus.AUTH_OK && result.getResult() != null && result.getResult().getResultCode() == PaymentResult.ResultCode.SUCCESS) {
                    refreshOrder();
                } else {
                    showCheckoutButton();
                }
            }
        };

        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new UserLoginTask(getActivity(), cookie, order.getOrderGuid()));
        builder.onSuccess(paymentTaskCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Returns true at the first promotion that matches the order while the order misses that
     * promotion's threshold. The gift dialog uses the same test to choose which products to
     * remove.
     */
    private boolean hasGiftItemsToRemove() {
        if (items == null || items.size() == 0) return false;

        for (Promotion promotion : items) {
            if (order.matchesPromotion(promotion) && !order.meetsThreshold(promotion))
                return true;
        }
        return false;
    }

    /**
     * Any package count above zero counts as excess; for example, a count of 1 already blocks
     * checkout with the too-many-samples dialog.
     */
    private boolean hasExcessSamples() {
        return order.getPackageCount() > 0;
    }

    /**
     * On the positive button the steps run in order: mark payment COMPLETED, reload inventory
     * items for inventory orders, mark all items delivered, log analytics, then call
     * updateOrderAndReload. Because of that order, updateOrderAndReload sees the new status and
     * delivered flag. Cancel only dismisses.
     */
    private void showCompleteInventoryOrderDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.order_details_complete_inventory_order_dialog_title));
        dialog.addBodyText(getString(R.string.order_details_complete_inventory_order_dialog_message));
        dialog.setPositiveText(getString(R.string.order_details_complete_inventory_order_dialog_complete_button));
        dialog.setNegativeText(getString(R.string.cancel));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialogResult.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    fragment.getAppSettings().trackAction("OrderCompleted");

                    order.setPaymentStatus(Order.PaymentStatus.COMPLETED);
                    if (order.getOrderType() == Order.OrderType.INVENTORY) {
                        fragment.reloadInventoryItems();
                    }
                    order.setAllItemsDelivered(true);

                    // date_of_purchase is logged only when the fragment reports a retinol product;
                    // the purchase, from_my_inventory_complete and reorder events are logged for
                    // every completion.
                    if (fragment.hasRetinolProduct()) {
                        fragment.logAnalyticsEvent("date_of_purchase");
                    }
                    fragment.logAnalyticsEvent("purchase");
                    fragment.logAnalyticsEvent("from_my_inventory_complete");
                    fragment.trackReorderAnalytics();

                    fragment.updateOrderAndReload();
                }
                dialog.dismiss();
            }
        });
        dialog.show(fragment.getActivity().getSupportFragmentManager(), "promotionIneligibleDialogFrag");
    }

    /**
     * Fetches the order by GUID, replaces the held order with the result and then calls
     * reloadOrder. Any failed or empty fetch restores the checkout button instead.
     */
    private void refreshOrder() {
        SimpleCallback<AuthResult<Order>, Void> retrieveOrderTaskCallback = new SimpleCallback<AuthResult<Order>, Void>() {
            @Override
            public void onCompletion(String taskTag, AuthResult<Order> result) {
                if (result.getStatus() == AuthStatus.AUTH_OK && result.getResult() != null) {
                    // These defaults apply when no order is held. Tags stay null, so the fetched
                    // tags are kept, while gift becomes false and the gift message empty.
                    List<Tag> tags = null;
                    Boolean isGift = false;
                    String giftMessage = "";
                    if (order != null) {
                        if (order.getTags() != null) {
                            tags = order.getTags();
                        }
                        isGift = order.isGift();
                        giftMessage = order.getGiftMessage();
                    }

                    // keep the locally held tags and gift details on the fetched order
                    order = result.getResult();
                    // Null tags are never written, so the fetched tags survive when the old order
                    // had none. The gift flag and message are always overwritten.
                    if (tags != null) {
                        order.setTags(tags);
                    }
                    order.setGift(isGift);
                    order.setGiftMessage(giftMessage);
                    // false is the pop-up flag that reloadOrder forwards to OrderCheckTask.
                    reloadOrder(33, false);

                } else {
                    showCheckoutButton();
                }
            }
        };

        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new FetchOrderTask(getContext(), order.getOrderGuid()));
        builder.onSuccess(retrieveOrderTaskCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Locks the bar in its completed look: disabled button with completed text, a fixed background
     * color, and the order's computed subtotal rather than a balance due. It is the end state of
     * every reloadOrder call.
     */
    private void showCompletedState() {
        addressRequiredMessage.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
        submitButton.setText(getString(R.string.order_details_complete_order_button_completed));
        summaryBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mk_gray03));
        amountDueLabel.setText(getString(R.string.order_details_cds_sub_total_label));
        amountDueText.setText(formatCurrency(order.calculateTotals().getSubtotal()));
    }

    /**
     * Three profile cases. The button stays enabled in every case, so a tap always either proceeds
     * or shows a dialog that explains why it can't. Only a trial and active profile that is not
     * blocked from ordering gets the real checkout listener.
     */
    private void showCheckoutButton() {
        submitButton.setText(getString(R.string.order_details_start_checkout_button));
        submitButton.setVisibility(View.VISIBLE);
        // The profile is read again on each call, so every bind reflects the consultant's current
        // status.
        UserProfile profile = fragment.getSyncRepository().getConsultant();

        if (profile.isBlockedFromOrdering()) {
            submitButton.setEnabled(true);
            // Both unavailable cases use the same fixed background and text colors, while the
            // button stays tappable.
            submitButton.setBackgroundColor(0xffc7c7c7);
            submitButton.setTextColor(0xffffffff);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check again and validate before proceeding.
                    UserProfile profile = fragment.getSyncRepository().getConsultant();
                    if (profile.isBlockedFromOrdering()) {
                        showBlockedFromOrderingDialog();
                        return;
                    }
                    // A profile that is no longer blocked and is trial and active gets no action
                    // from this listener. It reaches checkout only after the button is rewired,
                    // for example by the next bindOrder.
                    if (profile.isTrial() && profile.isActive()) {
                        return;
                    }
                    // Any other unblocked profile sees the CDS ineligibility dialog.
                    showIneligibleForCdsDialog();
                }
            });
        } else if (profile.isTrial() && profile.isActive()) {
            submitButton.setEnabled(true);
            submitButton.setOnClickListener(checkoutListener);
        } else {
            submitButton.setEnabled(true);
            submitButton.setBackgroundColor(0xffc7c7c7);
            submitButton.setTextColor(0xffffffff);
            submitButton.setOnClickListener(invalidProPayListener);
        }
    }

    /**
     * Shown with the same fragment tag as the CDS ineligibility dialog.
     */
    private void showBlockedFromOrderingDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.block_from_ordering_title));
        dialog.addBodyText(getString(R.string.block_from_ordering_body));
        dialog.setPositiveText(getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                dialog.dismiss();
            }
        });
        dialog.show(fragment.getActivity().getSupportFragmentManager(), "ineligibleForCdsDialogFrag");
    }

    /**
     * If the fragment's address validation fails, the completion dialog never appears and the
     * order is unchanged.
     */
    private void completeOrderIfAddressValid() {
        if (!fragment.validateAddress()) {
            return;
        }

        showCompleteInventoryOrderDialog();
    }

    private void showIneligibleForCdsDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.new_order_ineligible_for_cds_dialog_title));
        dialog.addBodyText(getString(R.string.new_order_ineligible_for_cds_dialog_body));
        dialog.setPositiveText(getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                dialog.dismiss();
            }
        });
        dialog.show(fragment.getActivity().getSupportFragmentManager(), "ineligibleForCdsDialogFrag");
    }

    /**
     * The positive button hands the order to the fragment's changeToInventory; the other button
     * only closes the dialog.
     */
    private void showInvalidProPayDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.order_details_invalid_propay_dialog_title));
        dialog.addBodyText(getString(R.string.order_details_invalid_propay_dialog_message));
        dialog.setPositiveText(getString(R.string.order_details_invalid_propay_dialog_convert_to_inventory_button));
        dialog.setNegativeText(getString(R.string.done_button));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialogResult.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    fragment.changeToInventory();
                }
                dialog.dismiss();
            }
        });
        dialog.show(fragment.getActivity().getSupportFragmentManager(), "invalidProPayDialogFrag");
    }

    private void showGiftWithPurchaseErrorDialog() {
        // Cleared before the dialog opens, so checkout can be tapped again whichever button is
        // chosen.
        isProcessing = false;
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.order_details_gift_with_purchase_error_message_title));
        dialog.addBodyText(getString(R.string.order_details_gift_with_purchase_error_message));
        dialog.setPositiveText(getString(R.string.order_details_gift_with_purchase_error_remove));
        dialog.setNegativeText(getString(R.string.cancel));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialogResult.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    // Removes the product of each promotion that fails the hasGiftItemsToRemove
                    // test, skipping promotions without a product. The order is saved once after
                    // the loop.
                    for (Promotion promotion : items) {
                        if (order.matchesPromotion(promotion) && !order.meetsThreshold(promotion) && promotion.getProduct() != null) {
                            order.removeItem(promotion.getProduct().getProductId(), promotion.getProduct().getPartNumber());
                        }
                    }
                    fragment.saveOrder();
                }
                dialog.dismiss();
            }
        });
        dialog.show(fragment.getActivity().getSupportFragmentManager(), "promotionIneligibleDialogFrag");
    }

    private void showTooManySamplesDialog() {
        fragment.showErrorDialogWithListener(getString(R.string.order_details_too_many_samples_dialog_title),
                getString(R.string.order_details_too_many_samples_message), "tooManySamplesDialogFrag", null);
        // Reset after the dialog is requested, so a later tap can retry checkout.
        isProcessing = false;
    }

    private void showUnprocessedPaymentDialog() {
        fragment.showErrorDialogWithListener(getString(R.string.order_details_unprocessed_payment_dialog_title),
                getString(R.string.order_details_unprocessed_payment_dialog_message), "unprocessedPaymentDialogFrag", null);
        // Also reached from the fulfillment buttons, where isProcessing is usually already false.
        isProcessing = false;
    }

    /**
     * Logs begin_checkout_cds, then branches on the shipping address. A region code of DR stops
     * with an explanatory dialog. Any other code starts OrderCheckTask; a true result puts the
     * fragment in loading state and calls syncOrdersFrom(100), and a false result changes nothing.
     */
    private void beginCheckout() {
        AnalyticsEvents.logEvent("begin_checkout_cds");
        if (order.getAddress().getRegionCode().equals("DR")) {
            final MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.setTitle(getString(R.string.order_details_invalid_propay_dialog_title));
            dialog.addBodyText(getString(R.string.order_details_consultant_address_region_dialog_message));
            dialog.setPositiveText(getString(R.string.got_it));
            dialog.show(fragment.getActivity().getSupportFragmentManager(), "consultantAddressDRDialogFrag");

        } else {
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new OrderCheckTask(order));
            builder.onSuccess(new SimpleCallback<Boolean, Void>() {
                @Override
                public void onCompletion(String taskTag, Boolean result) {
                    if (result) {
                        fragment.setLoading(true);
                        fragment.syncOrdersFrom(100);
                    }
                }
            });
            builder.setCacheable(true);
            builder.build();
        }
    }

    /**
     * Stores the order and promotions, then picks one of four layouts by type and status:
     * inventory completed, inventory pending, shipment completed or shipment pending. When none of
     * them matches, for example for a NEW order, only the bar visibility changes and the summary
     * views keep their previous content.
     */
    public void bindOrder(Order newOrder, List<Promotion> items) {
        super.setOrder(newOrder);
        this.items = items;
        // A NEW order shows the fulfillment-choice bar instead of the summary bar; every other
        // status shows the summary bar.
        if (order.getOrderStatus() == Order.OrderStatus.NEW) {
            summaryBar.setVisibility(View.GONE);
            chooseFulfillmentBar.setVisibility(View.VISIBLE);
        } else {
            chooseFulfillmentBar.setVisibility(View.GONE);
            summaryBar.setVisibility(View.VISIBLE);
        }
        // A completed inventory order shows a disabled button and the paid-in-full text instead of
        // an amount.
        if (order.getOrderType() == Order.OrderType.INVENTORY && order.getOrderStatus() == Order.OrderStatus.COMPLETED) {
            addressRequiredMessage.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
            submitButton.setText(getString(R.string.order_details_complete_order_button_completed));
            summaryBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mk_gray03));
            amountDueLabel.setText(getString(R.string.order_details_inventory_amount_due_label));
            amountDueText.setText(getString(R.string.order_details_inventory_amount_due_paid_in_full));
        } else if (order.getOrderType() == Order.OrderType.INVENTORY && order.getOrderStatus() == Order.OrderStatus.PENDING) {
            addressRequiredMessage.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setEnabled(true);
            submitButton.setText(getString(R.string.order_details_complete_order_button));
            submitButton.setOnClickListener(completeOrderListener);
            summaryBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mk_pink01));
            amountDueLabel.setText(getString(R.string.order_details_inventory_amount_due_label));
            amountDueText.setText(formatCurrency(order.getBalanceDue()));
        } else if (order.isShipmentType() && order.getOrderStatus() == Order.OrderStatus.COMPLETED) {
            showCompletedState();
        } else if (order.isShipmentType() && order.getOrderStatus() == Order.OrderStatus.PENDING) {
            // Rebinding a pending shipment order clears the guard, so a fresh checkout tap goes
            // through after the order is refreshed or saved.
            isProcessing = false;
            // Without an address the submit button is hidden and the address message shown, so no
            // checkout listener can run for such an order.
            if (order.getAddress() == null) {
                submitButton.setVisibility(View.GONE);
                addressRequiredMessage.setVisibility(View.VISIBLE);
            } else {
                addressRequiredMessage.setVisibility(View.GONE);
                showCheckoutButton();
            }
            summaryBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mk_pink01));
            amountDueLabel.setText(getString(R.string.order_details_cds_sub_total_label));
            // Pending and completed shipment orders both show the computed subtotal, not a balance
            // due.
            amountDueText.setText(formatCurrency(order.calculateTotals().getSubtotal()));
        }
    }

    /**
     * Looks up the bar's views by id and wires the two fulfillment buttons. Each choice sets the
     * order type and PENDING status, saves the order, and warns if a payment is unprocessed.
     */
    public void bindViews(View view) {
        summaryBar = view.findViewById(R.id.order_details_summary_bar);
        amountDueText = (TextView) view.findViewById(R.id.order_details_amount_due);
        submitButton = (TextView) view.findViewById(R.id.order_details_submit_button);
        amountDueLabel = (TextView) view.findViewById(R.id.order_details_amount_due_label);
        addressRequiredMessage = (TextView) view.findViewById(R.id.order_details_address_required_message);
        chooseFulfillmentBar = view.findViewById(R.id.order_details_choose_fulfillment_bar);
        inventoryFulfillmentButton = (TextView) view.findViewById(R.id.order_details_inventory_fulfillment_button);
        cdsFulfillmentButton = (TextView) view.findViewById(R.id.order_details_cds_fulfillment_button);

        // Inventory can be chosen with no profile check; a null order is ignored.
        inventoryFulfillmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order != null) {
                    order.setOrderType(Order.OrderType.INVENTORY);
                    order.setOrderStatus(Order.OrderStatus.PENDING);
                    fragment.saveOrder();
                    if (order.hasUnprocessedPayment()) {
                        showUnprocessedPaymentDialog();
                    }
                }
            }
        });

        cdsFulfillmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfile profile = fragment.getSyncRepository().getConsultant();

                // Choosing CDS is allowed only for a trial and active profile that is not blocked
                // from ordering. Every other profile gets a dialog, and the order is left
                // unchanged.
                if (profile.isBlockedFromOrdering()) {
                    showBlockedFromOrderingDialog();
                } else if (profile.isTrial() && profile.isActive()) {
                    // Even for an eligible profile, a null order is left alone and nothing is
                    // saved.
                    if (order != null) {
                        order.setOrderType(Order.OrderType.CDS);
                        order.setOrderStatus(Order.OrderStatus.PENDING);
                        fragment.saveOrder();
                        if (order.hasUnprocessedPayment()) {
                            showUnprocessedPaymentDialog();
                        }
                    }
                } else {
                    showIneligibleForCdsDialog();
                }
            }
        });
    }

    /**
     * Runs OrderCheckTask with the given pop-up flag. On success it shows the completed state
     * whatever Boolean the task returns.
     */
    public void reloadOrder(int state, boolean isPopUp) {
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new OrderCheckTask(order, isPopUp));
        builder.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onCompletion(String taskTag, Boolean result) {
                showCompletedState();
            }
        });
        builder.setCacheable(true);
        builder.build();
    }
}
