package com.torderio.marykayandroid.customers.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Basic class that implements a ScrollView which allows clients to set a {@link ScrollListener}
 * which will be notified when the scroll position changes.
 *
 */
public class ObservableScrollView extends ScrollView {

    private ScrollListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l - oldl, t - oldt);
        }
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }
}
