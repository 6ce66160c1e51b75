/*
 * Decides when to set the survey flag in preferences. Three action counters and a launch counter
 * are bumped by callers; when a counter reaches its threshold, the related first-time flag is
 * cleared and shouldShowSurvey is set. All three action counters read and write one shared stored
 * count, so progress from one action carries into the others. The thresholds are 5 for the first
 * two actions, 20 for the third, and 20 then 40 for launches.
 */
package app.prompts;

import android.content.Context;

import app.prefs.AppPreferences;

public class FeedbackPrompter {
  private static final int MAX_NUMBER_OF_ADD_INVEN_ITEM_COUNT = 20;
  private static final int MAX_NUMBER_OF_LAUNCH_COUNT = 40;
  private static final int MAX_NUMBER_OF_CART_ADD_ITEM_COUNT = 5;

  /**
   * Sets hasDoneFirstSurvey only once every trigger flag has been cleared, which also stops
   * markPromptShown from requesting the survey; while any trigger is pending it does nothing.
   */
  public static void scheduleRatingPrompt(Context context) {
    if (!AppPreferences.isHasDoneFirstSurvey(context)
        && !AppPreferences.isSubmitCdsOrderFirstTime(context)
        && !AppPreferences.isFifthAppLaunchFirstTime(context)
        && !AppPreferences.isAddCustomerFirstTime(context)
        && !AppPreferences.isAddInventoryItemFirstTime(context)) {
      AppPreferences.setHasDoneFirstSurvey(context, true);
    }
  }

  /**
   * A launch is counted only while the fifth-launch or the twentieth-launch flag is still set;
   * once both are cleared, launches are no longer counted.
   */
  public static void handleStartup(Context context) {
    if (AppPreferences.isFifthAppLaunchFirstTime(context)) {
      showPromptIfDue(context);
    } else if (AppPreferences.isHasTwentiethAppLaunchSurvey(context)) {
      showPromptIfDue(context);
    }
  }

  public static void countFirstAction(Context context) {
    if (AppPreferences.isSubmitCdsOrderFirstTime(context)) {
      int numberInventoryItemsAddedCount = AppPreferences
          .getNumberInventoryItemsAddedCount(context);
      // Caps the shared count at 5, where it stays while the flag clears. Example: 4 becomes 5,
      // the flag is cleared and the survey requested; later calls do nothing because the flag is
      // now false.
      if (numberInventoryItemsAddedCount < MAX_NUMBER_OF_CART_ADD_ITEM_COUNT) {
        numberInventoryItemsAddedCount++;
        AppPreferences.setNumberInventoryItemsAddedCount(context,
            numberInventoryItemsAddedCount);
      }
      if (numberInventoryItemsAddedCount >= MAX_NUMBER_OF_CART_ADD_ITEM_COUNT) {
        AppPreferences.setSubmitCdsOrderFirstTime(context, false);
        markPromptShown(context);
      }
    }
  }

  public static void countSecondAction(Context context) {
    if (AppPreferences.isAddCustomerFirstTime(context)) {
      int numberInventoryItemsAddedCount = AppPreferences
          .getNumberInventoryItemsAddedCount(context);
      // Same cap of 5 under the add-customer flag, using the shared count: if the first action
      // already reached 5, the first call here clears the flag at once.
      if (numberInventoryItemsAddedCount < MAX_NUMBER_OF_CART_ADD_ITEM_COUNT) {
        numberInventoryItemsAddedCount++;
        AppPreferences.setNumberInventoryItemsAddedCount(context,
            numberInventoryItemsAddedCount);
      }
      if (numberInventoryItemsAddedCount >= MAX_NUMBER_OF_CART_ADD_ITEM_COUNT) {
        AppPreferences.setAddCustomerFirstTime(context, false);
        markPromptShown(context);
      }
    }
  }

  public static void countThirdAction(Context context) {
    if (AppPreferences.isAddInventoryItemFirstTime(context)) {
      int numberInventoryItemsAddedCount = AppPreferences
          .getNumberInventoryItemsAddedCount(context);
      // Cap of 20 on the shared count; starting from 5 left by the other actions, it takes 15 more
      // calls.
      if (numberInventoryItemsAddedCount < MAX_NUMBER_OF_ADD_INVEN_ITEM_COUNT) {
        numberInventoryItemsAddedCount++;
        AppPreferences.setNumberInventoryItemsAddedCount(context,
            numberInventoryItemsAddedCount);
      }
      if (numberInventoryItemsAddedCount >= MAX_NUMBER_OF_ADD_INVEN_ITEM_COUNT) {
        AppPreferences.setAddInventoryItemFirstTime(context, false);
        markPromptShown(context);
      }
    }
  }

  private static void showPromptIfDue(Context context) {
    int numberOfLaunchCount = AppPreferences.getAppLaunchCount(context);
    // The launch count stops growing at 40.
    if (numberOfLaunchCount < MAX_NUMBER_OF_LAUNCH_COUNT) {
      numberOfLaunchCount++;
      AppPreferences.setAppLaunchCount(context,
          numberOfLaunchCount);
    }

    // The first launch survey comes at 20 launches and the second at 40. Example: 19 becomes 20,
    // the fifth-launch flag clears and the survey is set; the twentieth-launch branch then waits
    // for 40. Because of the else-if, at most one flag clears per launch.
    if (numberOfLaunchCount >= MAX_NUMBER_OF_ADD_INVEN_ITEM_COUNT && AppPreferences
        .isFifthAppLaunchFirstTime(context)) {
      AppPreferences.setFifthAppLaunchFirstTime(context, false);
      AppPreferences.setShouldShowSurvey(context, true);
    } else if (numberOfLaunchCount >= MAX_NUMBER_OF_LAUNCH_COUNT && AppPreferences
        .isHasTwentiethAppLaunchSurvey(context)) {
      AppPreferences.setHasTwentiethAppLaunchSurvey(context, false);
      AppPreferences.setShouldShowSurvey(context, true);
    }
  }

  private static void markPromptShown(Context context) {
    // The survey is requested only while the first-survey flag is unset.
    if (!AppPreferences.isHasDoneFirstSurvey(context)) {
      AppPreferences.setShouldShowSurvey(context, true);
    }
  }
}
