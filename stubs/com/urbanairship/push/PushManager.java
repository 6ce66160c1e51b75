package com.urbanairship.push;

/** Stand-in for Urban Airship's {@code PushManager}: keeps the user-notification switch. */
public class PushManager {

    private boolean userNotificationsEnabled;

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }
}
