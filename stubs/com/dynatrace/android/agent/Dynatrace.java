package com.dynatrace.android.agent;

import android.content.Context;

import com.dynatrace.android.agent.conf.Configuration;

/**
 * Stand-in for the Dynatrace monitoring agent: records actions and the user in memory, sends
 * nothing.
 */
public class Dynatrace {

    private static Configuration configuration;
    private static String user;

    public static void startup(Context context, Configuration conf) {
        configuration = conf;
    }

    public static DTXAction enterAction(String name) {
        return new DTXAction(name);
    }

    public static String getRequestTagHeader() {
        return "x-dynatrace";
    }

    public static void identifyUser(String userTag) {
        user = userTag;
    }
}
