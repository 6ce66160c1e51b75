package com.crittercism.app;

import android.content.Context;

/** Stand-in for the Crittercism crash-monitoring service: records the app id, sends nothing. */
public final class Crittercism {

    private static String appId;

    private Crittercism() {
    }

    public static synchronized void initialize(Context context, String id) {
        appId = id;
    }
}
