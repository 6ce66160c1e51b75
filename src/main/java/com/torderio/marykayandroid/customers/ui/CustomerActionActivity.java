/*
 * Picks one of three customer screens to show for an incoming request: search, sort or filter. It
 * hosts that screen in a layout with no floating action button. Callers build the request with the
 * two static factories, which put the mode, action, current sort and filter list into the Intent.
 * onCreate reads them back with defaults and adds the chosen fragment once into the content frame.
 * The catalog flag only reaches the search screen.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

import app.customers.model.CustomerListFilter;

import java.util.ArrayList;

/**
 * Hosts the customer search, sort or filter screen.
 */
public class CustomerActionActivity extends BaseActivity {

    private int actionType;
    /**
     * Stays false unless the Intent was built with createIntentWithCatalog, because createIntent
     * puts no such extra.
     */
    private boolean showCatalogOnCompletion = false;

    /**
     * Factory method to create an {@link Intent Intent} for this Activity.
     *
     * @param context context
     * @return A {@link Intent Intent} for this Activity.
     */
    public static Intent createIntent(Context context, int mode, int action,
            int currentSort, ArrayList<CustomerListFilter> currentFilterList) {

        // The Intent is built on the application context, so the caller's context is used only to
        // reach it.
        Intent intent = new Intent(context.getApplicationContext(), CustomerActionActivity.class);
        intent.putExtra("extraMode", mode);
        intent.putExtra("extraCustomerAction", action);
        intent.putExtra("extraCurrentSort", currentSort);
        intent.putExtra("extraCurrentFilterList", currentFilterList);
        return intent;
    }

    /**
     * Same extras as createIntent, plus the flag that onCreate copies into
     * showCatalogOnCompletion.
     */
    public static Intent createIntentWithCatalog(Context context, int mode, int action,
            int currentSort, ArrayList<CustomerListFilter> currentFilterList, boolean showCatalog) {

        Intent intent = createIntent(context, mode, action, currentSort, currentFilterList);
        intent.putExtra("extraShowCatalogOnCompletion", showCatalog);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Action: 1 search, 3 sort, anything else filter
        actionType = getIntent().getIntExtra("extraCustomerAction", 1);
        // Missing extras fall back to 1 for mode, sort and action, so an Intent without an action
        // opens search.
        int currentMode = getIntent().getIntExtra("extraMode", 1);
        int currentSort = getIntent().getIntExtra("extraCurrentSort", 1);
        ArrayList<CustomerListFilter> currentFilterList = getIntent()
                .getParcelableArrayListExtra("extraCurrentFilterList");

        showCatalogOnCompletion = getIntent().getBooleanExtra("extraShowCatalogOnCompletion", false);

        // Runs only on a first creation, because after recreation the fragment manager restores
        // the fragment already added and adding again would stack a second copy.
        if (savedInstanceState == null) {
            boolean includeActive = false;
            // For search, includeActive becomes true as soon as any filter includes inactive
            // customers; filters [false, true, false] stop the loop at the second entry. The
            // filter list extra must be present here, because the loop reads its size.
            if (actionType == 1) {
                for (int index = 0; index < currentFilterList.size(); index++) {
                    if (currentFilterList.get(index).isIncludeInactive()) {
                        includeActive = true;
                        break;
                    }
                }
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                        CustomerSearchFragment.newInstanceForCatalog(currentMode, includeActive, showCatalogOnCompletion),
                        "customerSearchFragment").commit();
            } else if (actionType == 3) {
                // Sort and filter both receive the current sort and filter list, but not the
                // catalog flag.
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                        CustomerSortFragment.newInstance(currentMode, currentSort, currentFilterList),
                        "customerSortFragment").commit();
            } else {
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                        CustomerFilterFragment.newInstance(currentMode, currentSort, currentFilterList),
                        "customerFilterFragment").commit();
            }
        }

    }

}
