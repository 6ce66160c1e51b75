/*
 * Base for deep-link handlers that each open one activity. A subclass names the activity class and
 * implements canHandle. handle starts that activity with the Uri as intent data behind a fade
 * transition and returns whether the start succeeded. The class also offers a builder rooted at
 * the app's base Uri.
 */
package app.deeplink.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

public abstract class AbstractUriHandler implements UriHandler {
    private static final String TAG = AbstractUriHandler.class.getSimpleName();

    private static final Uri BASE_URI = Uri.parse("consultantapp://consultantapp.example");

    /**
     * Subclasses should return the value of {@link AppCompatActivity#getClass()} for the activity
     * that will be started for this {@code Uri} handler.
     */
    @NonNull
    @SuppressWarnings("WeakerAccess")
    protected abstract Class<? extends Activity> activityClass();

    /**
     * @see UriHandler#canHandle(Uri)
     */
    public boolean canHandle2(@NonNull Uri uri) {
        // Matches on the scheme alone, so any host or path under consultantapp passes.
        return uri != null
               && TextUtils.equals(uri.getScheme(), "consultantapp");
    }

    public static Uri.Builder baseUri() {
        // Returns a fresh builder on each call, so appending paths never changes the shared
        // BASE_URI.
        return BASE_URI.buildUpon();
    }

    @Override
    public boolean handle(@NonNull FragmentActivity activity, @NonNull Uri uri) {
        Intent intent = new Intent(activity.getApplicationContext(), activityClass());
        intent.setData(uri);

        try {
            activity.startActivity(intent);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        } catch (Exception exception) {
            Log.e(TAG, "Exception when handling uri", exception);
            return false;
        }
    }
}
