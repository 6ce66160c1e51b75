/*
 * Fills the totals block of an order details screen from an Order and lets the user open value
 * editors for the discount, shipping and tax rows. After initViews has looked up every view, each
 * setOrder call animates the block out if it was showing, picks one bind routine from the order's
 * shipment type, status and order type, and animates it back in. The completed and inventory binds
 * read all their figures from order.calculateTotals(). The new-order bind takes only the subtotal
 * from there, works out its own discount from the order's rate or amount, and writes the estimated
 * total back onto the order. Clicks on editable rows start ValueSetterActivity through the
 * fragment for a result, so edited values come back to the fragment under each listener's request
 * code, not to this class.
 */
package com.torderio.marykayandroid.orders.ui.orderdetails;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.order.model.Order;
import app.order.model.OrderTotals;
import app.util.misc.TextViewUtils;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.orders.ui.OrderDetailFragment;
import com.torderio.marykayandroid.orders.ui.OrderDiscount;
import com.torderio.marykayandroid.orders.ui.ValueSetterActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class OrderTotalsSection extends BaseOrderSection {

    private TextView orderDiscount;
    private TextView orderDiscountTitle;
    private View adjustmentRow;
    private TextView orderAdjustmentTitle;
    private TextView shippingHandling;
    private TextView subTotal;
    private View taxesRow;
    private TextView taxesTitle;
    private TextView estimatedTaxes;
    private TextView totalTitle;
    private TextView customerTotal;
    /**
     * Written only by bindCompletedState, which always shows a zero amount.
     */
    private TextView consultantCost;
    private View orderDetailsHeader;
    /**
     * Its alpha doubles as the shown/hidden flag: setOrder and the header click both treat an
     * alpha of exactly 0 as collapsed.
     */
    private LinearLayout totalSectionContainer;
    /**
     * Shown only while the discount figure is above zero; INVISIBLE rather than GONE keeps the
     * row's space in the layout.
     */
    private ImageView discountChangeIndicator;
    private ImageView estimatedTaxesChangeIndicator;
    private ImageView taxInfoIcon;


    public OrderTotalsSection(OrderDetailFragment fragment) {
        super(fragment);
    }

    /**
     * Switches the discount, shipping and tax rows between editable and read-only looks and sets
     * or clears their click handlers. The title and value of each row share one listener, so a tap
     * on either opens the same editor. Clearing with null matters because the same views are
     * rebound on every setOrder, and a row made editable for one order would otherwise stay
     * clickable for the next. Only the inventory and new-order binds call this; bindCompletedState
     * does not, so there the rows keep the state the previous bind left.
     */
    private void setEditable(boolean isEditable) {
        if (isEditable) {
            TextViewUtils.setTextAppearanceCompat(orderDiscountTitle, getContext(), R.style.OrderDetailsTotalSummaryTitleText_Editable);
            TextViewUtils.setTextAppearanceCompat(orderAdjustmentTitle, getContext(), R.style.OrderDetailsTotalSummaryTitleText_Editable);
            TextViewUtils.setTextAppearanceCompat(taxesTitle, getContext(), R.style.OrderDetailsTotalSummaryTitleText_Editable);

            TextViewUtils.setTextAppearanceCompat(orderDiscount, getContext(), R.style.OrderDetailsTotalSummaryPriceText_Editable);
            TextViewUtils.setTextAppearanceCompat(shippingHandling, getContext(), R.style.OrderDetailsTotalSummaryPriceText_Editable);
            TextViewUtils.setTextAppearanceCompat(estimatedTaxes, getContext(), R.style.OrderDetailsTotalSummaryPriceText_Editable);

            orderDiscount.setOnClickListener(discountClickListener);
            orderDiscountTitle.setOnClickListener(discountClickListener);
            shippingHandling.setOnClickListener(shippingClickListener);
            orderAdjustmentTitle.setOnClickListener(shippingClickListener);
            estimatedTaxes.setOnClickListener(taxesClickListener);
            taxesTitle.setOnClickListener(taxesClickListener);
        }
        else {
            TextViewUtils.setTextAppearanceCompat(orderDiscountTitle, getContext(), R.style.OrderDetailsTotalSummaryTitleText);
            TextViewUtils.setTextAppearanceCompat(orderAdjustmentTitle, getContext(), R.style.OrderDetailsTotalSummaryTitleText);
            TextViewUtils.setTextAppearanceCompat(taxesTitle, getContext(), R.style.OrderDetailsTotalSummaryTitleText);

            TextViewUtils.setTextAppearanceCompat(orderDiscount, getContext(), R.style.OrderDetailsTotalSummaryPriceText);
            TextViewUtils.setTextAppearanceCompat(shippingHandling, getContext(), R.style.OrderDetailsTotalSummaryPriceText);
            TextViewUtils.setTextAppearanceCompat(estimatedTaxes, getContext(), R.style.OrderDetailsTotalSummaryPriceText);

            orderDiscount.setOnClickListener(null);
            orderDiscountTitle.setOnClickListener(null);
            shippingHandling.setOnClickListener(null);
            orderAdjustmentTitle.setOnClickListener(null);
            estimatedTaxes.setOnClickListener(null);
            taxesTitle.setOnClickListener(null);
        }
    }

    /**
     * Packs the order's custom discount for the editor, and a positive fixed amount wins over a
     * rate. Amount 5.00 with rate 10 gives MODE_AMOUNT 5.00, and amount 0 with rate 10 gives
     * MODE_PERCENT 10. If neither is above zero, the result is MODE_PERCENT with 0.
     */
    private OrderDiscount buildDiscountInfo() {
        int discountType = OrderDiscount.MODE_PERCENT;
        double value = 0.0;
        if (order.getCustomDiscountAmount() > 0) {
            discountType = OrderDiscount.MODE_AMOUNT;
            value = order.getCustomDiscountAmount();
        }
        else if (order.getCustomDiscountRate() > 0) {
            value = order.getCustomDiscountRate();
        }
        return new OrderDiscount(discountType, value);
    }

    /**
     * Opens the discount editor with the getCredit figure from calculateTotals(), the same number
     * the subtotal row shows, plus the current custom discount. Totals are recomputed at click
     * time, so the editor sees the order as it is then, not as it was at the last bind.
     */
    private View.OnClickListener discountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isShippingZero = false;

            // screen type 3: order discount
            Intent activityIntent = ValueSetterActivity.createIntentWithDiscount(getActivity(),
                                                                                 isShippingZero,
                                                                                 3,
                                                                                 order.calculateTotals().getCredit(),
                                                                                 buildDiscountInfo());

            // The fragment, not the activity, starts the editor, so the result reaches the
            // fragment's onActivityResult with this request code; each editor listener uses its
            // own code so results can be told apart.
            fragment.startActivityForResult(activityIntent, 10001);
            // Called right after the start call so the fades replace the default transition for
            // the activity just launched.
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };

    /**
     * Opens the shipping editor with a starting value of 0.0, whatever shipping figure the order
     * currently holds.
     */
    private View.OnClickListener shippingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isShippingZero = false;
            // screen type 6: shipping adjustment
            Intent activityIntent = ValueSetterActivity.createIntent(getActivity(),
                                                                     isShippingZero,
                                                                     6,
                                                                     0.0);

            fragment.startActivityForResult(activityIntent, 10002);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };

    private View.OnClickListener taxesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            double customTaxRate = order.getCustomTaxRate();
            double value = -1;
            // Any rate above -1 counts as set, so -1 acts as the unset marker and is passed on as
            // is when no custom rate exists.
            if (customTaxRate > -1) {
                value = order.getCustomTaxRate();
            }
            // Going through String.valueOf rounds the double's shortest decimal text rather than
            // its binary value. So 8.255 becomes 8.26 with HALF_UP, and the unset -1 becomes
            // -1.00.
            BigDecimal customTaxRateBigDecimal = new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP);
            // screen type 1: custom tax rate
            Intent activityIntent = ValueSetterActivity.createIntent(getActivity(),
                                                                     false,
                                                                     1,
                                                                     customTaxRateBigDecimal.doubleValue());

            fragment.startActivityForResult(activityIntent, 10005);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };

    /**
     * Read-only view for a completed shipment order. It runs the show animation itself, then
     * forces the header gone and the container visible, so no collapse header appears; setOrder
     * may animate again afterwards if the block was showing. Rows take getCredit for the subtotal,
     * getTax for the discount, getGrandTotal for shipping, getShipping for taxes and getSubtotal
     * for the customer total.
     */
    private void bindCompletedState() {
        fragment.animateSection(orderDetailsHeader, totalSectionContainer, true, false, false);
        orderDetailsHeader.setVisibility(View.GONE);
        totalSectionContainer.setVisibility(View.VISIBLE);

        OrderTotals orderTotals = order.calculateTotals();

        subTotal.setText(formatCurrency(orderTotals.getCredit()));
        // A value above -1 means a discount percent is known. It is printed with the app's locale,
        // so 12.5 shows as 12.5 or 12,5 depending on that locale.
        if (orderTotals.getMinimumAmount() > -1) {
            orderDiscountTitle.setText(getFormattedString(R.string.order_details_total_order_discount_percent,
                    NumberFormat.getInstance(TordeRioApplication.getLocale()).format(orderTotals.getMinimumAmount())));
        }
        else {
            orderDiscountTitle.setText(getString(R.string.order_details_total_order_discount));
        }
        if (orderTotals.isShipped()) {
            orderDiscount.setText(getString(R.string.order_details_total_no_value));
        }
        else {
            orderDiscount.setText(getFormattedString(R.string.order_details_total_parenthesis, formatCurrency(orderTotals.getTax())));
        }
        // Only this bind sets the drawable; the other binds keep whatever image the view already
        // holds.
        discountChangeIndicator.setImageResource(R.drawable.ic_orderpriceindicator_gray);
        discountChangeIndicator.setVisibility(orderTotals.getTax() > 0 ? View.VISIBLE : View.INVISIBLE);

        adjustmentRow.setVisibility(View.VISIBLE);

        // Exact double comparison: only a grand total of exactly 0.0 switches to the first title,
        // while 0.001 gets the second.
        if (orderTotals.getGrandTotal() == 0.0) {
            orderAdjustmentTitle.setText(getString(R.string.order_cds_checkout_i_pay_shipping_title));
        }
        else {
            orderAdjustmentTitle.setText(getString(R.string.order_cds_checkout_shipping_title));
        }

        if (orderTotals.isActive()) {
            shippingHandling.setText(getString(R.string.order_details_total_no_value));
        }
        else {
            shippingHandling.setText(formatCurrency(orderTotals.getGrandTotal()));
        }

        // The rate is formatted with US symbols and pattern 0, allowing up to 100 fraction digits.
        // It therefore always uses a dot, never groups digits, and drops trailing zeros: 8.25
        // prints as 8.25 and 7.0 as 7. This differs from the locale-aware discount percent above.
        if (orderTotals.getMaximumAmount() > -1) {
            DecimalFormat decimalFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
            decimalFormat.setMaximumFractionDigits(100);
            taxesTitle.setText(getFormattedString(R.string.order_details_total_taxes_with_rate, decimalFormat.format(orderTotals.getMaximumAmount())));
        }
        else {
            taxesTitle.setText(getString(R.string.order_details_total_taxes));
        }
        // When isTaxable() is true the tax row shows the no-value text instead of an amount.
        if (orderTotals.isTaxable()) {
            estimatedTaxes.setText(getString(R.string.order_details_total_no_value));
        }
        else {
            estimatedTaxes.setText(formatCurrency(orderTotals.getShipping()));
        }

        totalTitle.setText(getString(R.string.order_details_total_customer_total));
        customerTotal.setText(formatCurrency(orderTotals.getSubtotal()));
        consultantCost.setText(formatCurrency(0.0));
    }

    /**
     * View for inventory orders, editable while the order awaits action. Unlike the completed
     * bind, the header stays visible so the block can be collapsed, and setEditable runs before
     * any text is set. Subtotal, discount, shipping and customer total come from the same
     * OrderTotals getters as in the completed bind.
     */
    private void bindInventoryState() {
        orderDetailsHeader.setVisibility(View.VISIBLE);
        totalSectionContainer.setVisibility(View.VISIBLE);
        setEditable(order.isAwaitingAction());

        OrderTotals inventoryOrderTotals = order.calculateTotals();

        subTotal.setText(formatCurrency(inventoryOrderTotals.getCredit()));

        orderDiscount.setVisibility(View.VISIBLE);
        if (inventoryOrderTotals.getMinimumAmount() > -1) {
            orderDiscountTitle.setText(getFormattedString(R.string.order_details_total_order_discount_percent,
                    NumberFormat.getInstance(TordeRioApplication.getLocale()).format(inventoryOrderTotals.getMinimumAmount())));
        }
        else {
            orderDiscountTitle.setText(getString(R.string.order_details_total_order_discount));
        }
        if (inventoryOrderTotals.isShipped()) {
            orderDiscount.setText(getString(R.string.order_details_total_no_value));
        }
        else {
            orderDiscount.setText(getFormattedString(R.string.order_details_total_parenthesis, formatCurrency(inventoryOrderTotals.getTax())));
        }

        discountChangeIndicator.setVisibility(inventoryOrderTotals.getTax() > 0 ? View.VISIBLE : View.INVISIBLE);
        // Rows are forced visible because bindNewState sets them GONE and the same views are
        // reused across orders.
        adjustmentRow.setVisibility(View.VISIBLE);

        if (inventoryOrderTotals.isActive()) {
            shippingHandling.setText(getString(R.string.order_details_total_no_value));
        }
        else {
            shippingHandling.setText(formatCurrency(inventoryOrderTotals.getGrandTotal()));
        }
        shippingHandling.setVisibility(View.VISIBLE);
        adjustmentRow.setVisibility(View.VISIBLE);


        // The tax row has three cases, checked in this order. A known rate above -1 shows the
        // getShipping amount with the rate in the title, even if isTaxable() is true. Otherwise
        // isTaxable() shows the no-value text. Otherwise the amount is shown under the plain
        // title.
        if (inventoryOrderTotals.getMaximumAmount() > -1) {
            estimatedTaxes.setText(formatCurrency(inventoryOrderTotals.getShipping()));
            DecimalFormat decimalFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
            decimalFormat.setMaximumFractionDigits(100);
            taxesTitle.setText(getFormattedString(R.string.order_details_total_taxes_with_rate, decimalFormat.format(inventoryOrderTotals.getMaximumAmount())));
        }
        else if (inventoryOrderTotals.isTaxable()) {
            estimatedTaxes.setText(getString(R.string.order_details_total_no_value));
            taxesTitle.setText(getString(R.string.order_details_total_taxes));
        }
        else {
            estimatedTaxes.setText(formatCurrency(inventoryOrderTotals.getShipping()));
            taxesTitle.setText(getString(R.string.order_details_total_taxes));
        }

        // The indicator follows the amount, not the text: with getShipping at 1.50 it is visible
        // even when the row reads the no-value text.
        estimatedTaxesChangeIndicator.setVisibility(inventoryOrderTotals.getShipping() > 0 ? View.VISIBLE : View.INVISIBLE);
        taxesTitle.setVisibility(View.VISIBLE);
        taxesRow.setVisibility(View.VISIBLE);

        totalTitle.setText(getString(R.string.order_details_total_customer_total));
        customerTotal.setText(formatCurrency(inventoryOrderTotals.getSubtotal()));
        customerTotal.setVisibility(View.VISIBLE);
    }

    /**
     * Preview for a new order: shows the subtotal, a discount worked out here from the order's own
     * rate or amount rather than from OrderTotals, and an estimated total, while the shipping and
     * tax rows are hidden. Unlike the other binds, it changes the order by writing that total back
     * to it.
     */
    private void bindNewState() {
        orderDetailsHeader.setVisibility(View.VISIBLE);
        totalSectionContainer.setVisibility(View.VISIBLE);

        setEditable(order.isAwaitingAction());

        OrderTotals newTotals = order.calculateTotals();

        subTotal.setText(formatCurrency(newTotals.getCredit()));

        // The plain title is set first and replaced only in the rate branch, so an amount-only
        // discount or no discount keeps it.
        orderDiscountTitle.setText(getString(R.string.order_details_total_order_pws_discount));

        double orderDiscountAmount = 0;

        if (order.getDiscountRate() > 0) {
            // Rate wins over a fixed amount; for example 10 percent of a subtotal of 50.00 gives
            // a discount of 5.00.
            orderDiscountAmount = order.getDiscountRate() / 100 * newTotals.getCredit();
            orderDiscountTitle.setText(getFormattedString(R.string.order_details_total_order_pws_discount_percent,
                    NumberFormat.getInstance(TordeRioApplication.getLocale()).format(order.getDiscountRate())));
        }
        else if (order.getDiscountAmount() > 0) {
            orderDiscountAmount = order.getDiscountAmount();
        }

        orderDiscount.setText(getFormattedString(R.string.order_details_total_parenthesis, formatCurrency(orderDiscountAmount)));
        // Hidden whatever the amount, unlike the other binds.
        discountChangeIndicator.setVisibility(View.INVISIBLE);

        adjustmentRow.setVisibility(View.GONE);
        taxesRow.setVisibility(View.GONE);

        totalTitle.setText(getString(R.string.order_details_total_estimated_customer_total));

        // Clamped at zero: a subtotal of 20.00 with a fixed discount of 25.00 gives -5.00, which
        // is shown and stored as 0.00.
        double estimatedTotal = newTotals.getCredit() - orderDiscountAmount;
        if (estimatedTotal < 0.0) {
            estimatedTotal = 0.0;
        }
        customerTotal.setText(formatCurrency(estimatedTotal));
        // Stores the estimated customer total after the discount.
        order.setEstimatedRetailTotal(estimatedTotal);
    }

    /**
     * Rebinds the block for a new or changed order; initViews must have run first, since the alpha
     * check reads totalSectionContainer. A block that was showing is animated out, rebound and
     * animated back in, while a collapsed one is rebound without animation. The branches are
     * checked in order and the first match wins. A shipment order that is neither pending nor
     * completed can still fall to the inventory or new-order branch, and an order matching none
     * keeps the text of the previous bind.
     */
    @Override
    public void setOrder(Order order) {
        super.setOrder(order);

        boolean isVisible = totalSectionContainer.getAlpha() != 0.0f;

        if (isVisible) {
            fragment.animateSection(orderDetailsHeader, totalSectionContainer, false, false, false);
        }

        // A pending shipment order shows no totals block; the total title is still reset so text
        // from an earlier bind does not linger.
        if (this.order.isShipmentType() && this.order.getOrderStatus() == Order.OrderStatus.PENDING) {
            orderDetailsHeader.setVisibility(View.GONE);
            totalSectionContainer.setVisibility(View.GONE);
            totalTitle.setText(getString(R.string.order_details_total_customer_total));
        }
        else if (this.order.isShipmentType() && this.order.getOrderStatus() == Order.OrderStatus.COMPLETED) {
            bindCompletedState();
        }
        else if (this.order.getOrderType() == Order.OrderType.INVENTORY) {
            bindInventoryState();
        }
        else if (this.order.getOrderStatus() == Order.OrderStatus.NEW) {
            bindNewState();
        }

        if (isVisible) {
            fragment.animateSection(orderDetailsHeader, totalSectionContainer, true, false, false);
        }
    }

    /**
     * Looks up every view this section touches and installs the header and tax-info click
     * handlers, and must run before setOrder. The initial animateSectionWithDelay call sets the
     * section's first animation state; later code reads that state back only through the
     * container's alpha.
     */
    public void initViews(final View view) {
        LinearLayout orderDetailsContainer = (LinearLayout) view.findViewById(R.id.order_details_container);

        orderDetailsHeader = view.findViewById(R.id.order_details_total_header);
        totalSectionContainer = (LinearLayout) view.findViewById(R.id.total_section_container);
        fragment.animateSectionWithDelay(orderDetailsHeader, totalSectionContainer, false, false);

        TextView headerText = (TextView) orderDetailsHeader.findViewById(R.id.header_text);
        headerText.setText(fragment.getString(R.string.order_details_total_header_title));

        // Order Summary
        subTotal = (TextView) view.findViewById(R.id.order_detail_sub_total);
        orderDiscountTitle = (TextView) view.findViewById(R.id.order_detail_order_discount_title);
        orderDiscount = (TextView) view.findViewById(R.id.order_detail_order_discount);
        adjustmentRow = view.findViewById(R.id.order_detail_adjustment_row);
        orderAdjustmentTitle = (TextView) view.findViewById(R.id.order_detail_order_adjustment_title);
        shippingHandling = (TextView) view.findViewById(R.id.order_detail_shipping_handling);
        taxesRow = view.findViewById(R.id.order_detail_taxes_row);
        taxesTitle = (TextView) view.findViewById(R.id.order_detail_taxes_title);
        estimatedTaxes = (TextView) view.findViewById(R.id.order_detail_estimated_taxes);
        discountChangeIndicator = (ImageView) view.findViewById(R.id.order_detail_discount_change_indicator);
        estimatedTaxesChangeIndicator = (ImageView) view.findViewById(R.id.order_detail_estimated_taxes_change_indicator);
        consultantCost = (TextView) view.findViewById(R.id.order_cds_checkout_consultant_cost);
        taxInfoIcon = (ImageView) view.findViewById(R.id.order_detail_tax_info);

        // Order Totals
        totalTitle = (TextView) view.findViewById(R.id.order_detail_total_title);
        customerTotal = (TextView) view.findViewById(R.id.order_detail_customer_total);

        // Toggles the block: the last argument is true exactly when the container is fully
        // transparent, so a tap on a collapsed block passes true and a tap on a shown one passes
        // false.
        orderDetailsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.animateSectionDefault(orderDetailsHeader, totalSectionContainer,
                        totalSectionContainer.getAlpha() == 0.0f);
            }
        });

        taxInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.setTitle(getString(R.string.order_details_tax_info_dialog_title));
                dialog.setMessageResId(R.string.order_details_tax_info_dialog_body);
                dialog.setPositiveText(getString(R.string.ok));
                // Only a positive button text is set, and the listener dismisses the dialog on any
                // result.
                dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        dialog.dismiss();
                    }
                });
                // Shown through the activity's support fragment manager under a fixed tag.
                dialog.show(fragment.getActivity().getSupportFragmentManager(), "taxInfoDialogFrag");
            }
        });
    }
}
