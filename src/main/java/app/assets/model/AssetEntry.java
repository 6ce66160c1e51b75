/*
 * Read-only key and value string pair that forms one asset in an AssetCatalog.
 */
package app.assets.model;

public class AssetEntry {
    private String value;
    private String key;

    public AssetEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
