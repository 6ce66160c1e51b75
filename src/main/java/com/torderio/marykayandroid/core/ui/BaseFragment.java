package com.torderio.marykayandroid.core.ui;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.auth.ui.LoginWebViewActivity;
import com.torderio.marykayandroid.home.ui.HomeActivity;
import com.squareup.picasso.Picasso;
import com.urbanairship.UAirship;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import agent.registry.AgentHub;
import app.analytics.AnalyticsTracker;
import data.type.DataType;
import app.search.model.SearchErrorInfo;
import app.base.ServiceLocator;
import app.search.listener.SearchFilter;
import app.util.misc.DateUtils2;
import app.session.AppSession;
import app.sync.clock.Clock;

/**
 * A base class for any fragment. This fragment contains common functionality shared across all
 * fragments such as error dialogs and sync control.
 */
public abstract class BaseFragment extends Fragment implements TagDialogView {
    /** The string identifier of the class. */
    private static final String logTag = BaseFragment.class.getSimpleName();
    /**
     * SimpleDateFormat is not thread-safe. These shared instances are used only by
     * formatModifiedTime. Locale.US fixes the output shape, e.g. "3:07 PM", with a two-digit
     * month/day/year date.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    private static final DateFormat dateFormat3 = new SimpleDateFormat("MM/dd/yy", Locale.US);

    /** The fragment's host. */
    private FragmentHost host;

    /**
     * Set when showErrorDialogWithListener queues a dialog; while it is true, later calls return
     * early. Only the showSyncErrorDialog listener clears it, on any result.
     */
    public boolean isErrorDialogShowing = false;

    // Checks to see if conflict dialog is showing for a given fragment.
    private MessageDialogFragment customerConflictDialog;
    private MessageDialogFragment reminderConflictDialog;
    private MessageDialogFragment noteConflictDialog;
    private MessageDialogFragment orderConflictDialog;

    /** The main handler. */
    private Handler mainHandler;

    /**
     * Obtained in onCreate. Every resume cancels all jobs it holds.
     */
    private JobScheduler jobScheduler;

    /**
     * Stored in onAttach. The keyboard and telephony helpers dereference it, so they must not run
     * before attach.
     */
    private Context context;

    // region Data members
    /** The app's data repository. */
    protected AppSession syncRepository = ServiceLocator
            .get(AppSession.class);
    private Picasso picasso = ServiceLocator
            .get(Picasso.class);

    private AnalyticsTracker appSettings = ServiceLocator
            .get(AnalyticsTracker.class);
    // endregion

    // region Routines
    /**
     * Casts the specified activity to a parent view controller.
     *
     * @param activity The activity to cast to a parent activity.
     * @throws ClassCastException if the activity doesn't support the interface.
     */
    protected static <T> T toHost(Activity activity, Class<? extends T> cls) {
        return toHostOf(activity, cls, true);
    }

    /**
     * Casts the specified activity to a parent view controller, optionally throwing an exception if
     * the activity is invalid.
     *
     * @param activity The activity to cast to a parent activity.
     * @param testable {@code true} to throw a {@code ClassCastException} if the activity is not an
     * instance of the given class, {@code false} to return {@code null} instead.
     * @throws ClassCastException if the activity doesn't support the interface.
     */
    protected static <T> T toHostOf(Activity activity, Class<? extends T> cls, boolean testable) {
        // A null activity fails isInstance, so with testable false it returns null.
        if (cls.isInstance(activity)) {
            return cls.cast(activity);
        } else if (testable) {
            throw new ClassCastException("Activity " + activity.getClass().
                    getCanonicalName() + " must implement " + cls.getCanonicalName());
        }
        return null;
    }


    /**
     * Labels the time as "Today", "Yesterday" or an explicit date, each followed by the clock
     * time. For example, a timestamp from late the previous evening reads as "Yesterday" with its
     * time. Future days fall through to the explicit date.
     */
    private String formatModifiedTime(long timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar modified = Calendar.getInstance();
        modified.setTimeInMillis(timestamp);
        Date time = modified.getTime();
        String modifiedText;
        if (DateUtils2.isSameDay(now, modified)) {
            modifiedText = getString(R.string.conflict_resolution_modified_time_label, "Today", timeFormat.format(time));
        } else {
            // Moves "now" back one calendar day so the second isSameDay check tests yesterday.
            // DAY_OF_MONTH arithmetic rolls across month boundaries, e.g. the 1st becomes the last
            // day of the previous month.
            now.add(Calendar.DAY_OF_MONTH, -1);
            if (DateUtils2.isSameDay(now, modified)) {
                modifiedText = getString(R.string.conflict_resolution_modified_time_label, "Yesterday", timeFormat.format(time));
            } else {
                modifiedText = getString(R.string.conflict_resolution_modified_time_label, dateFormat3.format(time), timeFormat.format(time));
            }
        }
        return modifiedText;
    }

