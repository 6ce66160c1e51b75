package agent.cache;

/**
 * The base functionality of a CacheStore to store values by key and retrieve them.
 */
public interface CacheStore {

    /**
     * Returns the item stored under the key if it exists and is not older than maxAgeMillis;
     * null otherwise.
     */
    <ResultType> ResultType get(String key, long maxAgeMillis);

    /**
     * Add or replace the object stored under the key, to be kept for maxAgeMillis.
     */
    <ResultType> void put(String key, ResultType result, long maxAgeMillis);

    /**
     * Removes the entry stored under the key, if there is one.
     */
    void remove(String key);
}
