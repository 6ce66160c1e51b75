/*
 * Drives the sign-in screens with Robolectric: Screens.host runs before each test, Screens.settle
 * after it, and Screens.next checks which activity a screen opens next. The tests cover a launch
 * with no account, a first sign-in through terms and PIN creation to home, and a log-out.
 */
package com.torderio.marykayandroid.auth.ui;

import static org.junit.Assert.assertFalse;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;
import com.torderio.marykayandroid.home.ui.HomeActivity;
import com.torderio.marykayandroid.pin.ui.PinActivity;
import com.torderio.marykayandroid.splash.ui.SplashActivity;
import com.torderio.marykayandroid.terms.ui.TermsAndConditionsActivity;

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

/** Jobs 1-3: the launcher routes to sign-in; sign in, accept the terms, create a PIN, land on home; after log-out, sign-in again. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        Screens.host();
    }

    @After
    public void tearDown() {
        Screens.settle();
    }

    @Test
    public void launcherWithoutAccountOpensSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.next(splash, LoginWebViewActivity.class);
    }

    @Test
    public void signInThenPinThenHomeAsksForSubscription() throws Exception {
        LoginWebViewActivity login = Robolectric.buildActivity(LoginWebViewActivity.class).setup().get();
        Screens.signIn(login);
        TermsAndConditionsActivity terms = Screens.next(login, TermsAndConditionsActivity.class);
        terms.findViewById(R.id.accept_terms).performClick();
        PinActivity pin = Screens.next(terms, PinActivity.class);
        // The same PIN is typed twice before home opens.
        Screens.typePin(pin, "4817");
        Screens.typePin(pin, "4817");
        HomeActivity home = Screens.next(pin, HomeActivity.class);
        // No test here marks the subscription active, and home shows the fragment tagged
        // TAG_INACTIVE_SUBSCRIPTION.
        Screens.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("TAG_INACTIVE_SUBSCRIPTION") != null);

        // a later start asks for the PIN
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PinActivity again = Screens.next(splash, PinActivity.class);
        // The lookup defaults to true, so the assertion passes only if the launcher set the extra
        // to false.
        assertFalse(again.getIntent().getBooleanExtra("EXTRA_IS_CREATE_PIN", true));
    }

    @Test
    public void logOutThenStartOpensSignIn() throws Exception {
        // Signs in without the screens by parsing a code issued for the first consultant key.
        ServiceLocator.get(AppSession.class).parseApiToken(SignIn.get().issueCode(Consultants.get().firstKey()));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.logout();
        Screens.next(home, LoginWebViewActivity.class);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.next(splash, LoginWebViewActivity.class);
    }
}
