package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.os.Bundle;

import com.torderio.marykayandroid.core.ui.BaseFragment;

/**
 * Base of the customer list action panes (filter, sort, message). On a tablet the list host
 * receives their result directly; host and listener stay null when the activity is no
 * {@link CustomerListCallbacks.CustomerListListener}.
 */
public abstract class BaseCustomerFragment extends BaseFragment {

    protected CustomerListCallbacks.CustomerListListener host;
    protected CustomerListCallbacks.CustomerListListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CustomerListCallbacks.CustomerListListener) {
            host = (CustomerListCallbacks.CustomerListListener) context;
            listener = host;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
