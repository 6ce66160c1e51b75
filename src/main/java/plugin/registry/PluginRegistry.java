/*
 * Process-wide registry of config controllers by app name. init must run before register, because
 * register immediately configures each controller with the stored application context and the
 * staging and debug flags. Lookups cast the stored controller to the requested class, and
 * resolveModel returns that controller's environment.
 */
package plugin.registry;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class PluginRegistry {

    private static class InstanceHolder {
        /**
         * Holder idiom: the singleton is created on the first getInstance call, and class
         * initialization makes that thread-safe.
         */
        public static final PluginRegistry INSTANCE = new PluginRegistry();
    }

    public static PluginRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ConfigController<?>> T get(String pluginName, Class<T> controllerClass) {
        // Class.cast returns null for an absent name and throws ClassCastException when the stored
        // controller is another type.
        return (T) controllerClass.cast(getInstance().plugins.get(pluginName));
    }

    @SuppressWarnings("unchecked")
    public static <AC extends Plugin, T extends ConfigController<AC>> AC resolveModel(String pluginName, Class<T> controllerClass) {
        return get(pluginName, controllerClass).getEnvironment();
    }

     /**
      * Registering a name again replaces the earlier controller, and the new one is configured as
      * well.
      */
     public static ConfigController register(String appName, ConfigController<?> plugin) {
        getInstance().putPlugin(appName, plugin);
        getInstance().initConfig(appName, plugin);
        return plugin;
    }

    private void initConfig(String appName, ConfigController configCtr) {
        configCtr.configure(appContext, appName, isStaging(), isDebug());
    }

    private void putPlugin(String appName, ConfigController plugin) {
        plugins.put(appName, plugin);
    }

    private Map<String, ConfigController<?>> plugins = new HashMap<>();
    private boolean debug;
    private Boolean staging;
    private Context appContext;

    public void init(Context context, boolean staging, boolean debug) {
        // Only the application context is kept, not the one passed in.
        appContext = context.getApplicationContext();
        this.staging = staging;
        this.debug = debug;
        // Shows a warning toast when staging is enabled on a non-debug build.
        if(this.isStaging() && !debug) {
            Toast.makeText(
                appContext, "DEBUG: STAGING ALLOWED ON A RELEASE BUILD.", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isStaging() {
        return staging;
    }

    private PluginRegistry() {
    }
}
