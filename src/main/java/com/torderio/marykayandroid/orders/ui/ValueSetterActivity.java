/*
 * Hosts a ValueSetterFragment for entering one value, such as a tax rate, price, payment amount or
 * discount, chosen by an integer mode. Three factories build the intent with shared extra keys,
 * adding a part id and number or a discount's mode and amount. onCreate reads all keys back, sets
 * the toolbar title from the mode and adds the fragment, using the discount factory only for mode
 * 3.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class ValueSetterActivity extends BaseActivity {

    public static Intent createIntent(Context context, boolean isInSettings, int mode, double price) {
        Intent intent = new Intent(context, ValueSetterActivity.class);
        intent.putExtra("isInSettings", isInSettings);
        intent.putExtra("mode", mode);
        intent.putExtra("price", price);
        return intent;
    }

    /**
     * A null discount adds no discount extras, so onCreate sees discount_mode -1 and amount 0.
     * Example: a percent discount of 10 stores discount_mode 1 and amount 10.0.
     */
    public static Intent createIntentWithDiscount(Context context, boolean isInSettings, int mode, double price,
                                                  OrderDiscount discount) {
        Intent intent = new Intent(context, ValueSetterActivity.class);
        intent.putExtra("isInSettings", isInSettings);
        intent.putExtra("mode", mode);
        intent.putExtra("price", price);
        if (discount != null) {
            intent.putExtra("discount_mode", discount.getMode());
            intent.putExtra("amount", discount.getAmount());
        }
        return intent;
    }

    public static Intent createIntentWithPart(Context context, boolean isInSettings, int mode, double price, String id, String partNumber) {
        Intent intent = new Intent(context, ValueSetterActivity.class);
        intent.putExtra("isInSettings", isInSettings);
        intent.putExtra("mode", mode);
        intent.putExtra("price", price);
        intent.putExtra("id", id);
        intent.putExtra("partNumber", partNumber);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every extra is read whichever factory built the intent; absent strings come back null
        // and reach the fragment as null.
        boolean isInSettings = getIntent().getBooleanExtra("isInSettings", false);
        int mode = getIntent().getIntExtra("mode", 0);
        double price = getIntent().getDoubleExtra("price", 0);
        String id = getIntent().getStringExtra("id");
        String partNumber = getIntent().getStringExtra("partNumber");
        // -1 marks a missing discount, since both defined discount modes are positive.
        int discountModel = getIntent().getIntExtra("discount_mode", -1);
        double amount = getIntent().getDoubleExtra("amount", 0);
        Toolbar toolbar = findViewById(R.id.tool_bar);

        ActionBar actionBar = getSupportActionBar();
        // Toolbar customization is skipped entirely when either the toolbar or the action bar is
        // missing.
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setHomeButtonEnabled(true);

            TextView textView = toolbar.findViewById(R.id.tool_bar_title);

            // Maps mode numbers to titles; a mode outside 1 to 7 leaves the title text as laid
            // out, though it is still made visible below.
            switch(mode) {
                case 4:
                    textView.setText(getResources().getString(R.string.title_cash_payment));
                    break;
                case 5:
                    textView.setText(getResources().getString(R.string.title_check_payment));
                    break;
                case 2:
                    textView.setText(getResources().getString(R.string.title_my_price));
                    break;
                case 6:
                    textView.setText(getResources().getString(R.string.title_order_adjustment));
                    break;
                case 1:
                    textView.setText(getResources().getString(R.string.title_tax_rate));
                    break;
                case 7:
                    textView.setText(getResources().getString(R.string.title_amount_to_charge));
                    break;
                case 3:
                    textView.setText(getResources().getString(R.string.title_order_discount));
                    break;
            }

            textView.setVisibility(View.VISIBLE);
            ImageView imageView = toolbar.findViewById(R.id.tool_bar_logo);
            imageView.setVisibility(View.GONE);
            TextView msgView = toolbar.findViewById(R.id.tool_bar_hello_msg);
            msgView.setVisibility(View.GONE);
        }
        // Adding only when there is no saved state prevents a second fragment after recreation,
        // since the fragment manager restores the first one. Every mode uses the tag
        // FRAG_TAX_RATE.
        if(savedInstanceState == null) {
            // add fragment; mode 3 (order discount) also passes the discount values
            if (mode != 3) {
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                        ValueSetterFragment.newInstance(isInSettings, mode, price, id, partNumber), "FRAG_TAX_RATE").commit();
            }else{
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    ValueSetterFragment.newInstanceWithDiscount(isInSettings, mode, price, id, partNumber, discountModel, amount), "FRAG_TAX_RATE").commit();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }
}
