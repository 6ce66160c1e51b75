/*
 * Shows six customer sort choices and marks the one now in force, numbered 1 to 6. Mode, current
 * sort and filters come in through the arguments set by newInstance. A tap on a row maps that row
 * to its sort number. On a tablet with a listener, the number is passed to onModeChanged.
 * Otherwise it goes back to the calling activity as a RESULT_OK intent carrying mode, filters and
 * sort, and the activity finishes with a fade. The toolbar is styled only on phones or in mode 6,
 * and the Done item is hidden.
 */
package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.customers.model.CustomerListFilter;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.reports.ui.ReportInputsActivity;

import java.util.ArrayList;

/**
 * Fragment purpose : Displays customer sort options
 */
public class CustomerSortFragment extends BaseCustomerFragment {
    /**
     * Current mode for the fragment that decides what kind of customer to display list for
     */
    private int mode;

    /**
     * Current sort in-place whilst this fragment is shown
     */
    private int currentSort;

    /**
     * Current filters list in-place whilst this list is being shown
     */
    private ArrayList<CustomerListFilter> currentFilters;

    /**
     * View for sort fragment
     */
    View sortView;

    /**
     * Creates a new instance of CustomerSortFragment
     *
     * @param mode Current mode for the fragment that decides what kind of customer to display list for
     * @param currentSort Current sort in-place whilst this fragment is shown
     * @param currentFilters Current filters list in-place whilst this list is being shown
     * @return CustomerSortFragment instance
     */
    public static CustomerSortFragment newInstance(int mode, int currentSort, ArrayList<CustomerListFilter>
            currentFilters) {
        // The three values are read back in onCreate under the same keys.
        CustomerSortFragment customerSortFragment = new CustomerSortFragment();

        // Set arguments
        Bundle args = new Bundle();
        args.putInt("argMode", mode);
        args.putInt("argCurrentSort", currentSort);
        args.putParcelableArrayList("argCurrentFilter", currentFilters);

        customerSortFragment.setArguments(args);

        return customerSortFragment;
    }

