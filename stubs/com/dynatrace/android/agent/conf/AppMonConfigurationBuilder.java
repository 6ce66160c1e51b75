package com.dynatrace.android.agent.conf;

/**
 * Stand-in for the Dynatrace agent's configuration builder.
 */
public class AppMonConfigurationBuilder {

    private final String appId;
    private final String beaconUrl;
    private boolean crashReporting;

    public AppMonConfigurationBuilder(String appId, String beaconUrl) {
        this.appId = appId;
        this.beaconUrl = beaconUrl;
    }

    public AppMonConfigurationBuilder withCrashReporting(boolean enabled) {
        crashReporting = enabled;
        return this;
    }

    public Configuration buildConfiguration() {
        return new Configuration(appId, beaconUrl, crashReporting);
    }
}
