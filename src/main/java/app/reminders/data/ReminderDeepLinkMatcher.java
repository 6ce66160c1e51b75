/*
 * Routes deep links whose path is exactly /reminders/ to RemindersActivity, provided canHandle2
 * also accepts the URI.
 */
package app.reminders.data;

import android.app.Activity;
import android.net.Uri;

import app.deeplink.handler.AbstractUriHandler;
import com.torderio.marykayandroid.reminders.ui.RemindersActivity;

import java.util.regex.Pattern;

public class ReminderDeepLinkMatcher extends AbstractUriHandler {
    private final static Pattern REMINDERS_PATH_PATTERN = Pattern.compile("/reminders/");

    @Override
    public boolean canHandle(Uri uri) {
        // matches() must cover the whole path, so /reminders/123 and /reminders (no trailing
        // slash) are rejected.
        return canHandle2(uri) && REMINDERS_PATH_PATTERN.matcher(uri.getPath()).matches();
    }

    @Override
    protected Class<? extends Activity> activityClass() {
        return RemindersActivity.class;
    }
}
