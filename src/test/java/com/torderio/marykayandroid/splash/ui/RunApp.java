package com.torderio.marykayandroid.splash.ui;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start example:
 * mvn -q test-compile exec:java -Dexec.mainClass=com.torderio.marykayandroid.splash.ui.RunApp -Dexec.classpathScope=test -Drobolectric.useRealSpinnerSelection=true
 */
public class RunApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "APP OK" : "APP FAILED");
        // Robolectric's main thread is not a daemon thread: exec:java would wait for it forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
