/*
 * Reminders screen that only inflates reminders_fragment into its container and returns it, with
 * no listeners or data.
 */
package com.torderio.marykayandroid.reminders.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;

/**
 * Reminders screen with no functionality; it only inflates its layout.
 */
public class ReminderFragment extends BaseFragment {

    private View rootView;

    public static ReminderFragment newInstance() {

        return new ReminderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.reminders_fragment, container, false);

        return rootView;
    }
}
