/*
 * Hosts the screen for adding a new customer or editing an existing one, chosen by whether a
 * customer guid was passed in. onCreate sets up a toolbar with a close icon and a title for add or
 * edit, then adds the detail fragment under a fixed tag. onActivityResult later uses that same tag
 * to forward results for request 1000 to the fragment.
 */
package com.torderio.marykayandroid.customers.ui;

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

public class CustomerCreationActivity extends BaseActivity {

    /**
     * Null when creating a new customer; a non-null guid selects the edit title.
     */
    private String customerGuid;

    public static Intent createIntent(Context context, String customerGuid) {
        Intent intent = new Intent(context, CustomerCreationActivity.class);
        intent.putExtra("extraCustomerGuid", customerGuid);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The tag must match the one used when adding the fragment in onCreate, or the lookup
        // finds nothing to forward to.
        if (requestCode == 1000) {
            getSupportFragmentManager().findFragmentByTag("FRAG_CUSTOMER_DETAIL")
                    .onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        customerGuid = getIntent().getStringExtra("extraCustomerGuid");

        Toolbar toolbar = findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();
        // Toolbar set-up runs only when both the toolbar view and the support action bar exist.
        // The up arrow becomes a close icon, and the logo and greeting views are hidden so only
        // the title shows.
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setHomeButtonEnabled(true);

            TextView textView = toolbar.findViewById(R.id.tool_bar_title);
            if (customerGuid != null) {
                textView.setText(getResources().getString(R.string.customer_creation_page_title_edit));
            } else {
                textView.setText(getResources().getString(R.string.customer_creation_page_title_add));
            }
            textView.setVisibility(View.VISIBLE);
            ImageView mylHeaderLogo = toolbar.findViewById(R.id.tool_bar_logo);
            mylHeaderLogo.setVisibility(View.GONE);
            TextView helloHeader = toolbar.findViewById(R.id.tool_bar_hello_msg);
            helloHeader.setVisibility(View.GONE);
        }

        // Added only on first creation, since a restored activity already has the fragment back
        // under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().
                    add(R.id.content_frame, CustomerDetailFragment.newInstance(customerGuid),
                            "FRAG_CUSTOMER_DETAIL").commit();
        }
    }

}
