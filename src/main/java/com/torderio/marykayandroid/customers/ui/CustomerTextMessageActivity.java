/*
 * Hosts CustomerMessageFragment2, passing it the recipient list taken from the launching intent's
 * serializable extra.
 */
package com.torderio.marykayandroid.customers.ui;

import android.os.Bundle;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

import java.util.ArrayList;

public class CustomerTextMessageActivity extends BaseActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is read as a raw ArrayList; if the extra is absent the cast yields null and the
        // fragment is created with null.
        ArrayList recipientInfoList =
                (ArrayList) getIntent().getSerializableExtra(
                        "extraCustomerNameAndNumberList");
        
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content_frame, CustomerMessageFragment2.newInstance(recipientInfoList), "customerMessageFrag")
                .commit();
        }
    }

}
