/*
 * Runs the home screen: while a loading heart animates, it fetches an asset catalog to choose a
 * background image, checks the subscription, and waits for the catalog sync. It then loads the
 * image and reveals the toolbar, welcome text and home buttons. Shared flags (catalogSyncing,
 * backgroundImageLoaded, orderSyncing, customerSyncing) gate the steps, and onLoadComplete runs
 * the reveal only when the catalog is idle and the image attempt is finished. Sync-completion
 * overrides update the customer, notification and low-inventory counts and start follow-up tasks.
 * Phones reveal a scrolling list, while tablets slide up a button grid.
 */
package com.torderio.marykayandroid.home.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.callback.SimpleCallback;
import agent.callback.Callback;
import app.auth.model2.UserProfile;
import app.auth.task3.SubscriptionCheckTask;
import app.assets.model.AssetCatalog;
import app.assets.model.AssetEntry;
import app.assets.task.AssetUrlTask;
import app.assets.task.AssetsTask;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.customers.model.Customer;
import app.customers.model.CustomerListFilter;
import app.sync.customers.ListFetchTask;
import app.prompts.FeedbackPrompter;
import app.db.expressdialog.ExpressDialogCountTable;
import app.inventory.task.LoadProductCountsTask;
import app.inventory.task.SyncProductsTask;
import app.reminder.model.Reminder;
import common.app.data.notifications.tasks.NotificationsTask;
import app.analytics.tags.UserTagsTask;
import app.net.util.ConnectivityUtil;
import app.prefs.AppPreferences;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.catalog.ui.CatalogSectionsActivity;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.ObservableScrollView;
import com.torderio.marykayandroid.customers.ui.CustomerListActivity;
import com.torderio.marykayandroid.expressfeedback.ui.FeedbackActivity;
import com.torderio.marykayandroid.inventory.ui.InventoryActivity;
import com.torderio.marykayandroid.notifications.ui.NewNotificationsActivity;
import com.torderio.marykayandroid.orders.ui.OrderListActivity;
import com.torderio.marykayandroid.packagescan.ui.PackageScanActivity;
import com.torderio.marykayandroid.reports.ui.ReportChooserActivity;
import com.torderio.marykayandroid.settings.SettingsActivity;
import com.torderio.marykayandroid.teltetix.ui.TelteTixActivity;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.RequestCreator;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static agent.registry.AgentHub.prepareWithTag;

/**
 * Receives ObservableScrollView scroll callbacks on phones so onScrolled can shrink the head shot
 * as the list scrolls over it.
 */
public class HomeFragment extends BaseFragment implements ObservableScrollView.ScrollCallbacks {
	private static final String logTag = HomeFragment.class.getSimpleName();

	private ImageView headShot;
	private FrameLayout pictureFrame;

	private TextView welcomeNameText;
	private TextView welcomeText;
	private RelativeLayout toolbar;
	private ObservableScrollView scrollView;
	/**
	 * Set true only when the phone scroll or the tablet slide-up finishes; later onLoadComplete
	 * calls check it so the welcome text is not shown again and the reveal does not rerun.
	 */
	private boolean welcomeAnimationDone = false;
	private FloatingActionButton fab;

	private ImageView loadingBackground;
	private ImageView heartImage;
	private Animatable heartDrawable;
	private LoadingIconController heartAnimator;

	/**
	 * Ensures the head-shot fade-in is started only once, even if onLoadComplete runs several
	 * times.
	 */
	private boolean backgroundAnimationStarted = false;

	/**
	 * Guards startProfileSync so the user tags task runs at most once for each fragment instance.
	 */
	private boolean syncStarted = false;
	/**
	 * Display height in pixels, read in onCreateView; the head-shot sizing and the frame animation
	 * both use it.
	 */
	private int screenHeight;
	/**
	 * Phone-only height of the picture area (screen minus one home row, and minus the status bar
	 * below API 21); onScrolled shrinks from this value.
	 */
	private int contentHeight;

	private ImageView searchIcon;
	private ImageView cameraIcon;

	/**
	 * customerSyncing and orderSyncing are raised together in onCatalogReady and cleared by their
	 * own completion overrides; resumeSyncIfIdle needs both cleared.
	 */
	private boolean customerSyncing = false;
	private boolean catalogSyncing = false;
	private boolean orderSyncing = false;
	private boolean backgroundImageLoaded = false;

	/**
	 * Static, so the chosen URL outlives this fragment instance within the process, and
	 * showLoading skips the asset fetch while it is non-empty.
	 */
	private static String backgroundImageUrl;

	private LinearLayout gridContainer;

	private TextView customerTotalText;
	private TextView notificationsTotalText;
	private TextView lowInventoryText;

	private UserProfile userProfile;

