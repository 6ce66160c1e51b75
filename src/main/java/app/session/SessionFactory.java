/*
 * Builds the session as a SessionImpl over a fresh SessionStore for the given context.
 */
package app.session;

import android.content.Context;

public class SessionFactory {
    public static AppSession create(Context context) {
        return new SessionImpl(context, new SessionStore(context));
    }
}
