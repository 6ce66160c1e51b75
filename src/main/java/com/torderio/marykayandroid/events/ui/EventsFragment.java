/*
 * Inflates the events layout and holds no data or behaviour of its own; newInstance builds a fresh
 * instance with no arguments.
 */
package com.torderio.marykayandroid.events.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;

public class EventsFragment extends BaseFragment {
    private View rootView;

    public static EventsFragment newInstance() {
        return new EventsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.events_fragment, container, false);

        return rootView;
    }
}
