/*
 * Callback contract for a UI component: dismissal, animation and busy flags, lifecycle events,
 * refresh, reset and per-item enabled changes.
 */
package com.torderio.marykayandroid.core.ui;

public interface ActionCallbacks {
    void onDismiss();
    void setAnimating(boolean animating);
    void setBusy(boolean busy);
    void onPause();
    void onResume();
    void onStop();
    void onStart();
    void onRefresh();
    void onReset();
    void onItemStateChanged(int position, boolean enabled);
}
