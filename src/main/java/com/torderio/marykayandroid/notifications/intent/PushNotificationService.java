/*
 * Runs as background work that reads customers with a recent retinol start date from the app's
 * content provider and decides which local notifications to post. onHandleWork queries and builds
 * the customer list, then makes one pass over it. That pass sets a flag for the retinol reminder,
 * which fires only on a Friday and only once a customer has a phase other than "Phase NA", and
 * collects customers whose start date fell exactly 110 days ago. The flag leads to
 * showRetinolNotification and a non-empty list to showReorderNotification, and both builders use
 * appContext.
 */
package com.torderio.marykayandroid.notifications.intent;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.customers.model.Customer;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.retinol.tools.RetinolReminders;
import com.torderio.marykayandroid.retinol.ui.RetinolActivity;
import com.torderio.marykayandroid.splash.ui.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PushNotificationService extends JobIntentService {

    /**
     * Application context set in onCreate and null until then, so both show methods depend on
     * onCreate having run first.
     */
    private Context appContext;

    /**
     * Display retinol notification
     */
    private void showRetinolNotification() {
        Intent activityIntent = new Intent(appContext, RetinolActivity.class);
        // NEW_TASK together with CLEAR_TASK makes a tap clear any existing task and start
        // RetinolActivity as its new root.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, activityIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, appContext.getString(R.string.channel_id))
                .setSmallIcon(R.drawable.appicon_lrg)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setContentTitle(appContext.getString(R.string.retinol_dashboard_notification_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(appContext.getString(R.string.retinol_dasboard_notification_body)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Add as notification
        NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
        // Id 0 keeps this apart from the reorder notice, which uses id 1; a later retinol notice
        // with id 0 replaces this one rather than adding a second.
        manager.notify(0, builder.build());
    }

    /**
     * Display reminder notification for reorder
     * @param customers - list of customers to remind
     */
    private void showReorderNotification(List<Customer> customers) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);

        Intent notificationIntent = new Intent(PushNotificationService.this, SplashActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(PushNotificationService.this);
        // Adds SplashActivity together with any parent stack declared for it, so the opened screen
        // has that back stack behind it.
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent resultIntent = stackBuilder.getPendingIntent(0, 134217728);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, appContext.getString(R.string.channel_id))
                .setSmallIcon(R.drawable.appicon_lrg)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setContentTitle(appContext.getString(R.string.retinol_reorder_notification_title))
                .setContentIntent(resultIntent)
                .setAutoCancel(true);

        // Create text for single/multi and retinol start date.
        String fmt = "MM/dd/yyyy";
        // Gives a two-digit month, two-digit day and four-digit year, separated by slashes,
        // whatever the device locale.
        SimpleDateFormat df = new SimpleDateFormat(fmt, Locale.US);
        Calendar c = Calendar.getInstance();
        // The list must be non-empty, and the caller only passes one it checked. Every listed
        // customer matched the same year and day of year, so the first one's start date serves as
        // the date for all.
        c.setTimeInMillis(customers.get(0).getRetinolStartDate());
        String retDate = df.format(c.getTime());
        // With one customer the body names that customer; with more it gives the count instead,
        // e.g. three customers pass "3" with the shared start date.
        if (customers.size() == 1) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                    appContext.getString(R.string.retinol_reorder_notification_body,
                            customers.get(0).getFullName(), retDate)));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                    appContext.getString(R.string.retinol_multi_reorder_notification_body,
                            String.valueOf(customers.size()), retDate)));
        }

        // Add as notification
        notificationManager.notify(1, builder.build());
    }

    public static void enqueue(Context context, Intent intent) {
        // JobIntentService expects one fixed job id per service class, so every enqueue uses the
        // same value.
        enqueueWork(context, PushNotificationService.class, 666, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Service creation runs before onHandleWork, so appContext is ready before either show
        // method is called.
        appContext = getApplication().getApplicationContext();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        List<Customer> reminderCustomers = new ArrayList<>();
        List<Customer> customers = new ArrayList<>();

        // Set up query parameters
        Uri uri = TordeRioDbProvider.RAW_QUERY_URI;
        String[] projection = null;
        // The statement keeps customers with a positive start date whose local date is on or after
        // today minus 187 days, oldest start first, with ties ordered by last then first name. The
        // start date is in milliseconds, hence the division by 1000 before 'unixepoch'. The whole
        // statement is passed as the selection argument.
        String query = "select * from customer"
                + " where retinolStartDate > 0"
                + " and datetime(retinolStartDate/1000,'unixepoch','localtime') >= date('now','-187 day')"
                + " order by retinolStartDate, lastName asc, firstName asc";

        // Execute query and items to list
        Cursor cursor = this.getApplication().getContentResolver().query(uri, projection, query, null, null);
        // A null cursor leaves the list empty, so no notification is posted; rows that
        // fromCursorFull turns into null are skipped.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Customer c = Customer.fromCursorFull(cursor);
                if (c != null) {
                    customers.add(c);
                }
            }
            cursor.close();
        }

        // Get date for 110 days ago.
        Calendar weekAgo = Calendar.getInstance();
        // weekAgo lies 110 days back; the loop compares only its year and day of year with each
        // start date, so the time of day plays no part.
        weekAgo.add(Calendar.DATE, -110);

        // Check today
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        //Today is a Friday and the user has a retinol
        boolean showRetinolReminder = false;
        // The retinol reminder can only fire when the device calendar says it is Friday.
        boolean isFriday = now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;

        // Check customer list
        for (Customer c : customers) {

            // Retinol
            if (!showRetinolReminder && isFriday) {
                // Once one customer yields a phase other than "Phase NA", the flag is set and
                // getCurrentPhase is not called for the rest.
                String currentPhase = RetinolReminders.getCurrentPhase(c);
                if (!currentPhase.equals("Phase NA")) {
                    showRetinolReminder = true;
                }
            }

            //Check if start date was 110 days ago
            Calendar check = Calendar.getInstance();
            check.setTimeInMillis(c.getRetinolStartDate());
            // E.g. run on day 200 of a year, weekAgo is day 90 of that year, so only customers who
            // started on day 90 of the same year are collected.
            if (weekAgo.get(Calendar.DAY_OF_YEAR) == check.get(Calendar.DAY_OF_YEAR)
                    && weekAgo.get(Calendar.YEAR) == check.get(Calendar.YEAR)) {
                reminderCustomers.add(c);
            }
        }

        // Send notification if needed for Retinol
        if (showRetinolReminder) {
            showRetinolNotification();
        }

        // show reorder notification
        if (reminderCustomers.isEmpty() == false) {
            showReorderNotification(reminderCustomers);
        }
    }
}
