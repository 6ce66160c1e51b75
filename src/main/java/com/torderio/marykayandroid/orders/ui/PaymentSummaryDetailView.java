/*
 * Draws one payment as a row showing its date, formatted amount and a details label, which carries
 * the click listener set on the view. The whole row is built in the constructor from the payment
 * passed in, so the payment must be non-null.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.order.model.OrderPayment;
import app.order.model.Payment;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PaymentSummaryDetailView extends FrameLayout {

    /**
     * One formatter shared by all instances, giving month/day/year in the app's locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", TordeRioApplication.getLocale());

    private TextView dateView, detailsView, priceView;
    private Payment payment;

    public PaymentSummaryDetailView(Context context, Payment payment) {
        super(context);
        this.payment = payment;
        setupView(context);
    }

    private void setupView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.payment_summary_detail_view, this, true);

        dateView = (TextView) findViewById(R.id.payment_summary_date);
        detailsView = (TextView) findViewById(R.id.payment_summary_details);
        //get correct details view text
        String detailsText = context.getString(R.string.order_details_payment_details_button);
        // Payments of type 1 are cast to OrderPayment; if unprocessed, the label reads as
        // unprocessed, otherwise the default details text stays.
        if (payment.getPaymentType() == 1 &&
                ((OrderPayment) payment).getPaymentState() == OrderPayment.PaymentState.NOT_PROCESSED) {

            detailsText = context.getString(R.string.order_details_payment_details_button_unprocessed);

        }
        detailsView.setText(detailsText);

        priceView = (TextView) findViewById(R.id.payment_summary_price);

        //update views
        Date paymentDate = new Date(payment.getPaymentDate());
        dateView.setText(DATE_FORMAT.format(paymentDate));
        priceView.setText(payment.getFormattedAmount());
    }

    @Override
    public void setOnClickListener(View.OnClickListener clickListener){
        if(detailsView != null) {
            detailsView.setOnClickListener(clickListener);
        }
    }

}
