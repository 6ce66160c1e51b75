/*
 * Application entry point that sets up process-wide services in onCreate and keeps shared state in
 * static fields. The steps in onCreate are ordered so later ones can rely on earlier ones. First
 * come the notification channel and the analytics instance, then the monitoring agent with the
 * configuration controller, then the library services. Next are the app context, device id,
 * lifecycle tracker and task execution policies. The first-run timestamp and push messaging come
 * last.
 */
package com.torderio.marykayandroid.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import agent.AgentManager;
import agent.registry.AgentHub;
import plugin.registry.ConfigController;
import plugin.registry.PluginRegistry;
import app.prefs.AppPreferences;
import app.base.AppLifecycleTracker;
import app.base.ServiceRegistry;
import task.cache.LooperCache;
import app.config.environment.EnvironmentRegistry;
import app.order.model.Order;

import com.dynatrace.android.agent.Dynatrace;
import com.dynatrace.android.agent.conf.AppMonConfigurationBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.TagDialogView;
import com.torderio.marykayandroid.inventory.ui.InventoryFragment;
import com.urbanairship.UAirship;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class TordeRioApplication extends Application {
	/**
	 * Starts true, while inForeground starts false; both are atomic so several threads can read
	 * and flip them.
	 */
	public static AtomicBoolean startupPending = new AtomicBoolean(true);
	public static AtomicBoolean inForeground = new AtomicBoolean(false);
	public static InventoryFragment inventoryController;
	/**
	 * Null until onCreate assigns it, so getAppContext and getLocale must not be called before
	 * then.
	 */
	private static Context appContext;
	private AppLifecycleTracker activityTracker;
	public static TagDialogView uiHelper;
	public static int launchCount;
	public static Order currentOrder;
	public static String deviceId;
	/**
	 * Read by AnalyticsEvents on every call; null until onCreate sets it.
	 */
	public static FirebaseAnalytics firebaseAnalytics;

	/**
	 * Stores the current time only while the saved last replenishment order time is still 0. The
	 * first launch stamps it, and later launches leave it as is.
	 */
	private void recordInstallTime() {
		if (AppPreferences.getLastReplenishmentOrderTime(this) == 0) {
			AppPreferences.setLastReplenishmentOrderTime(this, System.currentTimeMillis());
		}
	}

	private void createNotificationChannel2() {
		// Channels exist only from API 26. Creating a channel whose id already exists does not add
		// a second one; it only updates its name and description, so running this on every launch
		// is fine.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.channel_name);
			String description = getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);
			channel.setDescription(description);
			channel.enableVibration(true);
			// Public visibility lets notifications on this channel show their full content on the
			// lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static Locale getLocale() {
		final Configuration configuration = getAppContext().getResources().getConfiguration();
		return configuration.locale;
	}

	private void initDynatrace() {
		// The configuration controller registered below is later looked up by LoginFragment under
		// the same key, so the two key strings must stay identical.
		PluginRegistry.getInstance().init(this, false, false);

		/*
		 * Add this new configuration controller to the plugin registry.
		 */
		ConfigController organizationRegistry = new EnvironmentRegistry();
		PluginRegistry.register("TordeRioConfigurationController", organizationRegistry);

		String baseUrl;
		// Staging builds use the staging endpoint and show the selected environment's name in a
		// toast at startup.
		if (organizationRegistry.isStaging()) {
			baseUrl = "https://staging.applications.vendor.example";
			Toast.makeText(getApplicationContext(), organizationRegistry.getEnvironment().getName(), Toast.LENGTH_LONG).show();
		} else {
			baseUrl = "https://applications.vendor.example";
		}

		/*
		 * Initialize the Dynatrace agent with the application id and endpoint URL.
		 */
		Dynatrace.startup(this, new AppMonConfigurationBuilder("YOUR_DYNATRACE_APP_ID", baseUrl)
				.withCrashReporting(true)
				.buildConfiguration());
	}

	private void initLibraries() {
		ServiceRegistry.registerAll(this);
	}

	@Override
	@SuppressLint("HardwareIds")
	public void onCreate() {
		super.onCreate();
		createNotificationChannel2();

		// Assigned before anything else in startup can log analytics events.
		TordeRioApplication.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		initDynatrace();
		initLibraries();

		// Assigned only after initDynatrace and initLibraries, so code those two run cannot rely
		// on getAppContext.
		appContext = getApplicationContext();
		// This ANDROID_ID value is later sent as device_id in the login authorize URL.
		deviceId = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		activityTracker = new AppLifecycleTracker();
		registerActivityLifecycleCallbacks(activityTracker);

		/*
		 * Register lifecycle tracker with the service registry
		 */

		ServiceRegistry.registerLifecycleTracker(activityTracker);

		/*
		 * Register the task execution policies
		 */
		AgentHub.registerPolicy("uiPolicy", LooperCache.getUiLooper());
		AgentHub.registerPolicy("bgParallel", LooperCache.getDefaultLooper());
		AgentHub.registerPolicy("bgSerial", LooperCache.getKeyedLooper(AgentManager.getDefault()));

		recordInstallTime();

		// Push messaging starts last, after the rest of setup.
		UAirship.takeOff(this);
	}
}
