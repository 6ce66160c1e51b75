package com.dynatrace.android.agent.conf;

/**
 * Stand-in for the Dynatrace agent's start-up configuration.
 */
public class Configuration {

    final String appId;
    final String beaconUrl;
    final boolean crashReporting;

    Configuration(String appId, String beaconUrl, boolean crashReporting) {
        this.appId = appId;
        this.beaconUrl = beaconUrl;
        this.crashReporting = crashReporting;
    }
}
