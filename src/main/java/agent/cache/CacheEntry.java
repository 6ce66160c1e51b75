package agent.cache;

import android.os.SystemClock;

/**
 * An entry in the {@link MemoryCache}. This entry holds the value.
 * It also knows how to determine if the value has expired based on a time to live.
 */
public class CacheEntry<ResultType> {

    private ResultType value;

    /**
     * Recorded from SystemClock.uptimeMillis(), so all ages are measured on the uptime clock.
     */
    private final long createdAtMillis;

    private long maxAgeMillis;


    public CacheEntry(ResultType resultObjectReference, long maxAgeMillis) {
        value = resultObjectReference;
        createdAtMillis = now();
        this.maxAgeMillis = maxAgeMillis;
    }

    private long now() {
        return SystemClock.uptimeMillis();
    }

    public ResultType getValue() {
        return value;
    }

    public boolean isExpired() {
        return isOlderThan(maxAgeMillis);
    }

    /**
     * The comparison is strict, so an entry exactly maxAgeMillis old still counts as fresh.
     */
    public boolean isOlderThan(long maxAgeMillis) {
        long elapsedTimeMillis = now() - createdAtMillis;
        return elapsedTimeMillis > maxAgeMillis;
    }

    /**
     * The lifetime only ever grows; a shorter value is ignored.
     */
    public void extendMaxAge(long maxAgeMillis) {
        if (this.maxAgeMillis < maxAgeMillis) {
            this.maxAgeMillis = maxAgeMillis;
        }
    }
}
