/*
 * Hosts one of three order screens, search, sort or filter, chosen by an integer action passed in
 * the launching Intent. newIntent packs the source mode, the action, the current sort and the
 * filter list. onCreate reads them back and, on first creation only, adds the matching fragment to
 * the content frame.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.order.model.ScheduleEntry;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Activity that manages Search, Sort, and Filter options on the Orders screen.
 */

public class OrderActionActivity extends BaseActivity {

    /**
     * Read once in onCreate. A missing extra defaults to 1, which selects search.
     */
    private int orderAction;

    /**
     * Creates Intent for launching OrderActionActivity.
     *
     * @return Intent for launching the search, sort or filter screen.
     */
    public static Intent newIntent(Context context, int from, int orderAction,
                                   int currentSort, ArrayList<ScheduleEntry> currentFilterList) {
        Intent intent = new Intent(context.getApplicationContext(), OrderActionActivity.class);
        intent.putExtra("extraMode", from);
        intent.putExtra("extraOrderAction", orderAction);
        intent.putExtra("extraCurrentSort", currentSort);
        intent.putExtra("extraCurrentFilterList", currentFilterList);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        orderAction = intent.getIntExtra("extraOrderAction", 1);

        // The source mode and the current sort also default to 1 when absent.
        int from = getIntent().getIntExtra("extraMode", 1);

        int currentSort = getIntent().getIntExtra("extraCurrentSort", 1);

        ArrayList<ScheduleEntry> currentFilterList =
                getIntent().getParcelableArrayListExtra(
                        "extraCurrentFilterList");

        // Skipped after recreation, because the fragment manager restores the fragment already
        // added.
        if (savedInstanceState == null) {
            // 1 = search, 3 = sort, anything else = filter
            if (orderAction == 1) {
                // Search only needs to know whether any filter entry is active. For entries
                // [inactive, active, inactive] the loop stops at the second one and passes true.
                boolean hasActiveFilter = false;
                for (int i = 0; i < currentFilterList.size(); i++) {
                    if (currentFilterList.get(i).isActive()) {
                        hasActiveFilter = true;
                        break;
                    }
                }
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, SearchFragment.newInstance(from, hasActiveFilter),
                                "orderSearchFragment")
                        .commit();
            } else if (orderAction == 3) {
                // The sort and filter screens get the current sort and the whole filter list, not
                // only the active flag; any action other than 1 or 3 opens filter.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame,
                                OrderSortFragment.newInstance(from, currentSort, currentFilterList),
                                "orderSortFragment")
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame,
                                OrderFilterFragment.newInstance(from, currentSort, currentFilterList),
                                "orderFilterFragment")
                        .commit();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }
}
