package com.torderio.marykayandroid.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import agent.AgentManager;
import backoffice.BackOffice;

/** Drives the screens the way a user and the host do: starts, waits for tasks, follows intents. */
public final class Screens {

    private Screens() {
    }

    /** The host's part: a clean back office, the device id and the providers that run at launch. */
    public static void host() throws Exception {
        forgetUnfinishedTasks();
        // FileProvider keeps each authority's roots, which hold the files folder of the test that
        // first used it; Robolectric gives each test a new one.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // A device has an ANDROID_ID, which the app reads at start; Robolectric's device has none.
        TordeRioApplication.deviceId = "robolectric-device";
        BackOffice.start();
        BackOffice.reset();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.torderio.marykayandroid.com.squareup.picasso");
        Robolectric.setupContentProvider(TordeRioDbProvider.class, "com.torderio.marykayandroid");
    }

    /** Runs the main looper until the condition holds (tasks finish on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /**
     * A new default task executor, as at app start. The last one holds what earlier tests left:
     * tasks still running, whose results Robolectric drops with the main looper's messages and
     * whose keys later requests would join, and cached results, which look fresh to a later test
     * because Robolectric sets SystemClock back at each test.
     */
    private static void forgetUnfinishedTasks() {
        AgentManager.newBuilder("<def>").build();
    }

    /** Gives the app's tasks some time to finish, so a test leaves as little running as it can. */
    public static void settle() {
        long deadline = System.currentTimeMillis() + 5_000;
        while (AgentManager.getDefault().hasActiveAgents() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Waits for the activity the screen starts next, checks its type and opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs in on the sign-in screen: the back office's page answers with the redirect carrying the code. */
    public static void signIn(Activity login) throws Exception {
        WebView web = login.findViewById(R.id.login_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertNotNull(page);
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
    }

    /** Types a PIN into the PIN screen. */
    public static void typePin(Activity pinScreen, String pin) {
        EditText field = pinScreen.findViewById(R.id.hiddenPinEditText);
        field.setText(pin);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
