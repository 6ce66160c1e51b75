/*
 * Keeps the plugins a subclass registers, initializes them and tracks which one is active.
 * configure must run first. It stores the context and flags, refills the list through
 * registerEnvironments, initializes each plugin and picks the one whose id equals getPriority.
 * setEnvironment later switches by id and hands the new plugin to every registered listener.
 */
package plugin.registry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the plugins a subclass registers and which one is active. The default is the plugin whose
 * id getPriority returns; setEnvironment switches and tells every listener.
 */
public abstract class ConfigController<AC extends Plugin> {

    private final List<AC> plugins = new ArrayList<>();
    private final List<PluginInitializer<AC>> listeners = new ArrayList<>();
    private Context context;
    private boolean staging;
    private boolean debug;
    private AC active;

    protected abstract void registerEnvironments();

    protected abstract long getPriority();

    protected abstract boolean isOverridable();

    public void configure(Context context, String name, boolean staging, boolean debug) {
        this.context = context;
        this.staging = staging;
        this.debug = debug;
        // The list is cleared first so calling configure again does not register the same plugins
        // twice.
        plugins.clear();
        registerEnvironments();
        for (AC plugin : plugins) {
            plugin.initialize(context);
        }
        // active is null if no registered plugin has the priority id.
        active = find(getPriority());
    }

    protected void addPlugin(AC plugin) {
        plugins.add(plugin);
    }

    protected boolean isDebugMode() {
        return debug;
    }

    public boolean isStaging() {
        return staging;
    }

    public boolean isEnvironmentSelectionEnabled() {
        // Manual selection needs both the staging flag and a subclass that allows overriding.
        return staging && isOverridable();
    }

    public AC getEnvironment() {
        return active;
    }

    public AC getConfig() {
        return active;
    }

    public void setEnvironment(long id) {
        AC plugin = find(id);
        // Unknown ids and the plugin that is already active are ignored, so listeners run only on
        // a real change.
        if (plugin == null || plugin == active) {
            return;
        }
        active = plugin;
        // Iterates over a copy, so a listener that adds listeners during the callback does not
        // cause a ConcurrentModificationException.
        for (PluginInitializer<AC> listener : new ArrayList<>(listeners)) {
            listener.apply(context, plugin);
        }
    }

    public void addListener(PluginInitializer<AC> listener) {
        listeners.add(listener);
    }

    private AC find(long id) {
        for (AC plugin : plugins) {
            if (plugin.getId() == id) {
                return plugin;
            }
        }
        return null;
    }
}
