/*
 * Keeps cache entries in a synchronized in-memory map keyed by string, each entry with its own
 * maximum age. Every get and put calls beat on a heartbeat. The cache is registered with that
 * heartbeat as a lifecycle listener, and on deactivation it drops the expired entries.
 */
package agent.cache;

import android.util.Log;

import agent.lifecycle.FixedThrottle;
import agent.lifecycle.Heartbeat;
import agent.lifecycle.LifecycleListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MemoryCache implements CacheStore, LifecycleListener {

    public static MemoryCacheBuilder newBuilder() {
        return new MemoryCacheBuilder();
    }

    public static class MemoryCacheBuilder {
        private Heartbeat throttle;

        public MemoryCache build() {
            if (throttle == null) {
                setThrottle(new FixedThrottle(DEFAULT_TTL_MILLIS, 250));
            }
            MemoryCache result = new MemoryCache(this);
            // Registering here connects the heartbeat's deactivation to removeExpired.
            throttle.register(result);
            return result;
        }

        public MemoryCacheBuilder setThrottle(Heartbeat throttle) {
            this.throttle = throttle;
            return this;
        }
    }

    private static final String TAG = "e";

    private static final long DEFAULT_TTL_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private final Map<String, CacheEntry> entries = Collections.synchronizedMap(new HashMap<String, CacheEntry>());

    private final Heartbeat throttle;

    private MemoryCache(MemoryCacheBuilder builder) {
        throttle = builder.throttle;
    }

    @Override
    public <ResultType> ResultType get(String cacheKey, long maxAgeMillis) {
        ResultType result = null;

        // The beat comes before the lookup, so a miss counts as activity too.
        throttle.beat();

        //Look up the entry based on the cacheKey
        try {
            CacheEntry<ResultType> entry = entries.get(cacheKey);

            if (entry != null) {
                // This only ever raises the stored age. For an entry stored with 10000 ms and now
                // 12000 ms old, a get with 5000 leaves it at 10000 and returns null, while a get
                // with 15000 raises it to 15000 and returns the value.
                entry.extendMaxAge(maxAgeMillis);

                boolean olderThanMaxAgeSuggestion = entry.isOlderThan(maxAgeMillis);

                if (!olderThanMaxAgeSuggestion) {
                    result = entry.getValue();
                }
            }
        } catch (ClassCastException exception) {
            Log.e(TAG, "Cached object was an unexpected type", exception);
        }
        return result;
    }

    // true while the cache still holds entries
    @Override
    public boolean isEmpty() {
        return !entries.isEmpty();
    }

    @Override
    public <ResultType> void put(String cacheKey, ResultType result, long maxAgeMillis) {
        throttle.beat();

        //Put the new entry
        if (maxAgeMillis > 0) {
            CacheEntry<ResultType> entry = new CacheEntry<ResultType>(result, maxAgeMillis);
            entries.put(cacheKey, entry);
        }
    }

    @Override
    public void remove(String cacheKey) {
        entries.remove(cacheKey);
    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {
        removeExpired();
    }

    public void removeExpired() {
        // Iterating a Collections.synchronizedMap view requires holding the map's own lock;
        // removing through the iterator avoids a ConcurrentModificationException.
        synchronized (entries) {
            Iterator<String> cacheKeys = entries.keySet().iterator();

            while (cacheKeys.hasNext()) {
                String key = cacheKeys.next();
                CacheEntry entry = entries.get(key);
                if (entry != null && entry.isExpired()) {
                    cacheKeys.remove();
                }
            }
        }
    }
}
