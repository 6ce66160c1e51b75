/*
 * Plugin contract: initialize with a Context, report readiness, expose id and name.
 */
package plugin.registry;

import android.content.Context;

public interface Plugin {
    void initialize(Context context);
    boolean isReady();
    long getId();
    String getName();
}