    /**
     * Requires an attached activity. The fade transition is set after startActivity and before
     * finish so it applies to this switch.
     */
    private void launchHomeAndFinish() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        getActivity().finish();
    }
    // endregion

    // region Actions

    /**
     * Starts the app-wide sync.
     */
    public final void startSync() {
        // Creates the sync controller on first use.
        getSyncController().onReset();
    }

    /**
     * Toggles the keyboard.
     */
    protected void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    @Override
    public void showError(String message) {
        // The message is appended directly to the error body text. Confirming finishes the whole
        // task stack through showFatalErrorDialog.
        showFatalErrorDialog(getString(R.string.error),
                getString(R.string.error_dialog_body) + message, "GENERAL_ERROR_DIALOG");
    }

    /**
     * Notifies the {@link com.torderio.marykayandroid.core.ui.BaseFragment.FragmentHost}, if
     * attached, that this fragment's view is being hidden.
     *
     * @see #notifyHostResume
     */
    protected void notifyHostPause() {
        // host is null before onAttach and after onDetach, so every host call here is a no-op in
        // those states.
        if (host != null)
            host.hideFab();
    }

    /**
     * Notifies the {@link com.torderio.marykayandroid.core.ui.BaseFragment.FragmentHost}, if
     * attached, that this fragment's view is being shown.
     *
     * @see #notifyHostPause
     */
    protected void notifyHostResume() {
        if (host != null)
            host.showFab();
    }
    // endregion

    // region Data members

    /**
     * Gets the app-settings object.
     *
     * @return The app-settings object.
     */
    public AnalyticsTracker getAppSettings() { return appSettings; }

    /**
     * Gets the sync repository.
     *
     * @return The sync repository.
     */
    public AppSession getSyncRepository() {
        return syncRepository;
    }

    /**
     * Gets the sync service controller.
     *
     * @return The sync service controller.
     */
    protected ActionCallbacks getSyncController() {
        // Created lazily, bound to the activity at first call, and reused afterwards. A call
        // before attach passes a null activity.
        if (syncController == null)
            syncController = new SyncManager(getActivity(), syncRepository, this);
        return syncController;
    }

    /** The sync service controller. */
    private ActionCallbacks syncController;

    /**
     * Gets the floating action button.
     *
     * @return The floating action button.
     */
    protected FloatingActionButton getFab() {
        // Returns null when detached; callers must check.
        if (host != null)
            return host.getFab();
        return null;
    }

    /**
     * Gets the image loader.
     *
     * @return The image loader.
     */
    public Picasso getPicasso() {
        return picasso;
    }

    /**
     * Gets the primary column layout.
     *
     * @return The primary column layout.
     */
    protected int getPrimaryColumns() {
        // Returns 0 columns when detached.
        if (host != null)
            return host.getMenuGeometry().getPrimaryColumns();
        return 0;
    }

    /**
     * Gets the secondary column layout.
     *
     * @return The secondary column layout.
     */
    protected int getSecondaryColumns() {
        if (host != null)
            return host.getMenuGeometry().getSecondaryColumns();
        return 0;
    }

    /**
     * Gets the main handler.
     *
     * @return The main handler.
     */
    protected int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    protected int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** Opens the sign-in screen and closes this one. */
    protected void goToLogin() {
        startActivity(new Intent(getActivity(), LoginWebViewActivity.class));
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        getActivity().finish();
    }

    public Handler getMainHandler() {
        // Lazily bound to the main looper, so anything posted runs on the UI thread whatever
        // thread calls it.
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }
    // endregion

    // region BaseFragment routines
    /**
     * Determines if the current Activity can handle a given URI.
     *
     * @param uri A URI identifier to handle.
     * @return {@code true} if the URI is handleable, otherwise {@code false}.
     */
    protected boolean canHandleUri(Uri uri) {
        // Always false while detached.
        return host != null && host.openUri(uri);
    }

    /**
     * Determines if the device has a telephony capability.
     *
     * @return {@code true} if the device has a telephony capability, otherwise {@code false}.
     */
    protected boolean hasTelephony() {
        return context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Hides the keyboard programmatically.
     *
     * @param view A view from the current hierarchy whose window token is used to hide the
     * keyboard.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)
                this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the loading view.
     */
    @Override
    public void hideLoading() {
        // clearPushAlias runs even when no host is attached. Only the host notification is
        // skipped.
        clearPushAlias();
        if (host != null)
            host.logout();
    }

    /**
     * Refreshes the overflow/option menu. If this wasn't already triggered, the menu may contain
     * stale data.
     */
    protected void refreshOptionsMenu() {
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Gets whether the device is a tablet.
     *
     * @return {@code true} if the device is a tablet, {@code false} if it is a phone.
     */
    public boolean isTablet() {
        // Reads a resource flag, so the fragment must be attached. Otherwise getResources() throws
        // IllegalStateException.
        return getResources().getBoolean(R.bool.is_tablet);
    }

    protected void clearPushAlias() {
        UAirship.shared().getNamedUser().setId(null);
    }

    protected void registerPushAlias() {
        // Registers only for a logged-in session with a non-empty db key. Otherwise any existing
        // value is left unchanged.
        if (syncRepository.isLoggedIn()) {
            String dbKey = syncRepository.getDbKey();
            if (!TextUtils.isEmpty(dbKey)) {
                UAirship.shared().getNamedUser().setId(dbKey);
            }
        }
    }

    /**
     * Shows a conflict dialog so the user can select the correct object version.
     *
     */
	protected void showConflictDialog(String theTitle, List<? extends Clock> inbound, List<? extends Clock> local,
            MessageDialogFragment.ResultListener listener, final String tag, MessageDialogFragment dialog) {

        // Takes the newest timestamp in each list. An empty list, or one with no positive
        // timestamps, leaves 0. For example, inbound [100, 250] gives 250.
        long remoteTimestamp = 0;
        for (Clock find : inbound) {
            if (find.getTimestamp() > remoteTimestamp) {
                remoteTimestamp = find.getTimestamp();
            }
        }

        long localTimestamp = 0;
        for (Clock find : local) {
            if (find.getTimestamp() > localTimestamp) {
                localTimestamp = find.getTimestamp();
            }
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(getString(R.string.conflict_resolution_other_device_label));
        // A 0 timestamp omits the modified-time line, leaving only the device label.
        if (remoteTimestamp > 0) {
            buffer.append("\n");
            buffer.append(formatModifiedTime(remoteTimestamp));
        }
        StringBuffer local_buffer = new StringBuffer();
        local_buffer.append(getString(R.string.conflict_resolution_this_device_label));
        if (localTimestamp > 0) {
            local_buffer.append("\n");
            local_buffer.append(formatModifiedTime(localTimestamp));
        }

        dialog.setTitle(getString(R.string.conflict_resolution_message_title, theTitle));
        dialog.addBodyText(getString(R.string.conflict_resolution_message_body));
        // This-device text is added before other-device text, matching positive = this device and
        // negative = other device.
        dialog.addBodyText(local_buffer.toString());
        dialog.addBodyText(buffer.toString());
        dialog.setResultListener(listener);
        dialog.setPositiveText(getString(R.string.conflict_resolution_this_device_button_title));
        dialog.setNegativeText(getString(R.string.conflict_resolution_other_device_button_title));

        // Only show the dialog while the fragment is resumed.
        if (isResumed())
            dialog.show(getFragmentManager(), tag);
    }

    /**
     * mode is used as the dialog tag. The dialog has no title and no listener, and it sets
     * isErrorDialogShowing.
     */
    public void showSimpleError(String message, String mode) {
        showErrorDialogWithListener(null, message, mode, null);
    }

    /**
     * Displays an error dialog with a callback when complete.
     *
     * @param message A text message to display.
     * @param dialogTag A tag to identify this dialog.
     * @param listener A callback invoked with the dialog result.
     */
    protected void showDialogWithCallback(String message, String dialogTag, MessageDialogFragment.ResultListener listener) {
        showErrorDialogWithListener(null, message, dialogTag, listener);
    }

    public void showSyncErrorDialog(String theTitle, final String message, final String dialogTag) {

        showErrorDialogWithListener(theTitle, message, dialogTag, new MessageDialogFragment.ResultListener() {

            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {

                // Cleared on any result so the next error dialog can appear.
                isErrorDialogShowing = false;

                // uiHelper is the last resumed BaseFragment. A class name containing "Customer"
                // but not "CustomerList" (e.g. CustomerDetailFragment) sends the user home and
                // finishes this activity.
                String present = TordeRioApplication.uiHelper.getClass().getCanonicalName();
                if (present.contains("Customer") && !present.contains("CustomerList")) {
                    launchHomeAndFinish();
                }

            }
        });

    }

    public void showErrorDialogWithListener(final String title, final String message, final String dialogTag, final MessageDialogFragment.ResultListener listener) {

        // At most one error dialog is queued at a time; later requests are dropped, not queued.
        if (isErrorDialogShowing)
            return;

        isErrorDialogShowing = true;

        MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                // Cleared on any result so the next error dialog can appear.
                isErrorDialogShowing = false;
                if (listener != null)
                    listener.onDialogResult(result);
            }
        });
        if (!TextUtils.isEmpty(title))
            dialog.setTitle(title);
        dialog.addBodyText(message);
        dialog.setPositiveText(getString(R.string.error_dialog_ok_button));
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(dialog, dialogTag);
        // Allowing state loss lets the dialog be added after onSaveInstanceState without an
        // IllegalStateException, at the cost of it not being restored. getActivity() must be
        // non-null here.
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows an error for a synchronization failure.
     *
     */
	@Override
	public void showSelection(DataType dataType) {
        // Returns quietly when detached. A null dataType still throws NullPointerException at the
        // switch.
        if (getActivity() == null) return;

        String theTitle = getString(R.string.data_sync_error_generic_title);
        String theErrorMsg = getString(R.string.data_sync_error_some_issue);

        // The order tag is the fallback. NOTES keeps it together with the generic texts. ORDER
        // keeps it and changes only the title and message. Any other type gets an empty tag.
        String theDialogTag = "OrderSyncFailureResolutionDialog";

        switch (dataType) {
            case CUSTOMER:
                theDialogTag = "CustomerSyncFailureResolutionDialog";
                break;
            case NOTES:
                break;
            case REMINDER:
                theDialogTag = "ReminderSyncFailureResolutionDialog";
                break;
            case ORDER:
                theTitle = getString(R.string.data_sync_error_order_title);
                theErrorMsg = getString(R.string.data_sync_error_message);
                break;
            default:
                theDialogTag = "";
        }

        if (isAdded())
            showSyncErrorDialog(theTitle, getString(R.string.data_sync_error_message, theErrorMsg), theDialogTag);

    }


    /**
     * Shows a fatal error dialog. Confirming it finishes the activity and all activities below it
     * in the task.
     *
     * @param message
     */
    protected void showFatalErrorDialog(String theTitle, final String message,
            String dialogTag) {

        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setResultListener(new MessageDialogFragment.ResultListener() {

            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                // Only a positive result acts. The activity check guards callbacks delivered after
                // the dialog has detached. finishAffinity closes every activity of this task with
                // the same affinity.
                if (result == MessageDialogFragment.DialogResult.POSITIVE) {
                    if (dialog != null && dialog.getActivity() != null) {
                        dialog.dismiss();
                        dialog.getActivity().finishAffinity();
                    }
                }
            }
        });

        if (!TextUtils.isEmpty(theTitle)) {
            dialog.setTitle(theTitle);
        }
        dialog.addBodyText(message);
        dialog.setPositiveText(getString(R.string.error_dialog_ok_button));
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(dialog, dialogTag);
        // Committed allowing state loss, as in showErrorDialogWithListener. This dialog bypasses
        // the isErrorDialogShowing guard.
        ft.commitAllowingStateLoss();
    }

    /**
     * Displays the keyboard programmatically.
     *
     * @param view The view used to focus on the virtual keyboard.
     */
    protected void showKeyboard(View view) {
        // Focus is requested first because showSoftInput targets the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Shows an alert saying the app is offline.
     *
     */
    protected void showOfflineDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.offline_dialog_title));
        dialog.addBodyText(getString(R.string.offline_dialog_message));
        dialog.setPositiveText(getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {

            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                dialog.dismiss();
            }
        });
        // show() uses a normal commit, so calling this after the activity has saved state throws
        // IllegalStateException.
        dialog.show(getActivity().getSupportFragmentManager(), "TAG_OFFLINE_DIALOG_");
    }

	@Override
	public void showTags(DataType dataType, List<? extends Clock> inbound, List<? extends Clock> local,
			MessageDialogFragment.ResultListener listener) {

		// Nothing is shown while detached. Each type gets a fresh dialog in its own field, so only
		// that type's sync method is held back while it is visible.
		if (isAdded()) {
			switch (dataType) {
			case CUSTOMER:
				// Don't pop up when app is paused
				customerConflictDialog = new MessageDialogFragment();
				showConflictDialog(getString(R.string.data_type_customer), inbound, local, listener,
                        "CustomerConflictResolutionDialog", customerConflictDialog);
				break;
			case NOTES:
				// Don't pop up when app is paused
				noteConflictDialog = new MessageDialogFragment();
				showConflictDialog(getString(R.string.data_type_note), inbound, local, listener,
                        "NoteConflictResolutionDialog", noteConflictDialog);
				break;
			case REMINDER:
				// Don't pop up when app is paused
				reminderConflictDialog = new MessageDialogFragment();
				showConflictDialog(getString(R.string.data_type_reminder), inbound, local, listener
                        , "ReminderConflictResolutionDialog", reminderConflictDialog);
				break;
			case ORDER:
				// Don't pop up when app is paused
				orderConflictDialog = new MessageDialogFragment();
				showConflictDialog(getString(R.string.data_type_order), inbound, local, listener,
                        "OrderConflictResolutionDialog", orderConflictDialog);
				break;
			default:
				break;
			}
		}

	}

	/**
     * Notifies the
     * {@link com.torderio.marykayandroid.core.ui.BaseFragment.FragmentHost}, if attached,
     * through {@link FragmentHost#onSubscriptionInactive()}.
     */
    protected void notifyHostSave() {
        // Calls the host's onHostDestroy, not a save method. It is a no-op when detached.
        if (host != null)
            host.onSubscriptionInactive();
    }

    /**
     * Pauses the app-wide sync.
     */
    public final void stopSync() {
        getSyncController().onStop();
    }
    // endregion

    // region Fragment overrides
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (getActivity() != null) {
            // Throws ClassCastException when the host activity does not implement FragmentHost.
            host = toHost(getActivity(), FragmentHost.class);
        }

        // On tablets, take a weak reference to the dual-pane controller
        if (isTablet() && context instanceof BaseDualPaneActivity) {
            BaseDualPaneActivity a = (BaseDualPaneActivity) context;
            @SuppressWarnings("unused")
            WeakReference<SearchFilter> controller = new WeakReference<SearchFilter>(a.getPaneController());
        }
    }

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() is non-null in onCreate because the fragment is attached by then.
		jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment is still attached in onDestroy, so isTablet and getActivity() resolve. With
        // no focused view, there is nothing to hide.
        AgentHub.setDefaultTag(this);
        
        // Hide the keyboard, on tablets only.
        if (isTablet()) {
        	InputMethodManager imm = (InputMethodManager)
        			this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        	View currentFocus = getActivity().getCurrentFocus();
        	if (currentFocus != null) {
        		imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        	}
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing host turns every later host call into a no-op until the next attach.
        host = null;
    }

    @Override
    public void onResume() {
    	// Records this as the current UI fragment for showSyncErrorDialog, and cancels every job
    	// this app has scheduled before calling super.onResume().
    	TordeRioApplication.uiHelper = this;
		if (jobScheduler != null) {
			jobScheduler.cancelAll();
		}
        super.onResume();
    }
    // endregion

    /**
     * Resumes the app-wide sync.
     */
    protected final void resumeSync() {
        getSyncController().onResume();
    }

    /**
     * Synchronizes the customers with the server.
     */
    public final void syncCustomers() {
        // Skips the request while the customer conflict dialog is on screen. A null field, or a
        // dialog that was never shown, lets it proceed.
        if (customerConflictDialog == null || customerConflictDialog.getDialog() == null
                || !customerConflictDialog.getDialog().isShowing()) {
            getSyncController().setAnimating(false);
        }
    }

    /**
     * Sets the auto-synchronization mode.
     */
    public final void setAutoSync(boolean autoSync) {
        getSyncController().setBusy(autoSync);
    }

    /**
     * Synchronizes the notes with the server.
     */
    public final void syncNotes() {
        if (noteConflictDialog == null || noteConflictDialog.getDialog() == null ||
                !noteConflictDialog.getDialog().isShowing()) {
            getSyncController().onDismiss();
        }
    }

    /**
     * Synchronizes the orders with the server.
     */
    public final void syncOrders() {
        // Same as syncOrdersFromIndex(0, false).
        syncOrdersFromIndex(0, false);
    }

    /**
     * Synchronizes the orders with the server starting at the given offset.
     *
     * @param offset The offset of the first order to synchronize.
     */
    public final void syncOrdersFrom(int offset) {
        if (orderConflictDialog == null || orderConflictDialog.getDialog() == null ||
                !orderConflictDialog.getDialog().isShowing()) {
            // Same gate as syncOrdersFromIndex, always with forceRemote false.
            getSyncController().onItemStateChanged(offset, false);
        }
    }

    /**
     * Synchronizes the orders with the server starting at the given offset.
     *
     * @param offset The offset of the first order to synchronize.
     * @param forceRemote Whether to force a refresh of the data from the remote server.
     */
    public final void syncOrdersFromIndex(int offset, boolean forceRemote) {
        if (orderConflictDialog == null || orderConflictDialog.getDialog() == null ||
                !orderConflictDialog.getDialog().isShowing()) {
            getSyncController().onItemStateChanged(offset, forceRemote);
        }
    }

    /**
     * These view callbacks are no-ops by default; subclasses override the ones they need.
     */
    @Override
    public void setLoading(boolean value) {

    };

    @Override
    public void showLoading() {

    };

    @Override
    public void setAcceptEnabled(boolean enabled) {

    };

    @Override
    public void setCancelEnabled(boolean enabled) {

    };

    @Override
    public void setCreateEnabled(boolean enabled) {

    };

    /**
     * BaseDualPaneActivity handles Up itself only when both panes return false here.
     */
    public boolean isDualPane() {
        return false;
    }

    @Override
    public void setItemEnabled(boolean enabled, int selection) {

    };

    @Override
    public void showFailure(SearchErrorInfo error) {
        // Only order-save and email errors produce a dialog; any other error is ignored. Both
        // dialogs share a tag and pass through the single-dialog guard.
        if (error.isOrderSaveError()) {
            String title = getString(R.string.data_sync_error_order_title);
    			String msg = getString(R.string.data_sync_error_order_customer, error.getTitle(),
    			error.getSummary());
    			showSyncErrorDialog(title, msg, "friendlydialog");
        } else if (error.isEmailError()) {
            String theTitle = getString(R.string.data_sync_error_customer_title);
        		String theErrorMsg = getString(R.string.data_sync_error_customer, error.getSummary(), error.getDetails());
        		showSyncErrorDialog(theTitle, theErrorMsg, "friendlydialog");
        }
    };

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void clearSearch() {

    }

    @Override
    public void setRefreshing(boolean refreshing) {
    };

    @Override
    public void setVisible(boolean visible) {
    };

    @Override
    public void dismissView() {
    }

    public final void cancelSync() {
        getSyncController().onPause();
    }

    public final void flushSync() {
        getSyncController().onStart();
    }

    public final void syncReminders() {
        // Skips the refresh while the reminder conflict dialog is on screen.
        if (reminderConflictDialog == null || reminderConflictDialog.getDialog() == null ||
                !reminderConflictDialog.getDialog().isShowing()) {
            getSyncController().onRefresh();
        }
    }

    /**
     * Interface definition for the host activity of any {@link BaseFragment}.
     */
    public static interface FragmentHost {
        // region FragmentHost routines
        /**
         * Called when the fragment hides its loading view.
         */
        void logout();

        /**
         * Called from {@link BaseFragment#notifyHostSave()}.
         */
        void onSubscriptionInactive();

        /**
         * Calls to the host activity that this fragment is being hidden.
         *
         * @see #showFab()
         */
        void hideFab();

        /**
         * Calls to the host activity that this fragment is being shown.
         *
         * @see #hideFab()
         */
        void showFab();

        /**
         * Determines if the Activity handles a given URI.
         *
         * @param uri A URI identifier to handle.
         * @return {@code true} if the URI is handleable, otherwise {@code false}.
         */
        boolean openUri(Uri uri);

        /**
         * Gets the display geometry, which also gives the list columns.
         *
         * @return The display geometry.
         */
        MenuGeometry getMenuGeometry();

        /**
         * Gets the floating action button.
         *
         * @return The floating action button.
         */
        FloatingActionButton getFab();
        // endregion
    }
}