    /**
     * Method to update sort indicator based on currently selected sort
     */
    private void updateSortIndicators() {
        // Each indicator is visible only when currentSort equals its number, so currentSort 4
        // shows only the last-order newest-to-oldest mark, and any value outside 1 to 6 hides them
        // all. INVISIBLE keeps each indicator's space, so the rows do not shift.
        if (currentSort == 1) {
            sortView.findViewById(R.id.last_name_sort_indicator).setVisibility(View.VISIBLE);
        } else {
            sortView.findViewById(R.id.last_name_sort_indicator).setVisibility(View.INVISIBLE);
        }

        if (currentSort == 2) {
            sortView.findViewById(R.id.first_name_sort_indicator).setVisibility(View.VISIBLE);
        } else {
            sortView.findViewById(R.id.first_name_sort_indicator).setVisibility(View.INVISIBLE);
        }

        if (currentSort == 3) {
            sortView.findViewById(R.id.last_order_oldest_to_newest_sort_indicator).setVisibility(View.VISIBLE);
        } else {
            sortView.findViewById(R.id.last_order_oldest_to_newest_sort_indicator).setVisibility(View.INVISIBLE);
        }

        if (currentSort == 4) {
            sortView.findViewById(R.id.last_order_newest_to_oldest_sort_indicator).setVisibility(View.VISIBLE);
        } else {
            sortView.findViewById(R.id.last_order_newest_to_oldest_sort_indicator).setVisibility(View.INVISIBLE);
        }

        if (currentSort == 5) {
            sortView.findViewById(R.id.profile_date_oldest_to_newest_sort_indicator).setVisibility(View.VISIBLE);
        } else {
            sortView.findViewById(R.id.profile_date_oldest_to_newest_sort_indicator).setVisibility(View.INVISIBLE);
        }

        if (currentSort == 6) {
            sortView.findViewById(R.id.profile_date_newest_to_oldest_sort_indicator).setVisibility(View.VISIBLE);
        } else {
            sortView.findViewById(R.id.profile_date_newest_to_oldest_sort_indicator).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Press event listener for sort sections
     */
    View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Starts from the current sort, so a view id not listed below leaves the sort
            // unchanged.
            int sort = currentSort;
            switch (view.getId()) {
                case R.id.last_name_sort_container:
                    sort = 1;
                    break;
                case R.id.first_name_sort_container:
                    sort = 2;
                    break;
                case R.id.last_order_oldest_to_newest_sort_container:
                    sort = 3;
                    break;
                case R.id.last_order_newest_to_oldest_sort_container:
                    sort = 4;
                    break;
                case R.id.profile_date_oldest_to_newest_sort_container:
                    sort = 5;
                    break;
                case R.id.profile_date_newest_to_oldest_sort_container:
                    sort = 6;
                    break;
            }

            // A tablet with no listener falls through to the result-intent path below.
            if (isTablet()) {
                if (listener != null) {
                    listener.onModeChanged(1, mode, sort, currentFilters);
                    return;
                }
            }

            // Mode 6 returns the sort to the report inputs screen
            if (mode == 6) {
                // The intent is only the result data for the caller; the class it names is not
                // started here.
                Intent intent = new Intent(getActivity(), ReportInputsActivity.class);

                intent.putExtra("mode", mode);
                intent.putParcelableArrayListExtra("argFilter", currentFilters);
                intent.putExtra("argSort", sort);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                // Applies a fade in place of the default closing animation for the finishing
                // activity.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                Intent intent = new Intent(getActivity(), CustomerListActivity.class);

                intent.putExtra("mode", mode);
                intent.putParcelableArrayListExtra("argFilter", currentFilters);
                intent.putExtra("argSort", sort);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getArguments must not be null, so the fragment must be created through newInstance; a
        // missing sort defaults to 1 and a missing mode to 0.
        mode = getArguments().getInt("argMode");
        currentSort = getArguments().getInt("argCurrentSort", 1);
        currentFilters = getArguments().getParcelableArrayList("argCurrentFilter");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // action_done comes from customer_action_menu, inflated in onCreateOptionsMenu, and is
        // hidden because a tap on a row already applies the sort.
        menu.findItem(R.id.action_done).setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
            // Cancel and Up both leave through the activity's back handling, so no result intent
            // is set.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_action_menu, menu);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sortView = inflater.inflate(R.layout.customer_sort_fragment, container, false);

        // The toolbar belongs to the host activity; it is set up here only on phones or in mode 6.
        Toolbar toolbar = getActivity().findViewById(R.id.tool_bar);
        if (toolbar != null && (!isTablet() || mode == 6)) {
            final ActionBar actionBar = ((AppCompatActivity) (getActivity())).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // Shows a close icon in the Up position, and Up is handled in
                // onOptionsItemSelected.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }

            TextView titleTv = toolbar.findViewById(R.id.tool_bar_title);
            String title = getResources().getString(R.string.customer_sort_page_title);
            titleTv.setText(title);
            titleTv.setVisibility(View.VISIBLE);

            toolbar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolbar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }

        // All six rows share one listener, which tells them apart by view id.
        sortView.findViewById(R.id.last_name_sort_container).setOnClickListener(sortClickListener);
        sortView.findViewById(R.id.first_name_sort_container).setOnClickListener(sortClickListener);
        sortView.findViewById(R.id.last_order_oldest_to_newest_sort_container).setOnClickListener(sortClickListener);
        sortView.findViewById(R.id.last_order_newest_to_oldest_sort_container).setOnClickListener(sortClickListener);
        sortView.findViewById(R.id.profile_date_oldest_to_newest_sort_container).setOnClickListener(sortClickListener);
        sortView.findViewById(R.id.profile_date_newest_to_oldest_sort_container).setOnClickListener(sortClickListener);

        // Must run after sortView is inflated, because the indicators are found through it.
        updateSortIndicators();
        return sortView;
    }
}
