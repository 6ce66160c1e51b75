/*
 * Read-only pairing of a value with the long timestamp it belongs to, for any value type.
 */
package app.sync.model;

public class TimedValue<ResultValueType> {
    /**
     * The 0 default is always overwritten, since the only constructor assigns the field.
     */
    private long timestamp = 0l;
    private ResultValueType value;

    public TimedValue(long timestamp, ResultValueType value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ResultValueType getValue() {
        return value;
    }
}
