/*
 * Turns the device's display density into a size qualifier, and picks asset entries out of a JSON
 * array of screen-size groups into an AssetCatalog. Each group has a DeviceScreenSize and an
 * Assets array. The "all" group supplies the primary and fallback entries, and the group whose
 * size matches the requested one supplies the item list.
 */
package app.assets;

import android.content.Context;

import app.assets.model.AssetCatalog;
import app.assets.model.AssetEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetUtils {

    /**
     * Only exactly 640 dpi maps to "xlrg". Anything below 240 is "med", and the rest, e.g. 320 or
     * 480, is "lrg".
     */
    public static String getDensityQualifier(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density == 640) {
            return "xlrg";
        }
        if (density < 240) {
            return "med";
        }
        return "lrg";
    }

    public static AssetCatalog parseAssets(JSONArray array, String screenSize) throws JSONException {
        JSONArray items;
        AssetCatalog catalog = new AssetCatalog();
        for (int index = 0; index < array.length(); index++) {
            JSONObject tags = array.getJSONObject(index);

            // Each group is checked against both branches, so a screenSize of "all" lets one group
            // feed the primary, fallback and item list.
            if ("all".equals(tags.getString("DeviceScreenSize"))) {
                items = tags.getJSONArray("Assets");

                for (int innerIndex = 0; innerIndex < items.length(); innerIndex++) {
                    JSONObject item = items.getJSONObject(innerIndex);

                    // Entries in the "all" group with any other Id are ignored.
                    if ("terms".equals(item.getString("Id"))) {
                        catalog.setPrimary(new AssetEntry(item.getString("Url"), item.getString("LastModified")));
                    } else if ("order_receipt_template".equals(item.getString("Id"))) {
                        catalog.setFallback(new AssetEntry(item.getString("Url"), item.getString("LastModified")));
                    }
                }

            }

            // screenSize must be non-null. If several groups match, each later one replaces the
            // list set by the earlier, so the last one wins.
            if (screenSize.equals(tags.getString("DeviceScreenSize"))) {
                List<AssetEntry> entryList = new ArrayList<>();
                items = tags.getJSONArray("Assets");

                for (int indexer = 0; indexer < items.length(); indexer++) {
                    JSONObject item = items.getJSONObject(indexer);
                    entryList.add(new AssetEntry(item.getString("Url"), item.getString("LastModified")));
                }

                catalog.setItems(entryList);
            }
        }
        return catalog;
    }
}
