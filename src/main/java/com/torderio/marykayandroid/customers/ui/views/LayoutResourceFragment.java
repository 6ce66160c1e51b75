/*
 * A fragment whose whole content is one layout resource, passed as an id through newInstance and
 * inflated unchanged in onCreateView.
 */
package com.torderio.marykayandroid.customers.ui.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.torderio.marykayandroid.core.ui.BaseFragment;

public class LayoutResourceFragment extends BaseFragment {

    private static final String ARG_RES_LAYOUT = "ARG_RES_LAYOUT";

    private int layoutRes;

    /**
     * The id travels in the arguments bundle, which the framework keeps across fragment
     * recreation. Creating the fragment any other way leaves getArguments null in onCreate.
     */
    public static LayoutResourceFragment newInstance(int layoutRes) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_RES_LAYOUT, layoutRes);

        LayoutResourceFragment fragment = new LayoutResourceFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutRes = getArguments().getInt(ARG_RES_LAYOUT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(layoutRes, container, false);
    }
}
