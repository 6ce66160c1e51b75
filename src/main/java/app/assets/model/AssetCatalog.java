/*
 * Holds a list of parsed asset entries plus separately set primary and fallback entries; only the
 * list takes part in random selection.
 */
package app.assets.model;

import java.util.List;
import java.util.Random;

public class AssetCatalog {
    private List<AssetEntry> items;
    private AssetEntry fallback;
    private AssetEntry primary;

    public List<AssetEntry> getItems() {
        return items;
    }

    public AssetEntry getFallback() {
        return fallback;
    }

    /**
     * Returns null for a null or empty list; otherwise a fresh Random draws an index in [0, size),
     * so a three-item list yields item 0, 1 or 2.
     */
    public AssetEntry pickRandom() {
        AssetEntry result = null;
        if (getItems() != null && getItems().size() != 0) {
            int index = new Random().nextInt(getItems().size());
            result = getItems().get(index);
        }
        return result;
    }

    public AssetEntry getPrimary() {
        return primary;
    }

    public void setItems(List<AssetEntry> items) {
        this.items = items;
    }

    public void setFallback(AssetEntry fallback) {
        this.fallback = fallback;
    }

    public void setPrimary(AssetEntry primary) {
        this.primary = primary;
    }
}
