/*
 * Holds a key ring fixed at construction: its id, its ibcId and its versioned KeyRingKey entries,
 * each returned unchanged by its getter.
 */
package app.order.model;

import java.util.List;

/**
 * The consultant's key ring used to encrypt custom order item prices.
 */
public class CustomOrderKeys
{
    private final String id;
    private final String ibcId;
    private final List<KeyRingKey> keys;

    public CustomOrderKeys(String id, String ibcId, List<KeyRingKey> keys)
    {
        this.id = id;
        this.ibcId = ibcId;
        // The list is kept by reference, so later changes to the caller's list show here too.
        this.keys = keys;
    }

    public String getId()
    {
        return id;
    }

    public String getIbcId()
    {
        return ibcId;
    }

    public List<KeyRingKey> getKeys()
    {
        return keys;
    }
}
