/*
 * Prints which screen the app shows after a start, as a JUnit test. It starts the back office and
 * sets the device id. It registers the Picasso and database providers, builds SplashActivity and
 * advances the main looper by two seconds. It then reads the intent the splash started, builds
 * that activity class from the intent and prints the URL its login web view last loaded.
 */
package com.torderio.marykayandroid.splash.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.squareup.picasso.PicassoProvider;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backoffice.BackOffice;

/** Does the host's part of a start and prints the screen the app shows. Run it through RunApp. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        BackOffice.start();
        // A device has an ANDROID_ID, which the app reads at start; Robolectric's device has none.
        TordeRioApplication.deviceId = "robolectric-device";
        // Each provider is set up under its authority string, before any activity is built.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.torderio.marykayandroid.com.squareup.picasso");
        Robolectric.setupContentProvider(TordeRioDbProvider.class, "com.torderio.marykayandroid");

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the clock two seconds runs messages the splash posted with a delay, including
        // its start of the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getNextStartedActivity also removes the intent from the shadow's queue.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SCREEN " + splash.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // Passing the started intent gives the new activity the same extras the splash set.
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Here the next screen is expected to be the sign-in screen holding login_webview; another
        // layout would give null.
        WebView page = screen.findViewById(R.id.login_webview);
        System.out.println("SCREEN " + screen.getClass().getSimpleName() + " shows the sign-in page "
                + shadowOf(page).getLastLoadedUrl());
    }
}
