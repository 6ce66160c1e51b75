/*
 * Deep-link handler contract: canHandle decides whether a Uri applies, and handle acts on it and
 * reports success.
 */
package app.deeplink.handler;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

public interface UriHandler {
    boolean canHandle(@NonNull Uri uri);

    boolean handle(@NonNull FragmentActivity activity, @NonNull Uri uri);
}
