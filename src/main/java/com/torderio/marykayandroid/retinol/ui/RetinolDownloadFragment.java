package com.torderio.marykayandroid.retinol.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torderio.marykayandroid.core.ui.BaseFragment;

/**
 * The Downloads tab of the retinol dashboard. The app ships no downloadable material for it, so
 * the page is empty.
 */
public class RetinolDownloadFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
