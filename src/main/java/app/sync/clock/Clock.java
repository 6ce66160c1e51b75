/*
 * Supplies a timestamp as a long value to its callers.
 */
package app.sync.clock;

public interface Clock {
    long getTimestamp();
}
