/*
 * Provides a shared base activity that sets up the toolbar, an offline banner and a floating
 * action button that expands into a radial menu of five shortcut icons. Connection state lives in
 * static fields shared by every activity. Receivers registered in onResume and removed in onPause
 * feed that state through setConnectionStatus, and updateOfflineBanner turns it into a one-off
 * dialog or a banner. onResume also checks the session and subscription; any subscription dialog
 * is held in a pending flag until onResumeFragments. onCreate must run before any menu or banner
 * method. A background-sync job is scheduled in onStop and cancelled again in onResume.
 */
package com.torderio.marykayandroid.core.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.renderscript.RenderScript;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import com.adobe.mobile.Config;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.auth.ui.LoginWebViewActivity;
import com.torderio.marykayandroid.customers.ui.CustomerListActivity;
import com.torderio.marykayandroid.packagescan.ui.PackageScanActivity;
import com.torderio.marykayandroid.sync.service.BackgroundSyncService;
import com.urbanairship.UAirship;

import java.util.concurrent.TimeUnit;

import app.analytics.AnalyticsTracker;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task3.SubscriptionCheckTask;
import app.base.AppLifecycleTracker;
import app.base.ServiceLocator;
import app.customer.controller.CustomerCreationUriHandler;
import app.deeplink.router.UriRouter;
import app.net.util.ConnectivityUtil;
import app.prefs.AppPreferences;
import app.session.AppSession;
import app.session.SessionStore;
import app.sync.SyncManager;
import app.ui.font.FontContextWrapper;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