	private View playerBlocker;
	private int statusBarHeight;
	private LinearLayout homeList;
	/**
	 * notificationCount (unread inbox messages) and reminderCount (reminders in their window) are
	 * summed by updateNotificationTotal.
	 */
	private int notificationCount;
	private int reminderCount;

	private boolean inventoryPending;

	/**
	 * Moves the view from one of its own heights below its place (Y fraction 1.0) up to its
	 * laid-out position (0.0); only tablets use it, on the grid container.
	 */
	TranslateAnimation slideUpAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.f,
			Animation.RELATIVE_TO_SELF, 0.f,
			Animation.RELATIVE_TO_SELF, 1.f,
			Animation.RELATIVE_TO_SELF, 0.f);
	
	Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

	/**
	 * Executed when an agent in the customer total chain has succeeded.
	 */
	private Callback<List<Customer>, Void> customerCountCallback
			= new SimpleCallback<List<Customer>, Void>() {
		@Override
		public void onResult(String scope, List<Customer> customers) {

			//Update the total text view if the content is available
			if (customers != null) {
				// Shows the size of the fetched list as the customer total, so 42 customers
				// displays as "42".
				customerTotalText.setText(
						Integer.toString(customers.size()));
			}
		}
	};

	/**
	 * Executed when an agent in the reminder count chain has succeeded.
	 */
	private final Callback<List<Pair<Customer, Reminder>>, Void> reminderCallback
			= new SimpleCallback<List<Pair<Customer, Reminder>>,
			Void>() {
		@Override
		public void onResult(String s, List<Pair<Customer,
						Reminder>> customerReminderPairList) {

			// The reminder window runs from 110 days after the customer's start date up to the
			// reminder's due date, and both ends are exclusive because after/before are strict. If
			// the start is day 0 and the due date is day 130, a check on day 120 counts, while day
			// 105 or day 131 does not.
			Date currentDate;
			currentDate = new Date();
			int reminders = 0;

			Date secondsDate;
			Date reminderDate;

			//Calculate the number of current reminders to be shown
			for (Pair<Customer,
					Reminder> pair : customerReminderPairList) {

				Customer customer = pair.first;
				Reminder reminder = pair.second;

				// Pairs missing either side are skipped and do not count.
				if (customer != null && reminder != null) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(customer.getRetinolStartDate()));
					// Adds 110 days to date
					calendar.add(Calendar.DATE, 110);
					secondsDate = calendar.getTime();

					reminderDate = new Date(reminder.getDueDate());
					if (currentDate.after(secondsDate) && currentDate.before(reminderDate)) {
						reminders++;
					}
				}
			}

			//Update the reminder count and refresh the display
			reminderCount = reminders;
			// Writes the new count before refreshing, so the displayed total combines it with the
			// last known unread inbox count.
			updateNotificationTotal();
		}
	};

	private Callback<List<String>, Void> lowInventoryCallback =
			new SimpleCallback<List<String>, Void>() {
				@Override
				public void onResult(String scope, List<String> result) {

					// getResources and getString need an attached fragment, so a result that
					// arrives after detachment is dropped.
					if (getActivity() == null) {
						return;
					}

					if (result != null) {
						int count = result.size();
						// The warning is made invisible (still taking space) when no products are
						// low. A count of 3 fills the warning with the plural form for three
						// items.
						int visibility = (count > 0) ? View.VISIBLE : View.INVISIBLE;
						String countText = getResources().getQuantityString(
								R.plurals.plural_item, count, count);

						lowInventoryText.setText(getString(
								R.string.low_quantity_threshold_warning_with_count,
								countText));
						lowInventoryText.setVisibility(visibility);
					}

				}
			};

	/**
	 * Allow the inventory sync task to execute
	 */
	private Callback<Boolean, Void> inventoryCallback =
			new SimpleCallback<Boolean, Void>() {
				@Override
				public void onResult(String scope, Boolean result) {
					inventoryPending = false;
				}
			};

	/**
	 * Initiate the agent request to load product counts and low inventory warning.
	 */
	private void loadLowInventory() {
		if (getActivity() == null) {
			return;
		}

		ExecutionBuilder<List<String>, Void> builder
				= prepareWithTag(this, new LoadProductCountsTask(
				getActivity().getApplicationContext()));
		// The task's result goes to lowInventoryCallback, which sets the warning text and its
		// visibility.
		builder.onSuccess(lowInventoryCallback);
		builder.setCacheable(true);
		builder.build();
	}

	/**
	 * Calculate the number of notifications.  This includes both the
	 * reminders and in-app messages.
	 */
	private void updateNotificationTotal() {
		//Get the number of new notifications
		int total = reminderCount + notificationCount;

		//Update the view for notifications total
		notificationsTotalText.setText(Integer.toString(total));
	}

	/**
	 * Increment the express show count and, if a survey is due, show the
	 * feedback dialog.
	 */
	private void checkFeedbackPrompt() {
		if (getActivity() == null) {
			return;
		}
		// The stored count is read before it is incremented, and the threshold test uses the
		// earlier value. Starting from 0, the 21st call sees 20 and may show the dialog. If no
		// survey is due the count keeps climbing, so the dialog appears on the first later call
		// where a survey is due and a connection exists.
		int express_show_count = getExpressShowCount();
		updateExpressShowCount(express_show_count + 1);

		//If a survey is due, a connection is available and the show count has reached the threshold, show the feedback dialog
		if (AppPreferences.isShouldShowSurvey(getActivity())
				&& ConnectivityUtil.isConnected(getActivity().getApplicationContext())
				&& express_show_count >= 20) {
			// Clears the survey flag and resets the count to 0, so the cycle of 20 starts over
			// after the dialog is shown.
			AppPreferences.setShouldShowSurvey(getActivity(), false);
			showFeedbackDialog();
			updateExpressShowCount(0);
		}
	}

	/**
	 * Start the tag sync once orders and customers are no longer syncing.
	 */
	private synchronized void resumeSyncIfIdle() {
		// Called from both the order and the customer completion overrides, so whichever finishes
		// second starts the sync. synchronized keeps the two flag reads consistent with the writes
		// in onCatalogReady.
		if (!orderSyncing && !customerSyncing) {
			startSync();
		}
	}

	/**
	 * Hide the heart image and stop its loading animation.
	 */
	private void showCatalogSyncProgress(boolean show) {
		// Only toggles visibility; the heart's drawable keeps animating until hideHeartImage stops
		// heartAnimator.
		heartImage.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void hideHeartImage() {
		if (heartImage != null) {
			heartImage.setVisibility(View.GONE);
		}
		// heartAnimator is created in onCreateView, so this must run only after the view exists.
		heartAnimator.stop();
	}

	private synchronized void onCatalogReady() {
		// Runs only after setRefreshing has cleared catalogSyncing. Both sync flags are raised
		// before their syncs start, so resumeSyncIfIdle waits for both to report.
		// loadBackgroundImage eventually calls onBackgroundImageLoaded, which leads to
		// onLoadComplete.
		if (!catalogSyncing) {
			loadBackgroundImage(backgroundImageUrl);
			orderSyncing = true;
			syncOrders();
			setAutoSync(false);
			customerSyncing = true;
			syncCustomers();
			syncReminders();
		}
	}

	private void onBackgroundImageLoaded() {
		// The flag is set before onLoadComplete so its check sees the image step as done, whether
		// or not the image was actually fetched.
		backgroundImageLoaded = true;
		onLoadComplete();
	}

	/**
	 * Execute the task to load the number of customers to be displayed.
	 */
	private void loadCustomerCount() {
		// The filter list is built before the activity check, but the task is started only while
		// the fragment is attached.
		List<CustomerListFilter> list = new ArrayList<CustomerListFilter>();

		CustomerListFilter filter = new CustomerListFilter(5);
		filter.setIncludeInactive(false);
		list.add(filter);

		if (getActivity() == null) {
			return;
		}

		ExecutionBuilder<List<Customer>, Void> builder
				= prepareWithTag(this, new ListFetchTask(
				getActivity().getApplicationContext(),
				1,
				list));
		// Results go to customerCountCallback, which shows the list size as the total.
		builder.onSuccess(customerCountCallback);
		builder.setCacheable(true);
		builder.build();
	}

	/**
	 * Get the current express dialog show count.
	 *
	 * @return The count from the database.
	 */
	private int getExpressShowCount() {
		int count = 0;
		Cursor cursor = getContext()
				.getContentResolver()
				.query(ExpressDialogCountTable.CONTENT_URI, null, null, null, null);

		if (cursor != null) {
			// Only the first row's "count" column is read. If the table has no row, one is
			// inserted with 0 so that updateExpressShowCount has a row to update, and 0 is
			// returned. A null cursor also returns 0 but inserts nothing.
			if (cursor.moveToNext()) {
				count = cursor.getInt(cursor
						.getColumnIndexOrThrow("count"));
				String msg = "[getExpressShowCount] with count: " + count;
			} else {
				ContentValues values = new ContentValues();

				values.put("count", 0);
				getContext().getContentResolver()
						.insert(ExpressDialogCountTable.CONTENT_URI, values);
			}
			cursor.close();
		}

		return count;
	}



	private void onHomeButtonClicked(int buttonId) {
		// Every click is tracked before dispatch, including ids that match no case; those are only
		// tracked.
		AnalyticsEvents.trackHomeButton(buttonId);

		Intent intent;
		switch (buttonId) {
			case R.id.home_button_orders: {
				intent = new Intent(getActivity(), OrderListActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.home_button_inventory: {
				intent = new Intent(getActivity(), InventoryActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.home_button_6_things: {
				intent = new Intent(getActivity(), TelteTixActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.home_button_customers: {
				// Uses the fragment's own startActivity with an intent built by
				// CustomerListActivity's factory, unlike the other buttons.
				startActivity(CustomerListActivity.createIntent(getActivity(), 1, 1, null));
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.home_button_notifications: {
				intent = new Intent(getActivity(), NewNotificationsActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.home_button_catalog: {
				intent = new Intent(getActivity(), CatalogSectionsActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.home_button_reports: {
				// Reports open only when no sync is running and a connection exists; otherwise an
				// error dialog with the unavailable message is shown.
				if (BaseActivity.getRunningSyncCount() == 0 && ConnectivityUtil.isConnected(getActivity())) {
					intent = new Intent(getActivity(), ReportChooserActivity.class);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					showSimpleError(getString(R.string.reports_unavailable_message), "TAG_REPORTS_UNAVAILABLE");
				}
				break;
			}
			case R.id.home_button_settings: {
				intent = new Intent(getActivity(), SettingsActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}

		}
	}

	/**
	 * Loads the background image from the offline cache and falls back to the
	 * network.  Marks the image as loaded whether or not it could be fetched.
	 *
	 * @param url The url from which to fetch the image.
	 */
	private void loadBackgroundImage(final String url) {

		String msg = "[loadBackGroundImage] url " + url;

		// An empty URL or an image already loaded goes straight to onBackgroundImageLoaded, so the
		// loading screen can still finish without an image.
		if (TextUtils.isEmpty(url) || backgroundImageLoaded) {
			onBackgroundImageLoaded();
			return;
		}

		RequestCreator requestCreator = getPicasso().load(url);
		// The first attempt uses only the Picasso cache (OFFLINE). On failure, a second request
		// without that policy may go to the network, and both of its outcomes mark the image as
		// loaded.
		requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
		requestCreator.into(headShot, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				onBackgroundImageLoaded();
			}

			@Override
			public void onError(Exception e) {

				getPicasso().load(url).into(headShot, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						onBackgroundImageLoaded();
					}

					@Override
					public void onError(Exception e) {
						onBackgroundImageLoaded();
					}
				});
			}
		});
	}

	/**
	 * Execute task to check if user is authorized
	 */
	private void checkAuthorization() {

		// The profile is read before the attachment check so onLoadComplete can show the first
		// name even if the task is skipped.
		userProfile = getSyncRepository().getConsultant();

		if (getActivity() == null) {
			return;
		}

		ExecutionBuilder<AuthResult<Boolean>, Void> builder
				= prepareWithTag(this, new SubscriptionCheckTask(
				getActivity().getApplicationContext()));
		builder.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
			@Override
			public void onResult(String scope, AuthResult<Boolean> result) {
				// AUTH_OK with true calls onAuthorized and AUTH_OK with false calls
				// onUnauthorized; any other status just ends the loading state through
				// hideLoading.
				if (result.getStatus() == AuthStatus.AUTH_OK) {
					if (result.getResult()) {
						onAuthorized();
					} else {
						onUnauthorized();
					}
				} else {
					hideLoading();
				}
			}
		});
		builder.setCacheable(true);
		builder.build();
	}

	private void syncBackgroundImage(AssetEntry entry) {
		if (getContext() == null) {
			return;
		}
		// Despite the method's name, this keeps the stored order receipt template current, using
		// the entry's value as its last-modified marker.
		String lastModified = AppPreferences.getOrderReceiptTemplateLastModifiedTime(getContext());
		String template = AppPreferences.getOrderReceiptTemplate(getContext());
		// Refetches when the marker changed or no template is stored. The marker is saved before
		// the fetch, so if the fetch returns empty, the empty-template check still triggers a
		// refetch on the next call.
		if (!entry.getValue().equals(lastModified) || TextUtils.isEmpty(template)) {
			AppPreferences.setOrderReceiptTemplateLastModifiedTime(getContext(), entry.getValue());
			ExecutionBuilder<String, Void> builder = AgentHub.prepareWithTag(this,
					new AssetUrlTask(getContext().getApplicationContext(), entry.getKey()));

			builder.onSuccess(new SimpleCallback<String, Void>() {
				@Override
				public void onResult(String tag, String template) {
					// An empty result leaves any previously stored template in place.
					if (!TextUtils.isEmpty(template)) {
						AppPreferences.setOrderReceiptTemplate(getContext(), template);
					}
				}
			});

			builder.build();
		}
	}

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	private synchronized void onLoadComplete() {

		String msg = "[onLoadComplete] with mProductCatalogSync = " + catalogSyncing
				+ " and mBackgroundImageHasLoaded = " + backgroundImageLoaded;

		// Returns until the catalog sync has finished and the image attempt is done; whichever of
		// the two completes last carries on past this point.
		if (catalogSyncing || !backgroundImageLoaded) {
			//Still loading
			return;
		}

		// Turns on user push notifications and starts the once-only profile sync before the UI
		// transition.
		UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
		startProfileSync();

		//Transition to the main UI
		hideHeartImage();

		loadLowInventory();

		((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).setMargins(0, statusBarHeight, 0, 0);
		toolbar.setVisibility(View.VISIBLE);

		if (!welcomeAnimationDone) {
			welcomeText.setVisibility(View.VISIBLE);
			welcomeNameText.setVisibility(View.VISIBLE);
		}

		if (userProfile != null && userProfile.getFirstName() != null) {
			welcomeNameText.setText(userProfile.getFirstName());
		}

		loadingBackground.setVisibility(View.INVISIBLE);

		// The listener is replaced on each call, but the animation starts only once because of
		// backgroundAnimationStarted.
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());
		fadeInAnimation.setDuration(2000);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				//Transition the welcome text out to reveal the buttons
				if (!welcomeAnimationDone) {

					// Phones scroll the list into view and stop here; the tablet path below is
					// reached only on tablets.
					if(!isTablet()) {
						animateContentScroll();
						return;
					}

					slideUpAnimation.setDuration(1000);
					// fillAfter keeps the grid at its final position after the slide-up ends.
					slideUpAnimation.setFillAfter(true);

					slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// The picture frame shrinks while the grid slides up, and both run for
							// 1000 ms.
							animatePictureFrame();
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							fab.setVisibility(View.VISIBLE);
							notifyHostResume();
							welcomeText.setVisibility(View.INVISIBLE);
							welcomeNameText.setVisibility(View.INVISIBLE);
							welcomeAnimationDone = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					gridContainer.startAnimation(slideUpAnimation);

					// Made visible right after the animation starts, so the grid appears already
					// at its start offset instead of flashing in place.
					gridContainer.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		if (!backgroundAnimationStarted) {
			backgroundAnimationStarted = true;
			headShot.startAnimation(fadeInAnimation);
		}
	}

	/**
	 * Shows a dialog giving the user the option to start the feedback
	 * activity.
	 */

	private void showFeedbackDialog() {

		final MessageDialogFragment dialogFragment = new MessageDialogFragment();
		// Requires an attached activity; checkFeedbackPrompt, the only caller, returns early when
		// it is null.
		dialogFragment.setTitle(getActivity().getResources().getString(R.string.feedback_dialog_title));
		dialogFragment.addBodyText(
				getActivity().getResources().getString(R.string.feedback_dialog_message));
		dialogFragment.setNeutralText(
				getActivity().getResources().getString(R.string.feedback_dialog_neutral_button_text));
		dialogFragment.setPositiveText(
				getActivity().getResources().getString(R.string.feedback_dialog_positive_button_text));
		dialogFragment.setTextSize(MessageDialogFragment.DialogTextSize.SMALL);
		dialogFragment.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				// A positive answer records the first survey and opens FeedbackActivity. For any
				// answer given while attached, the launch-count flag and the rating prompt below
				// are also handled.
				if (getActivity() != null) {
					if (result == MessageDialogFragment.DialogResult.POSITIVE) {
						if (!AppPreferences.isHasDoneFirstSurvey(getActivity())) {
							AppPreferences.setHasDoneFirstSurvey(getActivity(), true);
						}

						//Start Feedback Activity
						Intent intent = new Intent(getActivity(), FeedbackActivity.class);
						getActivity().startActivity(intent);
					}



					// Once the app launch count reaches 40, the launch survey flag is set, but
					// only the first time.
					if (AppPreferences.getAppLaunchCount(getActivity())
							>= 40
							&& !AppPreferences.isHasTwentiethAppLaunchSurvey(getActivity())) {
						AppPreferences.setHasTwentiethAppLaunchSurvey(getActivity(), true);
					}

					//Schedule the rating prompt
					FeedbackPrompter.scheduleRatingPrompt(getActivity());
				}

				// Dismisses the dialog even when the fragment is no longer attached.
				dialogFragment.dismiss();
			}
		});

		dialogFragment.show(getActivity().getSupportFragmentManager(), "TAG_FEEDBACK_DIALOG");
	}

	private void onUnauthorized() {
		notifyHostSave();
	}

	private void onAuthorized() {
		// Raising catalogSyncing makes onLoadComplete wait until setRefreshing clears it after the
		// catalog sync.
		catalogSyncing = true;
		cancelSync();
	}

	/**
	 * Update the "times shown" count for the Express FeedbackActivity dialog
	 */
	private void updateExpressShowCount(int count) {

		String msg = "[updateExpressShowCount] by count: " + count;

		ContentValues values = new ContentValues();
		values.put("count", count);

		// A null selection applies the new count to every row of the table, which
		// getExpressShowCount keeps at a single row.
		int raw = getContext()
				.getContentResolver()
				.update(
						ExpressDialogCountTable.CONTENT_URI,
						values,
						null,
						null
				);
		String msg_raw = "[updateExpressShowCount] raw affected: " + raw;
	}

	@Override
	public void onTouchPressed() {
	}

	@Override
	public void onTouchReleased() {
	}

	@Override
	public void setCreateEnabled(boolean success) {
		String msg = "[onTagListSyncComplete] " + success;
	}

	public void onProductCountsChanged() {
		loadLowInventory();
	}

	@Override
	public void onScrolled(int scrolledY) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headShot.getLayoutParams();
		// The ratio times screenHeight reduces to contentHeight, apart from float rounding, so the
		// height is contentHeight minus the scroll offset. With contentHeight 1720 and a scroll of
		// 300, the head shot becomes 1420 px tall.
		params.height = (int) (((float) contentHeight / (float) screenHeight) * screenHeight - scrolledY);
		headShot.setLayoutParams(params);
	}

	@Override
	public void setAcceptEnabled(boolean success) {
		String msg = "[onNoteListSyncComplete] " + success;
	}

	/**
	 * Scrolls the home list into view and then reveals the floating action button.
	 */
	public void animateContentScroll() {
		// The target is two and a half row heights, so 200 px rows give a scroll position of 500.
		// The scroll is animated from the current position over 500 ms.
		int scrollTarget = (int) (getResources().getDimension(R.dimen.home_row_height) * 2.5f);

		ValueAnimator animator = ValueAnimator.ofInt(scrollView.getScrollY(), scrollTarget);
		animator.setDuration(500);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();
				scrollView.scrollTo(0, value);
			}
		});

		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The list is made visible only as the scroll begins, so it appears while the
				// welcome text moves away.
				homeList.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				fab.setVisibility(View.VISIBLE);
				notifyHostResume();
				// Until this point, the blocker made clickable in onCreateView swallows touches;
				// turning clickability off lets taps reach the buttons.
				playerBlocker.setClickable(false);
				welcomeText.setVisibility(View.INVISIBLE);
				welcomeNameText.setVisibility(View.INVISIBLE);
				welcomeAnimationDone = true;
				// Phone counterpart of animatePictureFrame's end step: the one-time notification
				// prompt follows the reveal.
				showNotificationPermissionDialog();
			}
		});

		animator.start();
	}

	@Override
	public void showLoading() {
		registerPushAlias();

		//Fetch the assets only while the background image url is unknown.
		if (TextUtils.isEmpty(backgroundImageUrl) && getActivity() != null) {
			ExecutionBuilder<AuthResult<AssetCatalog>, Void> builder = prepareWithTag(this,
					new AssetsTask(getActivity().getApplicationContext()));
			builder.onSuccess(
					new SimpleCallback<AuthResult<AssetCatalog>, Void>() {
						@Override
						public void onResult(String scope, AuthResult<AssetCatalog> result) {
							if (result.getStatus() == AuthStatus.AUTH_OK) {
								AssetCatalog catalog = result.getResult();
								if (catalog != null) {
									// A random entry supplies the image. Its value is appended as
									// a ts query parameter, so a changed value yields a distinct
									// URL. The URL is saved to preferences, and the catalog's
									// fallback entry goes to syncBackgroundImage.
									AssetEntry entry = catalog.pickRandom();
									backgroundImageUrl = entry.getKey() + "?ts=" + entry.getValue();
									AppPreferences.setHomeScreenImgUrl(getContext(), backgroundImageUrl);
									syncBackgroundImage(catalog.getFallback());
								} else {
									// With no catalog, the last saved URL is reused, which may
									// still be empty; loadBackgroundImage then skips loading.
									backgroundImageUrl = AppPreferences.getHomeScreenImgUrl(getActivity().getApplicationContext());
								}
								stopSync();
							} else {
								// A failed status ends loading without choosing an image or
								// calling stopSync.
								hideLoading();
							}
						}
					}
			);

			builder.build();
		} else {
			stopSync();
		}
	}

	/**
	 * Animates picture frame.
	 */
	public void animatePictureFrame() {

		// Shrinks the head shot from full screen height by up to 20%. With screenHeight 2000, the
		// padding is 400, so at value 500 the height is 1800 and at the end it is 1600.
		int additionalPadding = (int) (screenHeight * 0.2f);

		final ValueAnimator animator = ValueAnimator.ofInt(0, 1000);
		animator.setDuration(1000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Integer value = (Integer) valueAnimator.getAnimatedValue();
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headShot.getLayoutParams();
				params.height = (int) (screenHeight - (value / 1000f) * additionalPadding);

				headShot.setLayoutParams(params);
			}
		});

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Tablet counterpart of animateContentScroll's end step, which offers the one-time
				// notification prompt.
				showNotificationPermissionDialog();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		animator.start();
	}

	@Override
	public void dismissView() {
		checkAuthorization();
	}

	/**
	 * Asks the user once to enable notifications in the app settings.
	 */
	public void showNotificationPermissionDialog() {
		// The preference stays true until any answer is given, so the prompt appears once unless
		// it is left without a result.
		if (!AppPreferences.isRequestUserNotificationPreferenceFirstTime(getActivity())) {
			return;
		}

		final MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.addBodyText(getString(R.string.notifications_permissions_request_message));
		dialog.setNegativeText(getString(R.string.ok));
		dialog.setPositiveText(getString(R.string.app_settings));
		dialog.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {

				if (result == MessageDialogFragment.DialogResult.POSITIVE) {
					//Start the settings activity
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// Opens the system app details screen for this package, where notifications
					// can be enabled.
					intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
					startActivity(intent);

				} else if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
					dialog.dismiss();
				}
				// Cleared for every result, so the user is asked only once.
				AppPreferences.setRequestUserNotificationPreferenceFirstTime(getActivity(), false);
			}
		});

		dialog.show(getActivity().getSupportFragmentManager(), "TAG_USER_NOTIFICATION_REQUEST_DIALOG");

	}

	/**
	 * Start a task that will update the tag and status information for the current user
	 */
	public void startProfileSync() {
		// syncStarted is set only after the attachment check, so a detached call leaves it false
		// and a later call can still start the task.
		if (syncStarted) {
			return;
		}

		if (getActivity() == null) {
			return;
		}

		syncStarted = true;

		ExecutionBuilder<Void,Void> builder = prepareWithTag(this,
				new UserTagsTask(getActivity().getApplicationContext()));
		// The success callback is empty; the task's side effects are all that matter here.
		builder.onSuccess(new SimpleCallback<>());
		builder.setCacheable(true);
		builder.build();

	}

	@Override
	public void setLoading(boolean success) {
		String msg = "[onCustomerListSyncComplete] " + success;
		// Clears customerSyncing, starts the notes sync, lets resumeSyncIfIdle start the follow-up
		// if orders are also done, and refreshes the customer total.
		customerSyncing = false;
		syncNotes();
		resumeSyncIfIdle();
		loadCustomerCount();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Log the analytics event for the page load
		getAppSettings().trackState("Home");

		// Lays content out behind a transparent status bar; onLoadComplete offsets the toolbar to
		// match.
		getActivity().getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The phone layout is always inflated first and replaced by the tablet layout on tablets.
		View rootView = inflater
				.inflate(R.layout.home_fragment, container, false);

		if(isTablet()){
			rootView = inflater
					.inflate(R.layout.home_fragment_tablet, container, false);
		}

		headShot = (ImageView) rootView.findViewById(R.id.home_head_shot);

		homeList = (LinearLayout) rootView.findViewById(R.id.home_list);

		pictureFrame = (FrameLayout) rootView.findViewById(R.id.home_picture_frame);
		ImageView toolbarLogo = (ImageView) rootView.findViewById(R.id.home_tool_bar_logo);
		searchIcon = (ImageView) rootView.findViewById(R.id.home_search_icon);
		cameraIcon = (ImageView) rootView.findViewById(R.id.home_camera_icon);
		welcomeNameText = (TextView) rootView.findViewById(R.id.home_welcome_name);
		welcomeText = (TextView) rootView.findViewById(R.id.home_welcome_text);
		loadingBackground = (ImageView) rootView.findViewById(R.id.home_loading_background);
		heartImage = (ImageView) rootView.findViewById(R.id.home_heart_image);
		toolbar = (RelativeLayout) rootView.findViewById(R.id.home_toolbar);
		// The FAB belongs to the activity's layout, not this fragment's view, and stays hidden
		// until the reveal finishes.
		fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		customerTotalText = (TextView) rootView.findViewById(R.id.home_customer_total);
		notificationsTotalText = (TextView) rootView.findViewById(R.id.home_notifications_total);
		lowInventoryText = (TextView) rootView.findViewById(R.id.home_low_inventory);

		// scrollView and playerBlocker exist only on phones and stay null on tablets, so
		// animateContentScroll and onScrolled belong to the phone path only.
		if (!isTablet()) {
			scrollView = (ObservableScrollView) rootView.findViewById(R.id.home_scroll);
			scrollView.setCallbacks(this);
			scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			scrollView.setVerticalScrollBarEnabled(false);


			playerBlocker = rootView.findViewById(R.id.home_player_blocker);
			playerBlocker.setClickable(true);
		}

		/*
		Calculate the status bar height
		 */
		statusBarHeight = getStatusBarHeight();

		// These stay hidden until onLoadComplete and the reveal animations show them.
		toolbar.setVisibility(View.INVISIBLE);
		welcomeText.setVisibility(View.INVISIBLE);
		welcomeNameText.setVisibility(View.INVISIBLE);
		fab.setVisibility(View.INVISIBLE);

		notifyHostPause();

		//Setup the heart animation controller
		heartDrawable = (Animatable) heartImage.getDrawable();
		heartAnimator = new LoadingIconController(heartDrawable);
		heartAnimator.start();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;

		//Setup the button behavior.
		if(isTablet()){
			GridLayout grid = (GridLayout) rootView.findViewById(R.id.home_grid);
			gridContainer = (LinearLayout) rootView.findViewById(R.id.home_grid_container);
			gridContainer.setVisibility(View.INVISIBLE);
			// Each grid child is cast to LinearLayout, and its view id selects the action in
			// onHomeButtonClicked.
			if(grid != null) {
				int childCount = grid.getChildCount();
				for(int i = 0; i < childCount;i++) {
					((LinearLayout) grid.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							onHomeButtonClicked(view.getId());
						}
					});
				}
			}
		} else {
			headShot.setMinimumHeight(screenHeight);
			pictureFrame.setMinimumHeight(screenHeight);
			homeList.setVisibility(View.INVISIBLE);
			// Below API 21, the status bar dimension is also subtracted. For a 1920 px screen with
			// 200 px rows, API 21+ gives 1720 px.
			if (Build.VERSION.SDK_INT >= 21) {
				contentHeight = (int) (screenHeight - getResources().getDimension(R.dimen.home_row_height));
				pictureFrame.setMinimumHeight(contentHeight);
			} else {
				contentHeight = (int) (screenHeight - getResources().getDimension(R.dimen.home_row_height) - getResources().getDimension(R.dimen.status_bar_height));
				pictureFrame.setMinimumHeight(contentHeight);
			}

			int childCount = homeList.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = homeList.getChildAt(i);
				child.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						onHomeButtonClicked(view.getId());
					}
				});
			}

			View spacer = rootView.findViewById(R.id.fab_space);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
			// Adds bottom margin to the spacer so the last row can scroll clear of the FAB.
			params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.fab_bottom_center_line));

		}
		//Set behavior of camera button
		cameraIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), PackageScanActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		searchIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		//Perform the express feedback checks when resuming
		checkFeedbackPrompt();

		//Get the number of new notifications
		notificationCount = UAirship.shared().getInbox().getUnreadCount();
		// Reminders keep their last computed value; only the unread inbox part is refreshed on
		// each resume.
		updateNotificationTotal();
	}

	@Override
	public void onStart() {
		super.onStart();

		//Check for authorization whenever starting the fragment
		resumeSync();
	}

	/**
	 * Look up the status bar height from the system resources.
	 */
	public int getStatusBarHeight() {
		int result = 0;

		// Looks up the platform's own status bar dimension by name; if it is not found, 0 is
		// returned and the toolbar gets no top offset.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}

		return result;
	}

	/**
	 * Update the UI components after a order list sync completes
	 */
	@Override
	public void setItemEnabled(boolean success, int count) {

		String msg = "[onOrderListSyncComplete] " + success;
		super.setItemEnabled(success, count);

		// Clears orderSyncing, reloads the low-inventory warning and lets resumeSyncIfIdle
		// continue once customers are also done.
		orderSyncing = false;
		loadLowInventory();

		resumeSyncIfIdle();
	}

	@Override
	public void setCancelEnabled(boolean success) {

		String msg = "[onInventorySyncComplete] " + success;

		if (getActivity() == null) {
			return;
		}

		// Only a successful result starts SyncProductsTask; a failure does nothing further.
		if (success) {
			ExecutionBuilder<Boolean, Void> builder
					= prepareWithTag(this, new SyncProductsTask(
					getActivity().getApplicationContext()));
			builder.onSuccess(inventoryCallback);
			builder.build();
		}
	}

	@Override
	public void setRefreshing(boolean success) {
		String msg = "[onProductCatalogSyncComplete] " + success;

		//Update the UI
		super.setRefreshing(success);
		// catalogSyncing is cleared before onCatalogReady, because that method proceeds only when
		// the flag is false.
		catalogSyncing = false;
		showCatalogSyncProgress(false);
		onCatalogReady();
	}

	@Override
	public void setVisible(boolean success) {
		String msg = "[onReminderListSyncComplete] " + success;

		// The reminder task runs whatever the success value, and its pairs are counted by
		// reminderCallback.
		ExecutionBuilder<List<Pair<Customer, Reminder>>, Void> builder
				= prepareWithTag(this, new NotificationsTask());
		builder.onSuccess(reminderCallback);
		builder.setCacheable(true);
		builder.build();
	}

}
