/*
 * Inflates a fixed layout as this fragment's whole view and holds no other state; instances come
 * from a no-argument factory method.
 */
package com.torderio.marykayandroid.opportunities.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;

/**
 * List fragment of "Opportunities" fragment.
 */
public class OpportunitiesListFragment extends BaseFragment {

    /**
     * Holds the view inflated by the latest onCreateView call; nothing else in this class reads
     * it.
     */
    private View rootView;

    /**
     * Create Opportunities Fragment instance.
     */
    public static OpportunitiesListFragment newInstance() {
        // Takes no arguments, so no argument Bundle is attached to the fragment.
        return new OpportunitiesListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.opportunities_list_fragment, container, false);
        return rootView;
    }
}
