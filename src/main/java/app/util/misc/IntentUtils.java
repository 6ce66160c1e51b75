package app.util.misc;

import android.content.Context;
import android.content.Intent;

/** Intent helpers. */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** True when some installed activity can handle the intent. */
    public static boolean canResolve(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
