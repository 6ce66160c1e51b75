/*
 * Each firing reschedules the alarm for 09:00 the next day and then queues
 * PushNotificationService. This one-shot alarm therefore keeps itself going as a daily chain.
 */
package com.torderio.marykayandroid.retinol.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torderio.marykayandroid.notifications.intent.PushNotificationService;

import java.util.Calendar;

/**
 * Fires the daily 9am retinol reminder check: arms tomorrow's alarm, then queues the service that
 * posts the retinol and reorder notifications.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Builds today's date at 09:00:00 and adds one day. For example, a firing at 09:00:02 on
        // the 5th gives 09:00:00 on the 6th; milliseconds stay as they were.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 9);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Uses request code 0 and an intent for this receiver. An equal PendingIntent makes the
        // alarm manager replace the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // Fires at an exact time even while the device is idle. The alarm is one-shot, which is
        // why each firing arms the next.
        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);

        PushNotificationService.enqueue(context, new Intent(context, PushNotificationService.class));
    }
}
