package app.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the app's singletons by class; ServiceRegistry fills it at start-up.
 */
public class ServiceLocator {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T get(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