/**
 * Base Activity class for common functionalities like setting up AppBar, FAB, Offline banner etc. All subclasses
 * should extend from this directly or indirectly.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements BaseFragment.FragmentHost, BaseDialogFragment.DialogHost {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Stagger step in milliseconds between the five icon animations, so a full stagger spans 0 to
     * 100 ms (25 * 4). Opening starts with the contact icon and closing starts with the note icon.
     */
    private static long animationDelayUnit = 25;

    // 0 = connected, 1 = no network, 2 = API down
    private static int connectionStatus = 0;

    /**
     * Set when the status changes to a non-zero value. updateOfflineBanner consumes it by clearing
     * it and showing the offline dialog once.
     */
    private static boolean offlineDialogPending = false;

    /**
     * Set once the user confirms the offline dialog, so later banner updates keep the banner
     * visible while still offline. Cleared when the status returns to 0.
     */
    private static boolean offlineBannerShown = false;

    /**
     * 30000 ms, used as the override deadline, so the sync job runs at the latest 30 s after it is
     * scheduled.
     */
    public static final long SYNC_JOB_DEADLINE = TimeUnit.SECONDS.toMillis(30);

    private Toolbar toolbar;

    private FloatingActionButton fab;
    /**
     * Built in onCreate from the display size and the status bar and action bar heights. Handed to
     * fragments through getMenuGeometry.
     */
    private MenuGeometry menuGeometry;

    /**
     * menuAnimating blocks FAB toggles and overlay touches while an open or close animation runs;
     * menuAnimatorListener clears it when the set ends. menuOpen records which way the next toggle
     * goes.
     */
    private boolean menuAnimating = false;
    private boolean menuOpen = false;

    /**
     * Set at the start of the shrink animation, so a second hideFab during the shrink does nothing
     * and showFab knows there is something to restore.
     */
    private boolean fabHidden = false;

    private View offlineBanner;

    private View menuBgOverlay;
    private LinearLayout containerWithOfflineBanner;
    private FrameLayout menuIconsContainer;

    protected ImageView fabAddContact;
    protected ImageView fabAddOrder;
    protected ImageView fabUseCamera;
    protected ImageView fabAddReminder;
    protected ImageView fabAddNote;
    /**
     * Menu circle centre, taken from the contact icon's x/y on the first open only. Every icon
     * starts from this point and returns to it on close. Later reads of getX/getY would return the
     * animated positions, which is why it is captured once.
     */
    private float menuCenterY;
    private float menuCenterX;
    private boolean menuPositionCaptured = false;

    /**
     * Created in onCreate and destroyed in onDestroy. Used only to blur the screen snapshot behind
     * the open menu.
     */
    private RenderScript renderScript;
    /**
     * Queried in onStop to decide whether the app has gone to the background and a sync job is
     * needed.
     */
    private AppLifecycleTracker syncPolicy = ServiceLocator.get(AppLifecycleTracker.class);
    private JobScheduler jobScheduler;
    private AppSession authManager = ServiceLocator.get(AppSession.class);
    /**
     * A subscription dialog requested while fragments were not resumed is recorded here and
     * replayed by onResumeFragments. Both flags are reset in onCreate.
     */
    private boolean pendingInactiveDialog;
    private boolean pendingOkDialog;
    /**
     * True between onResumeFragments and onPause. Dialogs are shown only in this window, because a
     * fragment transaction committed after state is saved throws IllegalStateException.
     */
    private boolean fragmentsResumed;
    private AnalyticsTracker configService = ServiceLocator.get(AnalyticsTracker.class);


    public BaseActivity() {
        super();
        SyncManager syncEngine = ServiceLocator.get(SyncManager.class);
    }

    /**
     * Reads the default display size in pixels and the bar heights once, in onCreate. A size
     * change after creation is not reflected unless the activity is recreated.
     */
    private void computeMenuGeometry() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        menuGeometry = new MenuGeometry(
                size.x,
                size.y,
                UiUtils.getStatusBarHeight(getApplicationContext()),
                UiUtils.getActionBarHeight(getApplicationContext()));

    }

    /**
     * Clears the highlight a tapped icon received. Runs when any menu animation set ends and again
     * when the close fade ends.
     */
    private void resetFabSelection() {
        fabAddContact.setSelected(false);
        fabAddOrder.setSelected(false);
        fabAddReminder.setSelected(false);
        fabUseCamera.setSelected(false);
        fabAddNote.setSelected(false);
    }

    /**
     * Close Menu Callback
     */
    private interface MenuCloseCallback {
        /**
         * Is called when the menu is closed.
         */
        void onClosed();
    }

    /**
     * All five icons get the listener returned by getFabClickListener; by default that is one
     * shared instance that dispatches on view id. A subclass can replace it by overriding that
     * method.
     */
    private void bindFabClickListeners() {
        fabAddContact.setOnClickListener(getFabClickListener());
        fabAddOrder.setOnClickListener(getFabClickListener());
        fabAddReminder.setOnClickListener(getFabClickListener());
        fabUseCamera.setOnClickListener(getFabClickListener());
        fabAddNote.setOnClickListener(getFabClickListener());
    }

    /**
     * Shared by both the open and close sets. At the end it re-enables toggling and clears any
     * icon selection.
     */
    private AnimatorListenerAdapter menuAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            menuAnimating = false;
            resetFabSelection();
        }
    };

    /**
     * Sets the connection status and whether the offline dialog is pending.
     *
     * @param status Connection status.
     */
    public static final void setConnectionStatus(int status) {
        // Status 0 clears both flags. For a non-zero status, a pending dialog is left pending;
        // otherwise it becomes pending only if the status differs from the previous one. Examples:
        // 0→1 sets pending; a repeated 1→1 leaves it false, so duplicate broadcasts do not reshow
        // the dialog; 1→2 sets it again because the outage kind changed.
        if (status == 0) {
            setOfflineDialogPending(false);
            setOfflineBannerShown(false);
        } else if (!isOfflineDialogPending()) {
            setOfflineDialogPending(status != connectionStatus);
        }
        // Stored only after the comparison above, which needs the previous value. Being static,
        // the status is seen by every activity.
        connectionStatus = status;
    }

    /**
     * Toggled together with container visibility by hideMenuIcons and showMenuIcons.
     */
    private void setFabItemsClickable(boolean isClickable) {
        fabAddContact.setClickable(isClickable);
        fabAddOrder.setClickable(isClickable);
        fabAddReminder.setClickable(isClickable);
        fabUseCamera.setClickable(isClickable);
        fabAddNote.setClickable(isClickable);
    }

    public static void setOfflineBannerShown(boolean shown) {
        offlineBannerShown = shown;
    }

    public static void setOfflineDialogPending(boolean pending) {
        offlineDialogPending = pending;
    }

    /**
     * Called only when the layout has a FAB, and it then requires all five icons, the icon
     * container and the overlay. The icons are looked up before onMenuViewsReady runs, so an
     * override can use them, and before listeners are bound.
     */
    private void initViews() {
        fabAddContact = (ImageView) findViewById(R.id.fab_action_add_contact);
        fabAddOrder = (ImageView) findViewById(R.id.fab_action_add_order);
        fabAddReminder = (ImageView) findViewById(R.id.fab_action_add_reminder);
        fabUseCamera = (ImageView) findViewById(R.id.fab_action_use_camera);
        fabAddNote = (ImageView) findViewById(R.id.fab_action_add_note);

        onMenuViewsReady();
        bindFabClickListeners();

        menuIconsContainer = (FrameLayout) findViewById(R.id.menu_icons_container);

        menuBgOverlay = findViewById(R.id.menu_bg_overlay);

        // Returns true for every touch, so content under the overlay never receives touches while
        // it is shown. The menu closes only when it is open and no animation is running.
        menuBgOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!menuAnimating && menuOpen) closeMenu(null);
                return true;
            }
        });

        // Waits for the first layout so the FAB and icon sizes are non-zero. The listener removes
        // itself, so the margins and paddings are computed once.
        ViewTreeObserver vto = fab.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int fabHeight = fab.getHeight();
                    int bottomCenterLine =
                            getResources().getDimensionPixelSize(R.dimen.fab_bottom_center_line);
                    int marginBottom = bottomCenterLine - fabHeight / 2;
                    int fabRightMargin = getResources().getDimensionPixelSize(R.dimen.fab_right_margin);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fab.getLayoutParams();
                    lp.setMargins(0,
                            0,
                            fabRightMargin,
                            marginBottom);

                    //compute paddings of the container , so that items in the container are at
                    // the center of container and container is right bottom to the FAB
                    int paddingBottom =
                            bottomCenterLine - fabAddContact.getHeight() / 2;
                    // Aligns the icon centres with the FAB centre, using the contact icon's size
                    // for all icons, so the five icons are expected to share one size. Example:
                    // right margin 16, FAB width 56, icon width 40 give padding 16 + (28 − 20) =
                    // 24. Icon centre 24 + 20 = 44 from the right matches FAB centre 16 + 28 = 44.
                    int paddingRight = fabRightMargin +
                                    ((fab.getWidth() / 2) - fabAddContact.getWidth() / 2);

                    menuIconsContainer.setPadding(
                            0,
                            0,
                            paddingRight,
                            paddingBottom);
                }
            });
        }
        fab.setOnClickListener(getMenuToggleListener());
    }

    /**
     * Does nothing while a dialog with this tag is showing. If the tagged fragment exists but its
     * dialog is not showing, a new dialog is created. Status 1 selects the no-network text; any
     * other value, including 0, selects the API-down text.
     */
    private void showOfflineDialog(int connectionStatus) {
        DialogFragment existingDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("TAG_OFFLINE_MESSAGING_DIALOG");
        if (existingDialog == null || (existingDialog != null && !existingDialog.getDialog().isShowing())) {
            if (getSupportFragmentManager() != null) {
                final MessageDialogFragment dialog = new MessageDialogFragment();
                // set title
                dialog.setTitle(getResources().getString(R.string.offline_messaging_dialog_title));
                if (connectionStatus == 1) {
                    // set description
                    dialog.addBodyText(getResources().getString(R.string.offline_messaging_dialog_text_no_network));
                } else {
                    // set description
                    dialog.addBodyText(getResources().getString(R.string.offline_messaging_dialog_text_api_down));
                }

                // set positive
                dialog.setPositiveText(getResources().getString(R.string.ok));

                dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        // The getActivity check skips the work if the dialog is already detached.
                        // On OK the banner fades in, is marked shown so updateOfflineBanner keeps
                        // it visible, and the onOfflineRetry hook runs.
                        if (dialog != null && dialog.getActivity() != null) {
                            dialog.dismiss();
                            //Animate offline banner
                            TransitionManager.beginDelayedTransition(containerWithOfflineBanner, new Fade());
                            offlineBanner.setVisibility(View.VISIBLE);
                            setOfflineBannerShown(true);

                            onOfflineRetry();
                        }
                    }
                });

                dialog.show(getSupportFragmentManager(), "TAG_OFFLINE_MESSAGING_DIALOG");
            }
        }

    }

    /**
     * Animates absolute x and y to the target together over 300 ms. The last argument is the start
     * delay in milliseconds.
     */
    private AnimatorSet createMoveAnimator(View view, float x, float y, long startDelayId) {
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "x", x).setDuration(300);
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "y", y).setDuration(300);

        AnimatorSet moveAnimatorSet = new AnimatorSet();
        moveAnimatorSet.setStartDelay(startDelayId);
        moveAnimatorSet.playTogether(animX, animY);
        return moveAnimatorSet;
    }

    /**
     * Point on a circle of the menu radius around the captured centre. Screen y grows downward, so
     * 270° is straight up. Example: centre (500, 1000) and radius 200 give (500, 800) at 270° and
     * (300, 1000) at 180°. The five angles 270 to 180 in 22.5° steps form a quarter arc from above
     * to left of the FAB.
     */
    private double[] computeMenuPosition(float angleDegress) {
        double[] result = new double[2];

        float radius = getResources().getDimensionPixelSize(R.dimen.menu_circle_radius);

        result[0] = (double) menuCenterX + ((double) radius) * Math.cos(Math.toRadians(angleDegress));
        result[1] = (double) menuCenterY + ((double) radius) * Math.sin(Math.toRadians(angleDegress));

        return result;
    }

    /**
     * Return the current connection status
     *
     * @return Connection status
     */
    public static final int getConnectionStatus() {
        return connectionStatus;
    }

    /** Syncs running now: the app-wide sync manager runs one at a time. */
    public static int getRunningSyncCount() {
        // Any status other than IDLE counts as one running sync.
        return ServiceLocator.get(SyncManager.class).status == SyncManager.SyncStatus.IDLE ? 0 : 1;
    }

    /**
     * Runs over the same 300 ms as the moves. Open rotates 0→135 and close 135→0, so the icon
     * returns to its starting angle.
     */
    private ObjectAnimator createRotateAnimator(View view, float from, float to) {
        return ObjectAnimator.ofFloat(view, "rotation", from, to).setDuration(300);
    }

    /**
     * Return true if we have shown a banner to the brand consultant about the connection lost.
     *
     * @return true if the offline banner was shown
     */
    public static boolean isOfflineBannerShown() {
        return offlineBannerShown;
    }

    /**
     * Indicates whether the offline messaging alert still has to be shown.
     *
     * @return true if the offline dialog is pending
     */
    public static boolean isOfflineDialogPending() {
        return offlineDialogPending;
    }

    /**
     * INVISIBLE rather than GONE keeps the container in layout, so the paddings computed at first
     * layout stay valid. hideFab calls this and showFab reverses it.
     */
    protected void hideMenuIcons() {
        menuIconsContainer.setVisibility(View.INVISIBLE);
        setFabItemsClickable(false);
    }

    /**
     * @return true if the device is tablet, false otherwise.
     */
    protected boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public MenuGeometry getMenuGeometry() {
        return menuGeometry;
    }

    @Override
    public boolean openUri(Uri uri) {
        return UriRouter.open(this, uri);
    }

    protected void showMenuIcons() {
        menuIconsContainer.setVisibility(View.VISIBLE);
        setFabItemsClickable(true);
    }

    /**
     * Without resumed fragments, only the pending flag is set. If a fragment with the shared tag
     * already exists, it returns early and leaves the flag as it was. The positive button re-runs
     * verifyAuthentication, the negative button logs out, and the dialog is dismissed afterwards
     * if still attached.
     */
    protected void showInactiveSubscriptionDialog() {
        if (fragmentsResumed) {
            Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("TAG_INACTIVE_SUBSCRIPTION");
            if (fragmentByTag != null) {
                return;
            }
            pendingInactiveDialog = false;
            if (getResources() != null && getSupportFragmentManager() != null) {
                final MessageDialogFragment dialog = new MessageDialogFragment();
                // set title
                dialog.setTitle(getResources().getString(R.string.subscription_dialog_title));

                // set description
                dialog.addBodyText(getResources().getString(R.string.subscription_dialog_body));

                // set positive
                dialog.setPositiveText(getResources().getString(R.string.subscription_dialog_check_subscription));

                // set negative
                dialog.setNegativeText(getResources().getString(R.string.subscription_dialog_log_out));

                dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        if (result == MessageDialogFragment.DialogResult.POSITIVE) {
                            verifyAuthentication();
                        } else if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
                            logout();
                        }
                        if (dialog != null && dialog.getActivity() != null) {
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show(getSupportFragmentManager(), "TAG_INACTIVE_SUBSCRIPTION");
            }
        } else {
            pendingInactiveDialog = true;
        }
    }

    /**
     * Uses the same tag as the inactive dialog, so either one blocks the other while its fragment
     * exists. It offers only an OK button that dismisses it.
     */
    protected void showOkSubscriptionDialog() {
        if (fragmentsResumed) {
            Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("TAG_INACTIVE_SUBSCRIPTION");
            if (fragmentByTag != null) {
                return;
            }
            pendingOkDialog = false;
            if (getResources() != null && getSupportFragmentManager() != null) {
                final MessageDialogFragment dialog = new MessageDialogFragment();
                // set title
                dialog.setTitle(getResources().getString(R.string.subscription_dialog_title));

                // set description
                dialog.addBodyText(getResources().getString(R.string.subscription_dialog_body));

                // set positive
                dialog.setPositiveText(getResources().getString(R.string.ok));

                dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        if (dialog != null && dialog.getActivity() != null) {
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show(getSupportFragmentManager(), "TAG_INACTIVE_SUBSCRIPTION");
            }
        } else {
            pendingOkDialog = true;
        }
    }

    /**
     * Order of precedence: a pending dialog is consumed and shown first; otherwise status 0 hides
     * the banner; otherwise the banner shows only if the user already confirmed the dialog.
     * Example: API down → status 2 sets pending → dialog shown, banner hidden until OK. Does
     * nothing when the layout has no banner.
     */
    public void updateOfflineBanner() {
        if (offlineBanner != null) {
            int currentConnectionStatus = getConnectionStatus();
            if (isOfflineDialogPending()) {
                setOfflineDialogPending(false);
                showOfflineDialog(currentConnectionStatus);
            } else if (currentConnectionStatus == 0) {
                offlineBanner.setVisibility(View.GONE);
            } else {
                if (isOfflineBannerShown()) {
                    offlineBanner.setVisibility(View.VISIBLE);
                } else {
                    offlineBanner.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hides the FAB button.
     */
    @Override
    public void hideFab() {
        // Menu icons are hidden at once, then the FAB shrinks over 250 ms and becomes GONE. The
        // FAB is made non-clickable before the animation, so it cannot be tapped while shrinking.
        if (fab != null) {
            hideMenuIcons();
            if (!fabHidden) {
                fab.setClickable(false);
                fab.animate()
                        .scaleX(0.0f)
                        .scaleY(0.0f)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(250)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                fabHidden = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                fab.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();
            }
        }
    }

    /**
     * Shows the FAB button again after it was hidden.
     */
    @Override
    public void showFab() {
        // Only acts when the FAB was hidden. It becomes VISIBLE at animation start so the scale-up
        // can be seen, and the menu icons return only when the animation ends.
        if (fab != null && fabHidden) {
            fab.setClickable(true);
            fab.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(250)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            fabHidden = false;
                            fab.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            showMenuIcons();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before super receives it, so resources and inflation for
        // this activity go through FontContextWrapper.
        super.attachBaseContext(FontContextWrapper.wrap(newBase));
    }

    /**
     * Clears the stored token. If push notifications were on, it turns them off and sets the
     * request-preference flag to true. The login screen starts in a new task that clears the back
     * stack, so back cannot return to signed-in screens.
     */
    @Override
    public void logout() {
        new SessionStore(getApplicationContext()).clearToken();
        if (UAirship.shared().getPushManager().getUserNotificationsEnabled()) {
            UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
            AppPreferences.setRequestUserNotificationPreferenceFirstTime(this, true);
        }
        Intent loginIntent = new Intent(BaseActivity.this, LoginWebViewActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the fade replaces the default exit animation. logout and
        // onBackPressed rely on the same pattern.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Does nothing when the token is expired. With a consultant, SubscriptionCheckTask runs
     * through AgentHub tagged with this activity. A null result is ignored, AUTH_OK with false
     * shows the OK subscription dialog, and any other status logs out. Without a consultant the OK
     * dialog is shown directly. It runs on resume, on connectivity broadcasts and from the
     * inactive dialog's positive button.
     */
    protected void verifyAuthentication() {
        AppSession authManager = getAuthManager();
        if (!authManager.isTokenExpired()) {
            if (authManager.getConsultant() != null) {
                // check if the subscription is expired
                final ExecutionBuilder builder =
                        AgentHub.prepareWithTag(this, new SubscriptionCheckTask(getApplicationContext()));
                builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
                    @Override
                    public void onResult(String s, AuthResult<Boolean> subscriptionValidationResult) {
                        if (subscriptionValidationResult != null) {
                            if (subscriptionValidationResult.getStatus() == AuthStatus.AUTH_OK) {
                                if (!subscriptionValidationResult.getResult().booleanValue()) {
                                    showOkSubscriptionDialog();
                                }
                            } else {
                                // Logout directly
                                logout();
                            }
                        }
                    }
                });
                builder.setCacheable(true);
                builder.build();
            } else {
                // forcing subscription dialogue
                showOkSubscriptionDialog();
            }
        }
    }

    /**
     * The flags are set first, so taps during the animation are ignored. The callback runs when
     * the 300 ms overlay fade ends, not when the icon set ends. Icons return in reverse stagger:
     * note 0, reminder 25, camera 50, order 75, contact 100 ms.
     */
    protected void closeMenu(final MenuCloseCallback callback) {

        menuAnimating = true;
        menuOpen = false;

        menuBgOverlay.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Dropping the background releases the blurred bitmap drawable set in openMenu.
                menuBgOverlay.setBackground(null);
                menuBgOverlay.setVisibility(View.GONE);
                resetFabSelection();
                if (callback != null) {
                    callback.onClosed();
                }
            }
        });

        AnimatorSet contactCloseSet = createMoveAnimator(
                fabAddContact,
                menuCenterX,
                menuCenterY,
                animationDelayUnit * 4);

        AnimatorSet orderCloseSet = createMoveAnimator(
                fabAddOrder,
                menuCenterX,
                menuCenterY,
                animationDelayUnit * 3);

        AnimatorSet cameraCloseSet = createMoveAnimator(
                fabUseCamera,
                menuCenterX,
                menuCenterY,
                animationDelayUnit * 2
        );

        AnimatorSet reminderCloseSet = createMoveAnimator(
                fabAddReminder,
                menuCenterX,
                menuCenterY,
                animationDelayUnit
        );

        AnimatorSet noteCloseSet = createMoveAnimator(
                fabAddNote,
                menuCenterX,
                menuCenterY,
                0
        );

        AnimatorSet closeAnimatorSet = new AnimatorSet();
        closeAnimatorSet.playTogether(
                contactCloseSet,
                orderCloseSet,
                cameraCloseSet,
                reminderCloseSet,
                noteCloseSet,
                createRotateAnimator(fab, 45 * 3, 0)
        );
        // Ends after about 400 ms (100 ms delay + 300 ms move), which re-enables toggling and
        // clears selection.
        closeAnimatorSet.addListener(menuAnimatorListener);
        closeAnimatorSet.start();
    }

    /**
     * Snapshots base_linear_layout and blurs it with the RenderScript from onCreate. The blurred
     * bitmap becomes the overlay background, so the open menu sits over a blurred copy of the
     * screen. Requires onCreate to have run with a FAB-bearing layout.
     */
    protected void openMenu() {
        menuAnimating = true;
        menuOpen = true;

        menuBgOverlay.setAlpha(0f);
        menuBgOverlay.setVisibility(View.VISIBLE);

        Bitmap capturedBitmap = UiUtils.captureView(findViewById(R.id.base_linear_layout));
        Bitmap result = UiUtils.blurBitmap(renderScript, capturedBitmap);

        // Only the first open reads the contact icon's position; every later close moves icons
        // back to the same centre, so reusing it keeps the circle fixed.
        if (!menuPositionCaptured) {
            menuPositionCaptured = true;
            menuCenterY = fabAddContact.getY();
            menuCenterX = fabAddContact.getX();
        }

        menuBgOverlay.setBackground(new BitmapDrawable(getResources(), result));

        // ViewPropertyAnimator keeps its listener between animations. Clearing it stops
        // closeMenu's end listener from firing after this fade-in and hiding the overlay again.
        menuBgOverlay.animate().alpha(1f).setDuration(300).setListener(null);

        // Angles run from 270° (straight up) to 180° (left) in 22.5° steps, contact first and note
        // last.
        double[] contactPos = computeMenuPosition(270);
        double[] orderPos = computeMenuPosition(270 - 22.5f);
        double[] cameraPos = computeMenuPosition(270 - 22.5f * 2);
        double[] reminderPos = computeMenuPosition(270 - 22.5f * 3);
        double[] notePos = computeMenuPosition(270 - 22.5f * 4);

        // Open stagger runs contact 0, order 25, camera 50, reminder 75, note 100 ms, the reverse
        // of the close order.
        AnimatorSet contactOpenSet = createMoveAnimator(
                fabAddContact,
                (float) contactPos[0],
                (float) contactPos[1],
                0);
        AnimatorSet orderOpenSet = createMoveAnimator(
                fabAddOrder,
                (float) orderPos[0],
                (float) orderPos[1],
                animationDelayUnit);
        AnimatorSet cameraOpenSet = createMoveAnimator(
                fabUseCamera,
                (float) cameraPos[0],
                (float) cameraPos[1],
                animationDelayUnit * 2);
        AnimatorSet reminderOpenSet = createMoveAnimator(
                fabAddReminder,
                (float) reminderPos[0],
                (float) reminderPos[1],
                animationDelayUnit * 3);
        AnimatorSet noteOpenSet = createMoveAnimator(
                fabAddNote,
                (float) notePos[0],
                (float) notePos[1],
                animationDelayUnit * 4);

        AnimatorSet openAnimatorSet = new AnimatorSet();
        openAnimatorSet.playTogether(
                contactOpenSet,
                orderOpenSet,
                cameraOpenSet,
                reminderOpenSet,
                noteOpenSet,
                createRotateAnimator(fab, 0, 135)
        );

        openAnimatorSet.addListener(menuAnimatorListener);

        openAnimatorSet.start();
    }

    /**
     * Invoked by hosted fragments; the dialog is deferred if fragments are not resumed.
     */
    @Override
    public void onSubscriptionInactive() {
        showInactiveSubscriptionDialog();
    }

    public AnalyticsTracker getConfigService() {
        return configService;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide every id looked up below. The banner, toolbar and FAB are
        // optional and null-checked, but once the FAB exists the menu views become required.
        setContentView(getLayoutResId());
        containerWithOfflineBanner = (LinearLayout) findViewById(R.id.container_with_offline_banner);
        offlineBanner = findViewById(R.id.offline_banner);
        // enable offline banner click
        if (offlineBanner != null) {
            offlineBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the text shown is adjusted: API down (2) on a device without network
                    // shows the no-network text. The stored static status is left unchanged.
                    int connectionStatus = BaseActivity.getConnectionStatus();
                    if (connectionStatus == 2 &&
                            !ConnectivityUtil.isConnected(BaseActivity.this)) {
                        connectionStatus = 1;
                    }
                    // If there is no network, update connection status to reflect that.
                    showOfflineDialog(connectionStatus);
                }
            });
        }
        // Tablets are locked to sensor landscape and phones to portrait, using the is_tablet bool
        // resource that isTablet also reads.
        if (isOrientationLocked()) {
            if (getResources().getBoolean(R.bool.is_tablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        // Computed before initViews and regardless of whether a FAB exists, so getMenuGeometry is
        // non-null after onCreate.
        computeMenuGeometry();

        fab = (FloatingActionButton) findViewById(R.id.fab);

        if (fab != null) {
            initViews();
        }

        // Created even when there is no FAB, so onDestroy can destroy it unconditionally.
        renderScript = RenderScript.create(getApplicationContext());

        jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

        pendingInactiveDialog = false;
        pendingOkDialog = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderScript != null) {
            renderScript.destroy();
        }
        AgentHub.setDefaultTag(this);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: both receivers are unregistered here and fragmentsResumed goes false,
        // so subscription dialogs requested from now on are deferred.
        super.onPause();
        Config.pauseCollectingLifecycleData();
        fragmentsResumed = false;
        unregisterReceiver(connectionReceiver);
        unregisterReceiver(apiStatusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Config.collectLifecycleData(this);
        // Runs before the receivers are registered, so every resume re-checks the session and
        // subscription at least once.
        verifyAuthentication();
        registerReceiver(connectionReceiver, new IntentFilter("connected_info"));
        registerReceiver(apiStatusReceiver, new IntentFilter("action_api_status"));
        if (offlineBanner != null) {
            // an "API down" status takes precedence over the network check
            if (getConnectionStatus() != 2) {
                // Resets the stored status from the current connectivity, which also sets or
                // clears the pending dialog through setConnectionStatus.
                if (ConnectivityUtil.isConnected(getApplicationContext())) {
                    setConnectionStatus(0);
                } else {
                    setConnectionStatus(1);
                }
            }
            updateOfflineBanner();
        }

        if (jobScheduler != null) {
            // cancelAll removes every job this app scheduled, including the background sync job
            // from onStop, since the app is in the foreground again.
            jobScheduler.cancelAll();
        }
    }

    /**
     * Handles broadcasts with action "connected_info" and ignores any without the boolean extra. A
     * connected broadcast sets status 0 even if it was 2. Each broadcast refreshes the banner and
     * re-runs verifyAuthentication.
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("is_connected")) {
                final boolean isConnected = intent.getBooleanExtra("is_connected", false);

                if (isConnected) {
                    setConnectionStatus(0);
                } else {
                    setConnectionStatus(1);
                }
                updateOfflineBanner();
                verifyAuthentication();
            }
        }
    };

    /**
     * Handles "action_api_status" broadcasts; the true default never applies because the extra's
     * presence is checked first. Up sets status 0, clearing a no-network state too, and down sets
     * 2.
     */
    BroadcastReceiver apiStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("extra_api_status_value")) {
                final boolean isApiUp = intent.getBooleanExtra("extra_api_status_value", true);

                if (isApiUp) {
                    setConnectionStatus(0);
                } else {
                    setConnectionStatus(2);
                }
                updateOfflineBanner();
            }
        }
    };

    @Override
    protected void onResumeFragments() {
        // At most one dialog is replayed, inactive first. If both were pending, pendingOkDialog
        // stays true for a later onResumeFragments.
        super.onResumeFragments();
        fragmentsResumed = true;
        if (pendingInactiveDialog) {
            showInactiveSubscriptionDialog();
        } else if (pendingOkDialog) {
            showOkSubscriptionDialog();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Config.pauseCollectingLifecycleData();
        // Schedules the sync job only when the whole app is in the background. Scheduling under
        // the same fixed job id replaces an earlier job, and with no other constraints the 30 s
        // override deadline decides when it runs.
        if (syncPolicy.isApplicationInBackground()) {
            ComponentName componentName = new ComponentName(getPackageName(),
                    BackgroundSyncService.class.getName());
            JobInfo info = new JobInfo.Builder(10230, componentName)
                    .setOverrideDeadline(SYNC_JOB_DEADLINE)
                    .build();
            jobScheduler.schedule(info);
        }

    }


    /**
     * @return Gets an object that's responsible for FAB click event handling.
     */
    protected View.OnClickListener getFabClickListener() {
        // Returns the same shared instance on every call.
        return fabActionClickListener;
    }

    private View.OnClickListener fabActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Unknown ids fall through and are ignored. Each action marks the tapped icon
            // selected; menuAnimatorListener clears the selection once the close animation
            // finishes. The add-contact tap goes through openUri and the app's URI router, not an
            // explicit intent.
            switch (v.getId()) {
                case R.id.fab_action_add_contact:
                    openUri(CustomerCreationUriHandler.createUri());
                    v.setSelected(true);
                    closeMenu(null);

                    break;
                case R.id.fab_action_use_camera:
                    // This case and the reminder and order cases start the next screen at once,
                    // while the menu is still animating closed.
                    Intent packageScanIntent = new Intent(BaseActivity.this, PackageScanActivity.class);
                    startActivity(packageScanIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    v.setSelected(true);
                    closeMenu(null);
                    break;
                case R.id.fab_action_add_reminder:
                    Intent cInentReminder = CustomerListActivity.createIntent(BaseActivity.this, 3, 1, null);
                    startActivity(cInentReminder);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    v.setSelected(true);
                    closeMenu(null);
                    break;
                case R.id.fab_action_add_order:
                    Intent cInentOrder = CustomerListActivity.createIntent(BaseActivity.this, 4, 1, null);
                    startActivity(cInentOrder);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    v.setSelected(true);
                    closeMenu(null);
                    break;
                case R.id.fab_action_add_note:
                    v.setSelected(true);
                    // Only the note action waits for the close callback, so its customer list
                    // opens after the overlay fade finishes.
                    closeMenu(new MenuCloseCallback() {
                        @Override
                        public void onClosed() {
                            Intent cInentNote = CustomerListActivity.createIntent(BaseActivity.this, 2, 1, null);
                            startActivity(cInentNote);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    });
                    v.setSelected(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns an toggle listener to capture click on the FAB and make decision on opening or closing the menu.
     *
     * @return Menu Toggle OnClickListener
     */
    protected View.OnClickListener getMenuToggleListener() {
        // Taps during an animation are ignored. A new listener instance is created on each call.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!menuAnimating) {
                    if (menuOpen) {
                        closeMenu(null);
                    } else {
                        openMenu();
                    }
                }
            }
        };
    }

    public View getOfflineBanner() {
        if (offlineBanner != null)
            return offlineBanner;
        else
            return null;
    }

    @Override
    public FloatingActionButton getFab() {
        return fab;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public AppSession getAuthManager() {
        return authManager;
    }

    /**
     * A callback to trigger any actions based on available FAB views.
     */
    protected void onMenuViewsReady() {
    }

    /**
     * A callback to trigger any actions upon offline retry
     */
    protected void onOfflineRetry() {
    }

    /**
     * @return Gets the content view layout resource id
     */
    protected int getLayoutResId() {
        // Default layout. An override must still supply the view ids onCreate and initViews look
        // up.
        return R.layout.base_activity;
    }

    /**
     * @return true if the orientation should be locked in Portrait on phone and Landscape on tablet ,
     * false otherwise .
     */
    public boolean isOrientationLocked() {
        // Default true, which makes onCreate lock orientation. Override to return false to allow
        // rotation; menu geometry is computed only once, in onCreate.
        return true;
    }
}
