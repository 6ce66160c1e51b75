/*
 * Shared base for the order-detail sections: it holds the owning fragment and the current order,
 * formats money and dates for display, and builds dividers and strings through that fragment.
 * Subclasses pass each new order to setOrder and then read the protected order field. When no
 * fragment was given, the fragment-based helpers return null or an empty string.
 */
package com.torderio.marykayandroid.orders.ui.orderdetails;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.order.model.Order;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.orders.ui.OrderDetailFragment;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseOrderSection {

    /**
     * One pattern-based formatter in the app's locale, shared by every section instance; it writes
     * a two-digit month, two-digit day and four-digit year.
     */
    private static final java.text.SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", TordeRioApplication.getLocale());

    protected OrderDetailFragment fragment;

    protected Order order;

    /**
     * Currency is always formatted US-style, whatever locale the dates use.
     */
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

    public BaseOrderSection(OrderDetailFragment fragment) {
        this.fragment = fragment;
    }

    protected synchronized String formatCurrency(double price) {
        // Going through String.valueOf keeps the double's shortest decimal text, so 2.345 stays
        // exactly 2.345, rounds half-up to 2.35 and prints as $2.35.
        BigDecimal roundedPrice = new BigDecimal(String.valueOf(price)).setScale(2, BigDecimal.ROUND_HALF_UP);
        return currencyFormat.format(roundedPrice);
    }

    protected synchronized String formatDate(Date date) {
        return DATE_FORMAT.format(date);
    }

    protected Activity getActivity() {
        if (fragment != null) {
            return fragment.getActivity();
        }
        return null;
    }

    protected Context getContext() {
        if (fragment != null) {
            return fragment.getContext();
        }
        return null;
    }

    protected View createDivider() {
        // Unlike the other helpers, this one needs a non-null fragment. The divider spans the
        // parent's width, takes the divider-height dimension as its height and is indented on the
        // left only.
        View divider = new View(fragment.getContext());
        divider.setBackgroundColor(ContextCompat.getColor(fragment.getContext(), R.color.mk_gray05));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fragment.getResources().getDimensionPixelSize(R.dimen.divider_height));
        int leftDividerMargin = fragment.getResources().getDimensionPixelSize(R.dimen.order_details_margin_horizontal);
        dividerParams.setMargins(leftDividerMargin, 0, 0, 0);
        divider.setLayoutParams(dividerParams);

        return divider;
    }

    protected String getString(int resId) {
        if (fragment != null) {
            return fragment.getString(resId);
        }
        return "";
    }

    protected String getFormattedString(int resId, Object... formatArgs) {
        if (fragment != null) {
            return fragment.getString(resId, formatArgs);
        }
        return "";
    }


    public void setOrder(Order order) {
        this.order = order;
    }
}
