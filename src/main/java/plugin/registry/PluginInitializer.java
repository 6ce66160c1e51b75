/*
 * Callback that applies setup to a given plugin using a Context.
 */
package plugin.registry;

import android.content.Context;

public interface PluginInitializer<T extends Plugin> {
    void apply(Context context, T plugin);
}
