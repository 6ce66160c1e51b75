/*
 * Full-screen host for a customer's product list. The two factory methods store a customer GUID
 * and an optional order GUID as extras. onCreate configures the toolbar with an up button and a
 * page title, reads both GUIDs back, and adds a CustomerProductsFragment built from them only on a
 * fresh start. The up button acts as back instead of navigating to a parent activity.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

/**
 * Customer Products activity.
 */
public class CustomerProductsActivity extends BaseActivity {

    /**
     * @param context      The context
     * @param customerGuid The customer's GUID
     * @return The customer products Intent
     */
    public static Intent createIntent(Context context, String customerGuid) {
        // Passes a null order GUID, which is stored as a null extra, so getStringExtra returns
        // null for it in onCreate.
        return createIntentWithOrder(context, customerGuid, null);
    }

    public static Intent createIntentWithOrder(Context context, String customerGuid, String orderGuid) {
        Intent intent = new Intent(context, CustomerProductsActivity.class);
        // These keys must match the ones read in onCreate.
        intent.putExtra("EXTRA_CUSTOMER_GUID", customerGuid);
        intent.putExtra("EXTRA_ORDER_GUID", orderGuid);

        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();

        // The toolbar is configured only when both the view and the action bar exist. The title is
        // shown, and the logo and greeting are hidden.
        if (toolbar != null && actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            TextView title = (TextView) toolbar.findViewById(R.id.tool_bar_title);
            title.setText(getResources().getString(R.string.customer_products_page_title));
            title.setVisibility(View.VISIBLE);
            ImageView toolBarLogo = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
            toolBarLogo.setVisibility(View.GONE);
            TextView msg = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
            msg.setVisibility(View.GONE);
        }

        // Both GUIDs are read on every create but are used only when the fragment is first added.
        final Intent i = getIntent();
        final String customerGuid = i.getStringExtra("EXTRA_CUSTOMER_GUID");
        final String orderGuid = i.getStringExtra("EXTRA_ORDER_GUID");

        // Adding the fragment only when savedInstanceState is null avoids a duplicate next to the
        // one the fragment manager restores.
        if (savedInstanceState == null) {
            CustomerProductsFragment fragment = CustomerProductsFragment.newInstance(customerGuid, orderGuid);

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, "FRAG_CUSTOMER_PRODUCTS");
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The home (up) button is routed to onBackPressed, so it behaves exactly like the
            // system back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
