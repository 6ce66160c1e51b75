/*
 * Opens the message composer for a chosen set of customers. The selection travels through the
 * Intent as a Serializable list and is handed unchanged to the message fragment on first creation.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Hosts the screen that composes an email to the selected customers.
 */
public class CustomerEmailActivity extends BaseActivity {

    public static Intent createIntent(Context context,
            ArrayList<Map> customerSelectionList) {
        Intent intent = new Intent(context.getApplicationContext(), CustomerEmailActivity.class);
        // Each map in the list, and every value in it, must be serializable for the Intent extras
        // to be written.
        intent.putExtra("extraCustomerList", customerSelectionList);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unchecked cast back to the list type; it gives null if the extra was never set.
        ArrayList<Map> customerList = (ArrayList<Map>) getIntent().getSerializableExtra("extraCustomerList");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CustomerMessageFragment.newInstance(customerList), "customerEmailFrag").commit();
        }

    }
}
