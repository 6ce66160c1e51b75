package com.torderio.marykayandroid.core.ui;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

import agent.registry.AgentHub;
import app.analytics.AnalyticsTracker;
import app.base.ServiceLocator;
import app.session.AppSession;

/**
 * A base dialog fragment which requires its host activity to implement {@link DialogHost}. It
 * also sets the {@code AgentHub}'s default tag in the {@code onDestroy} method so any other
 * fragment class doesn't have to do that.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private AnalyticsTracker presenter;

    /**
     * Initializes a new base dialog fragment.
     */
    public BaseDialogFragment() {
        // Both lookups run at construction, so ServiceLocator must already hold these types
        // whenever the framework instantiates or recreates this fragment.
        final AppSession session = ServiceLocator.get(AppSession.class);
        presenter = ServiceLocator.get(AnalyticsTracker.class);
    }


    // region Routines
    /**
     * Casts the specified activity to a parent view controller.
     *
     * @param activity
     *            The activity to cast to a parent activity.
     * @throws ClassCastException
     *             if the activity doesn't support the interface.
     */
    protected static <T> T toHost(Activity activity, Class<? extends T> cls) {
        return toHostOf(activity, cls, true);
    }

    /**
     * Casts the specified activity to a parent view controller, optionally throwing an exception if
     * the activity is invalid.
     *
     * @param activity
     *            The activity to cast to a parent activity.
     * @param testable
     *            {@code true} to throw a {@code ClassCastException} if the activity is not an
     *            instance of the given class, {@code false} to return {@code null} instead.
     * @throws ClassCastException
     *             if the activity doesn't support the interface.
     */
    protected static <T> T toHostOf(Activity activity, Class<? extends T> cls, boolean testable) {
        // A null activity fails isInstance, so with testable false it also yields null.
        if (cls.isInstance(activity)) {
            return cls.cast(activity);
        } else if (testable) {
            throw new ClassCastException("Activity " + activity.getClass().
                    getCanonicalName() + " must implement " + cls.getCanonicalName());
        }
        return null;
    }
    // endregion
    
    // region Data members
    /**
     * Gets the presenter that will participate in analytics tracking.
     *
     * @return The presenter that will participate in analytics tracking.
     */
    protected AnalyticsTracker getPresenter() {
        return presenter;
    }
    // endregion

    // region Fragment overrides
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The result is discarded. The call only makes attach fail fast with a ClassCastException
        // when the context is not an Activity or the activity does not implement DialogHost.
        toHost((Activity) context, DialogHost.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs after super.onDestroy(), so subclasses get it by calling super and need not
        // set the tag themselves.
        AgentHub.setDefaultTag(this);
    }
    // endregion

    /**
     * An interface the host activity of this dialog fragment must implement.
     */
    public static interface DialogHost {}
}
