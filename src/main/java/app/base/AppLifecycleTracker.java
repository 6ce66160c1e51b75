/*
 * Keeps a count of started activities from the lifecycle callbacks and treats a count of zero as
 * being in the background.
 */
package app.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities so the app can tell whether it is in the background.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * The count rises on each start and falls on each stop. When switching between activities, the
     * new one starts before the old one stops, so the count stays above zero.
     */
    private int started;

    public boolean isApplicationInBackground() {
        return started == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
