package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;

/**
 * Stand-in for Urban Airship's {@code UAirship} (a push service): nothing is sent or received;
 * the push settings, the named user and the inbox live in memory.
 */
public class UAirship {

    private static UAirship shared;

    private final PushManager pushManager = new PushManager();
    private final NamedUser namedUser = new NamedUser();
    private final RichPushInbox inbox;

    private UAirship(Context context) {
        inbox = new RichPushInbox(context);
    }

    /** Called once per process, from the application's onCreate. */
    public static synchronized void takeOff(Application application) {
        shared = new UAirship(application);
    }

    public static synchronized UAirship shared() {
        if (shared == null) {
            throw new IllegalStateException("takeOff must be called first");
        }
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }

    public RichPushInbox getInbox() {
        return inbox;
    }
}
