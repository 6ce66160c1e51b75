/*
 * Shows the notes for one customer, using the base layout that includes a floating action button
 * and giving that button a new-note icon. onCreate configures the toolbar, reads the customer guid
 * and adds the notes fragment once. All menu handling is passed to the base class.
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
import androidx.core.content.ContextCompat;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class CustomerNotesActivity extends BaseActivity {

    private static final String TAG = CustomerNotesActivity.class.getSimpleName();

    /**
     * Writes the guid under a literal key, while onCreate reads it with
     * CustomerProfileFragment.ARG_CUSTOMER_GUID; both must name the same extra.
     */
    public static Intent createIntent(Context context, String customerGuid) {
        Intent intent = new Intent(context.getApplicationContext(), CustomerNotesActivity.class);
        intent.putExtra("argCustomerGuid", customerGuid);
        return intent;
    }

    /**
     * Only changes the FAB icon; no click action for the FAB is set in this class.
     */
    @Override
    protected void onMenuViewsReady() {
       getFab().setImageDrawable(ContextCompat.getDrawable(this,
               R.drawable.ic_fab_contextnewnote_wplus_noring));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();
        // Title and header changes are skipped unless both the toolbar view and the support action
        // bar exist.
        if (toolbar != null && actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            TextView textView = toolbar.findViewById(R.id.tool_bar_title);
            textView.setText(getResources().getString(R.string.customer_notes_page_title));
            textView.setVisibility(View.VISIBLE);
            ImageView mylHeaderLogo = toolbar.findViewById(R.id.tool_bar_logo);
            mylHeaderLogo.setVisibility(View.GONE);
            TextView helloHeader = toolbar.findViewById(R.id.tool_bar_hello_msg);
            helloHeader.setVisibility(View.GONE);
        }
        String customerGuid = getIntent().getStringExtra(CustomerProfileFragment.ARG_CUSTOMER_GUID);
        // Added only on first creation, since recreation restores the fragment under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CustomerNotesFragment.newInstance(customerGuid),
                    "customerNotesFragment").commit();
        }

    }

    /**
     * Delegates every item, including home, to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
