/*
 * Shows a list of sort choices for an order list, marks the one in use, and hands the picked sort
 * back together with the mode and filters it was given. newInstance packs mode, current sort and
 * filters into the arguments, and onCreate reads them back. onCreateView inflates the layout, sets
 * up the activity toolbar on phones, wires the five sort rows to one shared click listener and
 * draws the indicators. A tap either goes straight to the tablet host through applyAdjustment, or
 * is put into a result Intent for OrderListActivity before the activity finishes. The Done menu
 * item is hidden, and both home and cancel act as back.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.order.model.ScheduleEntry;

import com.torderio.marykayandroid.R;

import java.util.ArrayList;

public class OrderSortFragment extends OrderFragment {

    View rootView;
    private int mode;
    private int currentSort;
    private ArrayList<ScheduleEntry> currentFilters;

    /**
     * Maps the tapped row to a sort code: 1 order date, 2 first name, 3 last name, 4 order size, 5
     * reverse order date. An unknown view id leaves sort at currentSort, so the current choice is
     * sent back unchanged.
     */
    View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int sort = currentSort;
            switch (v.getId()) {
                case R.id.sort_container_order_date:
                    sort = 1;

                    break;
                case R.id.sort_container_first_name:
                    sort = 2;

                    break;
                case R.id.sort_container_last_name:
                    sort = 3;

                    break;
                case R.id.sort_container_order_size:
                    sort = 4;

                    break;
                case R.id.sort_container_reverse_order_date:
                    sort = 5;

                    break;
                default:
                    break;
            }

            // A tablet with an attached host gets the choice in place, with mode and filters
            // passed through untouched. A phone, or a tablet with no host, takes the result Intent
            // path instead.
            if (isTablet() && addressHost != null) {
                addressHost.applyAdjustment(1, mode, sort, currentFilters);
            } else {
                // The result uses the keys "mode", "argFilter" and "argSort", which differ from
                // the argument keys newInstance writes, so the receiver must read these names.
                Intent intent = new Intent(getActivity(), OrderListActivity.class);
                intent.putExtra("mode", mode);
                intent.putParcelableArrayListExtra("argFilter", currentFilters);
                intent.putExtra("argSort", sort);

                // The result has to be set before finish() so the calling activity receives
                // RESULT_OK together with this Intent.
                getActivity().setResult(Activity.RESULT_OK, intent);

                getActivity().finish();
            }
        }
    };

    /**
     * The keys written here are exactly the ones onCreate reads. Creating the fragment any other
     * way leaves getArguments() null, and onCreate would then fail.
     */
    public static OrderSortFragment newInstance(int mode, int currentSort, ArrayList<ScheduleEntry> currentFilters) {
        OrderSortFragment fragment = new OrderSortFragment();
        Bundle args = new Bundle();

        args.putInt("argMode", mode);
        args.putInt("argCurrentSort", currentSort);
        args.putParcelableArrayList("argCurrentFilterList", currentFilters);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Makes exactly the indicator for currentSort visible and sets the other four to INVISIBLE,
     * which keeps their layout space. A value outside 1 to 5 hides all five. rootView must already
     * be inflated when this runs.
     */
    private void updateSortIndicators() {
        if (currentSort == 3)
            rootView.findViewById(R.id.sort_indicator_last_name).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.sort_indicator_last_name).setVisibility(View.INVISIBLE);

        if (currentSort == 2)
            rootView.findViewById(R.id.sort_indicator_first_name).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.sort_indicator_first_name).setVisibility(View.INVISIBLE);

        if (currentSort == 1)
            rootView.findViewById(R.id.sort_indicator_order_date).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.sort_indicator_order_date).setVisibility(View.INVISIBLE);

        if (currentSort == 5)
            rootView.findViewById(R.id.sort_indicator_reverse_order_date).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.sort_indicator_reverse_order_date).setVisibility(View.INVISIBLE);

        if (currentSort == 4)
            rootView.findViewById(R.id.sort_indicator_order_size).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.sort_indicator_order_size).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // invoked.
        setHasOptionsMenu(true);

        mode = getArguments().getInt("argMode");
        // Falls back to sort 1 (order date) when no current sort was passed. mode has no explicit
        // default, so a missing value reads as 0.
        currentSort = getArguments().getInt("argCurrentSort", 1);
        currentFilters = getArguments().getParcelableArrayList("argCurrentFilterList");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.order_action_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_sort_fragment, container, false);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);

        // Toolbar setup runs only on phones: a close icon serves as Up, the sort title is shown,
        // and the logo and greeting views are hidden.
        if (toolbar != null && !isTablet()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }

            TextView titleTextView = (TextView) toolbar.findViewById(R.id.tool_bar_title);
            titleTextView.setText(getResources().getString(R.string.order_sort_page_title));
            titleTextView.setVisibility(View.VISIBLE);

            ImageView logoImage = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
            logoImage.setVisibility(View.GONE);

            TextView textView = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
            textView.setVisibility(View.GONE);

            toolbar.setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.sort_container_order_date).setOnClickListener(sortClickListener);
        rootView.findViewById(R.id.sort_container_reverse_order_date).setOnClickListener(sortClickListener);
        rootView.findViewById(R.id.sort_container_order_size).setOnClickListener(sortClickListener);
        rootView.findViewById(R.id.sort_container_first_name).setOnClickListener(sortClickListener);
        rootView.findViewById(R.id.sort_container_last_name).setOnClickListener(sortClickListener);

        updateSortIndicators();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and cancel both just go back and set no result from here.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_cancel:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // A sort takes effect on tap, so the shared menu's Done item has nothing to confirm. This
        // assumes order_action_menu contains action_done, since findItem would otherwise return
        // null.
        MenuItem item = menu.findItem(R.id.action_done);
        item.setVisible(false);
    }
}
