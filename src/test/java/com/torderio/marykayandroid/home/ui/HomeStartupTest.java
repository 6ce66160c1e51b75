package com.torderio.marykayandroid.home.ui;

import android.widget.TextView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.base.ServiceLocator;
import app.session.AppSession;
import backoffice.Consultants;
import backoffice.SignIn;

/** Job 3: with an active subscription home runs the start-up syncs and shows the badges. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartupTest {

    @Before
    public void setUp() throws Exception {
        Screens.host();
        String key = Consultants.get().firstKey();
        ServiceLocator.get(AppSession.class).parseApiToken(SignIn.get().issueCode(key));
        Consultants.get().setSubscriptionActive(Consultants.get().profile(key).get("ConsultantNumber").getAsString(), true);
    }

    @After
    public void tearDown() {
        Screens.settle();
    }

    @Test
    public void activeSubscriptionRunsStartupSyncs() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView customers = home.findViewById(R.id.home_customer_total);
        // the customer badge is filled once the catalog, order, inventory and customer syncs ran
        Screens.waitFor(() -> "0".contentEquals(customers.getText()));
    }
}
