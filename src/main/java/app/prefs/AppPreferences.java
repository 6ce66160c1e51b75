/*
 * Reads and writes named values in one private SharedPreferences file, each through a static
 * getter and setter pair that gets the file from the given Context on every call. Setters use
 * apply, so the in-memory value changes at once and the disk write happens in the background. The
 * default passed to each getter decides what an unset key means: true for first-time flags, false
 * for has-done flags, 0 for counters and timestamps, and null for strings. clearAll empties the
 * whole file, after which every getter returns its default again.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's plain (unencrypted) preferences: first-time flags, counters and cached values.
 */
public class AppPreferences {

    /**
     * Renaming this file would start from an empty file and lose every stored value, because the
     * old file would no longer be read.
     */
    private static final String PREFS_NAME = "tordeRioAppPreferences";

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app. The Context only locates the
        // file, so any Context of the app reaches the same values.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void clearAll(Context context) {
        // Removes every key at once. Later reads return the defaults, so first-time flags are true
        // again and counters restart at 0.
        prefs(context).edit().clear().apply();
    }

    /**
     * First-time flags default to true, so after a fresh install or a cleared file each event
     * counts as not yet seen until its setter stores false.
     */
    public static boolean isAddCustomerFirstTime(Context context) {
        return prefs(context).getBoolean("AddCustomerFirstTime", true);
    }

    public static void setAddCustomerFirstTime(Context context, boolean value) {
        prefs(context).edit().putBoolean("AddCustomerFirstTime", value).apply();
    }

    public static boolean isAddInventoryItemFirstTime(Context context) {
        return prefs(context).getBoolean("AddInventoryItemFirstTime", true);
    }

    public static void setAddInventoryItemFirstTime(Context context, boolean value) {
        prefs(context).edit().putBoolean("AddInventoryItemFirstTime", value).apply();
    }

    /**
     * Like the other first-time flags, this is only a stored boolean. Nothing here counts
     * launches, so setting it at the right launch is up to the caller.
     */
    public static boolean isFifthAppLaunchFirstTime(Context context) {
        return prefs(context).getBoolean("FifthAppLaunchFirstTime", true);
    }

    public static void setFifthAppLaunchFirstTime(Context context, boolean value) {
        prefs(context).edit().putBoolean("FifthAppLaunchFirstTime", value).apply();
    }

    public static boolean isFirstContactsPermissionRequest(Context context) {
        return prefs(context).getBoolean("FirstContactsPermissionRequest", true);
    }

    public static void setFirstContactsPermissionRequest(Context context, boolean value) {
        prefs(context).edit().putBoolean("FirstContactsPermissionRequest", value).apply();
    }

    public static boolean isFirstLongPress(Context context) {
        return prefs(context).getBoolean("FirstLongPress", true);
    }

    public static void setFirstLongPress(Context context, boolean value) {
        prefs(context).edit().putBoolean("FirstLongPress", value).apply();
    }

    public static boolean isFirstMapLaunch(Context context) {
        return prefs(context).getBoolean("FirstMapLaunch", true);
    }

    public static void setFirstMapLaunch(Context context, boolean value) {
        prefs(context).edit().putBoolean("FirstMapLaunch", value).apply();
    }

    public static boolean isFirstSmsUsage(Context context) {
        return prefs(context).getBoolean("FirstSmsUsage", true);
    }

    public static void setFirstSmsUsage(Context context, boolean value) {
        prefs(context).edit().putBoolean("FirstSmsUsage", value).apply();
    }

    public static boolean isRequestCameraPermissionFirstTime(Context context) {
        return prefs(context).getBoolean("RequestCameraPermissionFirstTime", true);
    }

    public static void setRequestCameraPermissionFirstTime(Context context, boolean value) {
        prefs(context).edit().putBoolean("RequestCameraPermissionFirstTime", value).apply();
    }

    public static boolean isRequestPackageScanTutorialFirstTime(Context context) {
        return prefs(context).getBoolean("RequestPackageScanTutorialFirstTime", true);
    }

    public static void setRequestPackageScanTutorialFirstTime(Context context, boolean value) {
        prefs(context).edit().putBoolean("RequestPackageScanTutorialFirstTime", value).apply();
    }

    public static boolean isRequestUserNotificationPreferenceFirstTime(Context context) {
        return prefs(context).getBoolean("RequestUserNotificationPreferenceFirstTime", true);
    }

    public static void setRequestUserNotificationPreferenceFirstTime(Context context, boolean value) {
        prefs(context).edit().putBoolean("RequestUserNotificationPreferenceFirstTime", value).apply();
    }

    public static boolean isSubmitCdsOrderFirstTime(Context context) {
        return prefs(context).getBoolean("SubmitCdsOrderFirstTime", true);
    }

    public static void setSubmitCdsOrderFirstTime(Context context, boolean value) {
        prefs(context).edit().putBoolean("SubmitCdsOrderFirstTime", value).apply();
    }

    /**
     * The has-done and should flags default to false, the opposite of the first-time flags, so an
     * unset key means the event has not happened.
     */
    public static boolean isHasActiveSubscriptionStatus(Context context) {
        return prefs(context).getBoolean("HasActiveSubscriptionStatus", false);
    }

    public static void setHasActiveSubscriptionStatus(Context context, boolean value) {
        prefs(context).edit().putBoolean("HasActiveSubscriptionStatus", value).apply();
    }

    public static boolean isHasDoneFirstSurvey(Context context) {
        return prefs(context).getBoolean("HasDoneFirstSurvey", false);
    }

    public static void setHasDoneFirstSurvey(Context context, boolean value) {
        prefs(context).edit().putBoolean("HasDoneFirstSurvey", value).apply();
    }

    public static boolean isHasTwentiethAppLaunchSurvey(Context context) {
        return prefs(context).getBoolean("HasTwentiethAppLaunchSurvey", false);
    }

    public static void setHasTwentiethAppLaunchSurvey(Context context, boolean value) {
        prefs(context).edit().putBoolean("HasTwentiethAppLaunchSurvey", value).apply();
    }

    public static boolean isPermissionRequested(Context context) {
        return prefs(context).getBoolean("PermissionRequested", false);
    }

    public static void setPermissionRequested(Context context, boolean value) {
        prefs(context).edit().putBoolean("PermissionRequested", value).apply();
    }

    public static boolean isShouldShowSurvey(Context context) {
        return prefs(context).getBoolean("ShouldShowSurvey", false);
    }

    public static void setShouldShowSurvey(Context context, boolean value) {
        prefs(context).edit().putBoolean("ShouldShowSurvey", value).apply();
    }

    /**
     * Counters have no increment method: callers read the value, add to it and store it. Two such
     * updates running at the same time can lose one of them.
     */
    public static int getAppLaunchCount(Context context) {
        return prefs(context).getInt("AppLaunchCount", 0);
    }

    /**
     * Any int is stored as given; nothing here rejects negative values or guards against overflow
     * past Integer.MAX_VALUE.
     */
    public static void setAppLaunchCount(Context context, int value) {
        prefs(context).edit().putInt("AppLaunchCount", value).apply();
    }

    public static int getNumberInventoryItemsAddedCount(Context context) {
        return prefs(context).getInt("NumberInventoryItemsAddedCount", 0);
    }

    public static void setNumberInventoryItemsAddedCount(Context context, int value) {
        prefs(context).edit().putInt("NumberInventoryItemsAddedCount", value).apply();
    }

    public static int getOrderCloseCount(Context context) {
        return prefs(context).getInt("OrderCloseCount", 0);
    }

    public static void setOrderCloseCount(Context context, int value) {
        prefs(context).edit().putInt("OrderCloseCount", value).apply();
    }

    /**
     * Timestamps are plain longs that default to 0, so 0 marks that nothing has been recorded yet.
     */
    public static long getCdsPaymentProcessTimestamp(Context context) {
        return prefs(context).getLong("CdsPaymentProcessTimestamp", 0L);
    }

    public static void setCdsPaymentProcessTimestamp(Context context, long value) {
        prefs(context).edit().putLong("CdsPaymentProcessTimestamp", value).apply();
    }

    /**
     * Has the same 0 default, so a caller comparing this value with the current time sees an unset
     * value as the distant past.
     */
    public static long getLastReplenishmentOrderTime(Context context) {
        return prefs(context).getLong("LastReplenishmentOrderTime", 0L);
    }

    public static void setLastReplenishmentOrderTime(Context context, long value) {
        prefs(context).edit().putLong("LastReplenishmentOrderTime", value).apply();
    }

    /**
     * Stored as a string rather than a long and kept exactly as the caller passes it; null means
     * nothing is stored yet.
     */
    public static String getOrderReceiptTemplateLastModifiedTime(Context context) {
        return prefs(context).getString("OrderReceiptTemplateLastModifiedTime", null);
    }

    /**
     * Passing null has the same effect as removing the key, so the getter returns null again.
     */
    public static void setOrderReceiptTemplateLastModifiedTime(Context context, String value) {
        prefs(context).edit().putString("OrderReceiptTemplateLastModifiedTime", value).apply();
    }

    public static String getHomeScreenImgUrl(Context context) {
        return prefs(context).getString("HomeScreenImgUrl", null);
    }

    public static void setHomeScreenImgUrl(Context context, String value) {
        prefs(context).edit().putString("HomeScreenImgUrl", value).apply();
    }

    /**
     * The whole template text is held in one preference value and read back in full on each call.
     */
    public static String getOrderReceiptTemplate(Context context) {
        return prefs(context).getString("OrderReceiptTemplate", null);
    }

    public static void setOrderReceiptTemplate(Context context, String value) {
        prefs(context).edit().putString("OrderReceiptTemplate", value).apply();
    }

    /**
     * Defaults to true, like the first-time flags, so the tutorial shows until the setter stores
     * false.
     */
    public static boolean isShowTutorial(Context context) {
        return prefs(context).getBoolean("ShowTutorial", true);
    }

    public static void setShowTutorial(Context context, boolean value) {
        prefs(context).edit().putBoolean("ShowTutorial", value).apply();
    }
}
