package app.order.model;

/**
 * One versioned key of the consultant's custom-order key ring.
 */
public class KeyRingKey
{
    private final String key;
    private final int version;

    public KeyRingKey(String key, int version)
    {
        this.key = key;
        this.version = version;
    }

    public String getKey()
    {
        return key;
    }

    public int getVersion()
    {
        return version;
    }
}
