/*
 * Maps one inventory product to and from a JSON object with productId, partNumber, maxLevel,
 * reorderLevel and quantity keys; toJson writes exactly the keys fromJson reads.
 */
package app.inventory.mapper;

import app.inventory.model.InventoryProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class PartMapper {

    public static InventoryProduct fromJson(final JSONObject productJsonObject) throws JSONException {
        // getString and getInt throw JSONException when a key is missing or cannot be coerced, so
        // one bad entry fails the whole inventory parse in InventoryMapper.
        final InventoryProduct product = new InventoryProduct(productJsonObject.getString("productId"),
                                                              productJsonObject.getString("partNumber"));
        product.setPartNumber(productJsonObject.getString("partNumber"));
        product.setMaxLevel(productJsonObject.getInt("maxLevel"));
        product.setReorderLevel(productJsonObject.getInt("reorderLevel"));
        product.setQuantity(productJsonObject.getInt("quantity"));
        // Products built from JSON start with dirty cleared.
        product.setDirty(false);

        return product;
    }

    public static JSONObject toJson(final InventoryProduct inventoryProduct) throws JSONException {
        final JSONObject productObject = new JSONObject();
        productObject.put("productId", inventoryProduct.getProductId());
        productObject.put("partNumber", inventoryProduct.getPartNumber());
        productObject.put("maxLevel", inventoryProduct.getMaxLevel());
        productObject.put("reorderLevel", inventoryProduct.getReorderLevel());
        productObject.put("quantity", inventoryProduct.getQuantity());

        return productObject;
    }

}
