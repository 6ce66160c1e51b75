/*
 * Sets the Firebase Analytics user ID from the signed-in profile held by AppSession, then always
 * reports a null result to the callback.
 */
package app.analytics.tags;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import agent.task.AbstractAgentTask;
import app.auth.model2.UserProfile;
import app.base.ServiceLocator;
import app.session.AppSession;

/** Tags the analytics user with the signed-in consultant's number. */
public class UserTagsTask extends AbstractAgentTask<Void, Void> {

    private final Context context;

    public UserTagsTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        UserProfile profile = ServiceLocator.get(AppSession.class).getConsultant();
        if (profile != null) {
            // The value passed is the profile's getLocale(). With no profile, the ID is left as it
            // was.
            FirebaseAnalytics.getInstance(context).setUserId(profile.getLocale());
        }
        getCallback().onResult(getKey(), null);
    }

    @Override
    public void cancel() {
    }
}
