/*
 * Re-arms itself on every broadcast: it schedules an exact wake-up alarm for 05:00 the next day
 * aimed at this same receiver. It then queues FirebaseEventService to post the phase counts.
 * Because each run books the next one, the chain continues only while broadcasts keep arriving.
 */
package com.torderio.marykayandroid.analytics.firebase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class EventAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //schedule the next alarm for 5am tomorrow
        Calendar instance = Calendar.getInstance();
        // The hour is set before a day is added, so any firing time maps to 05:00 on the following
        // day. For example, a broadcast at 04:30 on the 10th books 05:00 on the 11th, not 05:00 on
        // the 10th.
        instance.setTimeInMillis(System.currentTimeMillis());
        instance.set(Calendar.HOUR_OF_DAY, 5);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent2 = new Intent(context, EventAlarmReceiver.class);
        // The component, request code 0 and intent are the same every time, so the pending intent
        // matches and the new alarm replaces any earlier one instead of stacking.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent2, 0);
        // From API 23, the allow-while-idle variant lets the alarm fire during Doze; older
        // versions use a plain exact alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, instance.getTimeInMillis(), pendingIntent);
        } else {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                    instance.getTimeInMillis(), pendingIntent);
        }

        FirebaseEventService.enqueue(context, new Intent(context, FirebaseEventService.class));

    }
}
