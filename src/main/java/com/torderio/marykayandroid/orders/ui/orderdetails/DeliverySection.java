/*
 * Fills the delivery section of the order details screen. initViews must run before setOrder,
 * because setOrder writes into the text views that initViews looks up. Tapping the header has the
 * owning fragment toggle the section, choosing the direction from the container's alpha.
 */
package com.torderio.marykayandroid.orders.ui.orderdetails;

import android.view.View;
import android.widget.TextView;

import app.order.model.Order;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.orders.ui.OrderDetailFragment;

/**
 * Delivery section of the order details: the delivery status and the customer's delivery preference.
 */
public class DeliverySection extends BaseOrderSection {

    private View header;
    private View container;
    private TextView statusText;
    private TextView preferenceText;

    public DeliverySection(OrderDetailFragment fragment) {
        super(fragment);
    }

    public void initViews(View view) {
        header = view.findViewById(R.id.order_details_delivery_header);
        container = view.findViewById(R.id.order_details_delivery_container);
        statusText = view.findViewById(R.id.order_details_delivery_status);
        preferenceText = view.findViewById(R.id.order_details_delivery_preference);
        // Hands the header and container to the fragment for the section's starting animation
        // state, before any order is shown.
        fragment.animateSectionWithDelay(header, container, false, false);
        ((TextView) header.findViewById(R.id.header_text)).setText(getString(R.string.order_details_delivery_header_title));
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fully transparent container (alpha 0) is treated as closed, so the last
                // argument is true exactly then; any partly or fully visible container passes
                // false.
                fragment.animateSectionDefault(header, container, container.getAlpha() == 0.0f);
            }
        });
    }

    @Override
    public void setOrder(Order order) {
        super.setOrder(order);
        statusText.setText(order.getDeliveryStatus().getResId());
        Order.DeliveryPreference preference = order.getDeliveryPreference();
        // Free text replaces the label only for OTHER with details present. OTHER without details
        // falls through and shows the OTHER label.
        if (preference == Order.DeliveryPreference.OTHER && order.getDeliveryPreferenceIfOtherDetails() != null) {
            preferenceText.setText(order.getDeliveryPreferenceIfOtherDetails());
        } else {
            // A null preference shows an empty line instead of calling getResId on null.
            preferenceText.setText(preference == null ? "" : getString(preference.getResId()));
        }
    }
}
