/*
 * Fills the notes and reminders section of the order details screen. initViews must run before
 * setOrder, because setOrder writes the order note into the text view that initViews looks up.
 * Tapping the header has the owning fragment toggle the section, choosing the direction from the
 * container's alpha.
 */
package com.torderio.marykayandroid.orders.ui.orderdetails;

import android.view.View;
import android.widget.TextView;

import app.order.model.Order;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.orders.ui.OrderDetailFragment;

/**
 * Notes and reminders section of the order details: the order's note.
 */
public class ReminderSection extends BaseOrderSection {

    private View header;
    private View container;
    private TextView noteText;

    public ReminderSection(OrderDetailFragment fragment) {
        super(fragment);
    }

    public void initViews(View view) {
        header = view.findViewById(R.id.order_details_notes_and_reminders_header);
        container = view.findViewById(R.id.order_details_notes_container);
        noteText = view.findViewById(R.id.order_details_order_note);
        // Hands the header and container to the fragment for the section's starting animation
        // state, before any order is shown.
        fragment.animateSectionWithDelay(header, container, false, false);
        ((TextView) header.findViewById(R.id.header_text)).setText(getString(R.string.order_details_notes_and_reminders_header_title));
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fully transparent container (alpha 0) is treated as closed, so the last
                // argument is true exactly then and false otherwise.
                fragment.animateSectionDefault(header, container, container.getAlpha() == 0.0f);
            }
        });
    }

    @Override
    public void setOrder(Order order) {
        super.setOrder(order);
        noteText.setText(order.getOrderNote());
    }
}
