/*
 * Converts between the inventory JSON payload and InventoryProductMap, passing each product entry
 * to PartMapper. Reading yields an empty map when the payload carries a non-null failure field.
 * Writing keeps only products that have both a product id and a part number, under a products
 * array.
 */
package app.inventory.mapper;

import android.text.TextUtils;

import app.inventory.model.InventoryProduct;
import app.inventory.model.InventoryProductMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryMapper {

    public static InventoryProductMap fromJson(final JSONObject inventoryJsonObject) throws JSONException {
        final InventoryProductMap inventoryProductMap = new InventoryProductMap();
        // isNull is true for a missing key or a JSON null, so only a present, non-null failure
        // short-circuits; past this point products must exist or getJSONArray throws.
        if (!inventoryJsonObject.isNull("failure")) {
            return inventoryProductMap;
        }
        final JSONArray productJsonArray = inventoryJsonObject.getJSONArray("products");
        final List<InventoryProduct> products = new ArrayList<>(productJsonArray.length());
        for (int i = 0; i < productJsonArray.length(); i++) {
            final JSONObject productJsonObject = productJsonArray.getJSONObject(i);
            products.add(PartMapper.fromJson(productJsonObject));
        }

        inventoryProductMap.addProducts(products);

        return inventoryProductMap;
    }

    public static JSONObject toJson(final InventoryProductMap productMap) throws JSONException {
        final JSONObject inventoryJsonObject = new JSONObject();
        final JSONArray productJsonArray = new JSONArray();

        for (InventoryProduct inventoryProduct : productMap.getProducts()) {
            if (!TextUtils.isEmpty(inventoryProduct.getProductId()) &&
                !TextUtils.isEmpty(inventoryProduct.getPartNumber())) {
                productJsonArray.put(PartMapper.toJson(inventoryProduct));
            }
        }
        // The key is written even when every product was filtered out, which gives
        // {"products":[]}.
        inventoryJsonObject.put("products", productJsonArray);

        return inventoryJsonObject;
    }

}
