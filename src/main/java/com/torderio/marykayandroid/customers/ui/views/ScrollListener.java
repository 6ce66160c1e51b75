package com.torderio.marykayandroid.customers.ui.views;

/**
 * Interface that should be implemented by clients to be notified on;
 * vertical or horizontal scroll events of a {@link android.widget.ScrollView ScrollView}.
 *
 */
public interface ScrollListener {
    /**
     * The change since the previous position. It is positive when the scroll offset increases.
     */
    void onScrolled(int deltaX, int deltaY);
}
