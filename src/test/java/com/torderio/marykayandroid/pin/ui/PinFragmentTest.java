/*
 * Robolectric test of the PIN entry screen. Before each test, setUp signs the app session in with
 * a code issued for the first consultant and stores the PIN 4817. The test types a wrong PIN three
 * times. It checks that a dialog fragment appears only after the third try, and that its positive
 * button clears the stored PIN and leads to LoginWebViewActivity. A fresh SplashActivity then also
 * leads to sign-in, because no PIN is left.
 */
package com.torderio.marykayandroid.pin.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.auth.ui.LoginWebViewActivity;
import com.torderio.marykayandroid.core.ui.Screens;
import com.torderio.marykayandroid.splash.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.base.ServiceLocator;
import app.session.AppSession;
import app.session.SessionStore;
import backoffice.Consultants;
import backoffice.SignIn;

/** Job 2: the PIN screen counts wrong PINs; the third brings the dialog, whose reset signs out and leads to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PinFragmentTest {

    private SessionStore store;

    @Before
    public void setUp() throws Exception {
        Screens.host();
        // The token is parsed before PinActivity is built, so the screen starts with a signed-in
        // session.
        ServiceLocator.get(AppSession.class).parseApiToken(SignIn.get().issueCode(Consultants.get().firstKey()));
        store = new SessionStore(RuntimeEnvironment.getApplication());
        // 1357 never matches this stored PIN, so each typed PIN in the test counts as wrong.
        store.storeLoginPin("4817".toCharArray());
    }

    @After
    public void tearDown() {
        Screens.settle();
    }

    @Test
    public void thirdWrongPinShowsDialogAndResetGoesToSignIn() {
        Intent enter = new Intent(RuntimeEnvironment.getApplication(), PinActivity.class)
                .putExtra("EXTRA_IS_CREATE_PIN", false);
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, enter).setup().get();
        Screens.typePin(pin, "1357");
        Screens.typePin(pin, "1357");
        // After two wrong PINs nothing is registered under the tag yet, which shows the dialog
        // waits for the third.
        assertNull(pin.getSupportFragmentManager().findFragmentByTag("PinFragment"));
        Screens.typePin(pin, "1357");
        DialogFragment dialog = (DialogFragment) pin.getSupportFragmentManager().findFragmentByTag("PinFragment");
        // The button is looked up in the dialog's own view tree, not the activity's.
        dialog.getDialog().findViewById(R.id.mary_kay_dialog_button_positive).performClick();

        Screens.next(pin, LoginWebViewActivity.class);
        // a single sign-in screen opens
        assertNull(shadowOf(pin).peekNextStartedActivity());
        // The reset removed the PIN stored in setUp.
        assertTrue(store.isLoginPinMissing());
        // the next start asks to sign in again
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.next(splash, LoginWebViewActivity.class);
    }
}
