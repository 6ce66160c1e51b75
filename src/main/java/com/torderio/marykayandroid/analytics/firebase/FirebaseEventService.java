/*
 * Counts customers by retinol phase on a background worker and reports each count as a separate
 * analytics event. EventAlarmReceiver queues the work through enqueue. onCreate obtains the
 * analytics instance that onHandleWork later uses. Customers are read through a raw database
 * query, converted from the cursor, then tallied by the phase name returned for each one.
 */
package com.torderio.marykayandroid.analytics.firebase;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.customers.model.Customer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.retinol.tools.RetinolReminders;

import java.util.ArrayList;
import java.util.List;

public class FirebaseEventService extends JobIntentService {

    private FirebaseAnalytics analytics;
    private Context appContext;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueue(Context context, Intent work) {
        // JobIntentService requires one fixed job id for all work sent to this class, so 777 must
        // stay the same for every caller.
        enqueueWork(context, FirebaseEventService.class, 777, work);
    }

    @Override
    public void onCreate( //you MUST call through to super here!
    ) {
        super.onCreate();
        // onCreate runs before onHandleWork, so analytics is set by the time it is used.
        appContext = getApplication().getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(appContext);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        List<Customer> customers = new ArrayList<>();
        int nump1 = 0;
        int nump2 = 0;
        int nump3 = 0;
        int nump4 = 0;
        // Selects customers with a positive retinolStartDate whose local start date falls within
        // the last 187 days. The date is stored in milliseconds and divided by 1000 for SQLite. A
        // start 200 days ago is excluded; one 100 days ago is included. Rows are ordered by start
        // date, then last and first name.
        final Cursor c = getApplication().getContentResolver().query(
                TordeRioDbProvider.RAW_QUERY_URI, null,
                "select * from customer where retinolStartDate > 0 and datetime(retinolStartDate/1000,'unixepoch','localtime') >= date('now','-187 day') order by retinolStartDate, lastName asc, firstName asc",
                null,
                null
        );


        // A null cursor leaves the list empty, so all four counts are reported as zero.
        if (c != null) {
            while (c.moveToNext()) {
                Customer customer = Customer.fromCursorFull(c);
                if (customer != null) {
                    customers.add(customer);
                }
            }
            c.close();
        }

        for (Customer customer : customers
        ) {
            // Phase names must match these strings exactly. Any other value changes no count, and
            // continue moves on to the next customer.
            switch (RetinolReminders.getCurrentPhase(customer)) {

                case "Phase One":
                    nump1++;
                    break;
                case "Phase Two":
                    nump2++;
                    break;
                case "Phase Three":
                    nump3++;
                    break;
                case "Phase Four":
                    nump4++;
                    break;
                default:
                    continue;
            }
        }

        // All four events are logged on every run, including counts of zero.
        Bundle bundle1 = new Bundle();
        bundle1.putInt("customer_ct_p1", nump1);
        analytics.logEvent("phase_one", bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("customer_ct_p2", nump2);
        analytics.logEvent("phase_two", bundle2);

        Bundle bundle3 = new Bundle();
        bundle3.putInt("customer_ct_p3", nump3);
        analytics.logEvent("phase_three", bundle3);

        Bundle bundle4 = new Bundle();
        bundle4.putInt("customer_ct_p4", nump4);
        analytics.logEvent("phase_four", bundle4);

        return;
    }
}
