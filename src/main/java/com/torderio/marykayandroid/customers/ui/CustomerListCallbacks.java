package com.torderio.marykayandroid.customers.ui;

import java.util.ArrayList;

import app.customers.model.CustomerListFilter;

/**
 * Callbacks from the customer list panes (list, search, sort, filter) to their host.
 */
public interface CustomerListCallbacks {

    interface CustomerListListener {
        /**
         * Shows pane fragmentMode (1 list, 2 search, 3 filter, 4 sort) with the given list mode,
         * sort and filters.
         */
        void onModeChanged(int fragmentMode, int mode, int sortType, ArrayList<CustomerListFilter> filters);
    }
}
