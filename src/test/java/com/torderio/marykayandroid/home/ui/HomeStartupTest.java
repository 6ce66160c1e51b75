/*
 * Robolectric tests of HomeActivity's start-up, for a consultant who is signed in and whose
 * subscription is active. setUp signs in with the first consultant's key and turns the
 * subscription on by that consultant's number, and tearDown settles the screens after each test.
 * One test waits for the customer total badge to be filled. The other saves a customer with a
 * retinol start date 120 days ago, waits for the notification badge to show one, and opens the
 * notification list from it.
 */
package com.torderio.marykayandroid.home.ui;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;
import com.torderio.marykayandroid.notifications.ui.NewNotificationsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.base.ServiceLocator;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import app.session.AppSession;
import backoffice.Consultants;
import backoffice.SignIn;

/** Job 3: with an active subscription home runs the start-up syncs and shows the badges; the notification badge opens the list. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartupTest {

    @Before
    public void setUp() throws Exception {
        Screens.host();
        String key = Consultants.get().firstKey();
        // SignIn issues a code for the key, and the session parses that code as its API token.
        ServiceLocator.get(AppSession.class).parseApiToken(SignIn.get().issueCode(key));
        // The subscription is looked up by the profile's ConsultantNumber, not by the key used to
        // sign in.
        Consultants.get().setSubscriptionActive(Consultants.get().profile(key).get("ConsultantNumber").getAsString(), true);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones.
        Screens.settle();
    }

    @Test
    public void activeSubscriptionRunsStartupSyncs() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView customers = home.findViewById(R.id.home_customer_total);
        // the customer badge is filled once the catalog, order, inventory and customer syncs ran
        Screens.waitFor(() -> "0".contentEquals(customers.getText()));
    }

    @Test
    public void retinolCustomerAtDay120ShowsInTheBadgeAndTheNotificationList() throws Exception {
        Customer ann = new Customer();
        ann.setCustomerGuid("c-retinol");
        ann.setFirstName("Ann");
        ann.setLastName("Lee");
        CustomerController customers = ServiceLocator.get(CustomerController.class);
        customers.saveCustomersToDb(Collections.singletonList(ann));
        // The start date is 120 days before now, the day the test's name gives for the
        // notification to be due.
        customers.setRetinolStartDate("c-retinol", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(120));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView badge = home.findViewById(R.id.home_notifications_total);
        // "1" matches the single customer saved with a retinol start date.
        Screens.waitFor(() -> "1".contentEquals(badge.getText()));
        home.findViewById(R.id.home_button_notifications).performClick();
        // Screens.next returns the activity that the notifications button started from home.
        NewNotificationsActivity list = Screens.next(home, NewNotificationsActivity.class);
        RecyclerView rows = list.findViewById(R.id.notification_recycler_view);
        Screens.waitFor(() -> rows.getChildCount() > 0);
        TextView title = rows.getChildAt(0).findViewById(R.id.notification_title);
        TextView dates = rows.getChildAt(0).findViewById(R.id.notification_dates);
        // isShown and a height above 0 require the row's title to be laid out and visible, not
        // only filled with "Ann Lee".
        assertTrue(title.isShown() && title.getHeight() > 0 && "Ann Lee".contentEquals(title.getText()));
        assertTrue(dates.isShown() && dates.getHeight() > 0 && dates.length() > 0);
    }
}
