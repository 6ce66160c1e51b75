/*
 * Maps order line items between JSON and OrderItem. The item's custom price and its inventory and
 * promised adjusted counts travel as an encrypted JSON payload. readOrderItem decrypts that
 * payload with the key whose version matches the payload, and writeOrderItem encrypts it again
 * with the highest-versioned key, both through CryptoUtils. The same CustomOrderKeys must
 * therefore hold every version found in incoming payloads. A price of -1 marks a price that is
 * missing or could not be read.
 */
package app.data.json.payment;

import org.json.JSONException;
import org.json.JSONObject;

import android.text.TextUtils;

import app.net.json.JsonHelper;
import app.order.model.CustomOrderKeys;
import app.order.model.KeyRingKey;
import app.order.model.OrderItem;
import app.util.misc.CryptoUtils;
import app.util.misc.StringUtils;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class OrderItemMapper extends JsonHelper {

	/**
	 * A null reader returns an empty item. Otherwise customOrderKeys must be non-null whenever a
	 * non-empty price hash is present, because its keys are iterated.
	 */
	public static OrderItem readOrderItem(JsonReader reader, CustomOrderKeys customOrderKeys) throws IOException {
		OrderItem result = new OrderItem();
		
		if (reader == null) {
			return result;
		}
		
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(Constants.PRODUCT) && isNotNull(reader)) {
				result.setProductId(reader.nextString());
			} else if (name.equals(Constants.PART_NUMBER) && isNotNull(reader)) {
				result.setPartNumber(reader.nextString());
			} else if (name.equals(Constants.TOTAL) && isNotNull(reader)) {
				result.setTotal(reader.nextDouble());
      } else if (name.equals(Constants.CUSTOM_ORDER_ITEM_PRICE_HASH)) {
      	if (isNotNull(reader)) {
	      	String itemPriceHashJson = reader.nextString();
	     		// An empty string skips decryption and leaves the price at the model's default.
	     		if (!StringUtils.isEmptyOrNullString(itemPriceHashJson)) {
		      	try {
		      		// encrypted price payload: data, iv and the version of the key used
		      		JSONObject jItemPriceHash = new JSONObject(itemPriceHashJson);
		      		String data = jItemPriceHash.getString("data");
		      		String iv = jItemPriceHash.getString("iv");
		      		// The hash is a JSON string holding data, iv and version. A missing field
		      		// throws JSONException and is handled by the catch below.
		      		int version = jItemPriceHash.getInt("version");

		      		String decryptedItemPrice = "";
		      		// Every key is scanned and each one with a matching version is used to
		      		// decrypt, so with duplicate versions the last match wins. With no match the
		      		// price stays empty and nothing is set. Example: a payload of version 3 with
		      		// keys at versions 1, 2 and 3 decrypts with the version 3 key.
		      		for (KeyRingKey key : customOrderKeys.getKeys()) {
		      			if (key.getVersion() == version) {
		      				decryptedItemPrice = CryptoUtils.decrypt(key.getKey(), iv, data, jItemPriceHash);
		      			}
		      		}

		      		// The price is set only when present and non-null, while the two counts
		      		// default to 0 when absent.
		      		if (!TextUtils.isEmpty(decryptedItemPrice)) {
			      		JSONObject jPrice = new JSONObject(decryptedItemPrice);
			        	if (jPrice.has(Constants.PRICE) && !jPrice.isNull(Constants.PRICE)) {
			        		result.setCustomOrderItemPrice(jPrice.getDouble(Constants.PRICE));
			        	}
			        	if (jPrice.has(Constants.INVENTORY_ADJUSTED_COUNT)) {
			        		result.setInventoryAdjustedCount(jPrice.getInt(Constants.INVENTORY_ADJUSTED_COUNT));
			        	} else {
			        		result.setInventoryAdjustedCount(0); 
			        	}
			        	if (jPrice.has(Constants.PROMISED_ADJUSTED_COUNT)) {
			        		result.setPromisedAdjustedCount(jPrice.getInt(Constants.PROMISED_ADJUSTED_COUNT));
			        	} else {
			        		result.setPromisedAdjustedCount(0);
			        	}
		      		}
		      	} catch (JSONException e) {
		      		// price data could not be read
		      		String message = e.getMessage();
		      		// Any JSON failure, in the wrapper or in the decrypted text, marks the price
		      		// as -1. This overwrites a price already set if a count fails to parse later.
		      		result.setCustomOrderItemPrice(-1);
		      	}
	      	}
      	} else {
      		// A JSON null hash is consumed so the reader stays aligned, and the price is marked
      		// -1.
      		reader.skipValue();
      		result.setCustomOrderItemPrice(-1);
      	}
			} else if (name.equals(Constants.HAS_BEEN_DELIVERED) && isNotNull(reader)) {
        result.setHasBeenDelivered(reader.nextBoolean());
      } else if (name.equals(Constants.QUANTITY) && isNotNull(reader)) {
        result.setQuantity(reader.nextInt());
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();

		return result;
	}
  
  /**
   * customOrderKeys must be non-null. With an empty key ring the price hash key is left out of the
   * output.
   */
  public static JSONObject writeOrderItem(OrderItem orderItem, CustomOrderKeys customOrderKeys) throws JSONException {
    JSONObject result = new JSONObject();
    
    result.put(Constants.PRODUCT, orderItem.getProductId());
    result.put(Constants.PART_NUMBER, orderItem.getPartNumber());
		result.put(Constants.TOTAL, orderItem.getTotal());

		// add the custom order price hash
		JSONObject jPrice = new JSONObject();
		// -1 is the unread-price marker, so it is left out of the payload rather than encrypted as
		// a real price.
		if (orderItem.getCustomOrderItemPrice() != -1) {
			jPrice.put(Constants.PRICE, orderItem.getCustomOrderItemPrice());
		}
		jPrice.put(Constants.INVENTORY_ADJUSTED_COUNT, orderItem.getInventoryAdjustedCount());  
		jPrice.put(Constants.PROMISED_ADJUSTED_COUNT, orderItem.getPromisedAdjustedCount());  

		// pick the key with the highest version
		KeyRingKey newestKey = null;
		// Example: keys at versions 1, 4 and 2 select version 4. If two keys share a version, the
		// first one seen is kept, because only a strictly higher version replaces the current
		// pick.
		for (KeyRingKey key : customOrderKeys.getKeys()) {
			if (newestKey == null || newestKey.getVersion() < key.getVersion()) {
				newestKey = key;
			}
		}
		
		if (newestKey != null){
			// encrypt returns the ciphertext at index 0 and the iv at index 1, which match the
			// data and iv fields that readOrderItem expects.
			String[] data = CryptoUtils.encrypt(newestKey.getKey(), jPrice.toString());
			JSONObject jData = new JSONObject();
			jData.put("data", data[0]);
			jData.put("iv", data[1]);
			jData.put("version", newestKey.getVersion());
			// The hash is stored as a JSON string, not a nested object, to mirror readOrderItem,
			// which reads it with nextString and parses it again.
			result.put(Constants.CUSTOM_ORDER_ITEM_PRICE_HASH, jData.toString());
		}
    
    result.put(Constants.HAS_BEEN_DELIVERED, orderItem.isHasBeenDelivered());
    result.put(Constants.QUANTITY, orderItem.getQuantity());

    return result;
  }
  
  class Constants {
    public static final String PRODUCT = "Product";
    public static final String PART_NUMBER = "PartNumber";
    public static final String TOTAL = "Total";
    public static final String CUSTOM_ORDER_ITEM_PRICE_HASH = "CustomOrderItemPriceHash";
    public static final String HAS_BEEN_DELIVERED = "HasBeenDelivered";
    public static final String QUANTITY = "Quantity";
    public static final String PRICE = "Price";
    public static final String INVENTORY_ADJUSTED_COUNT = "InventoryAdjustedCount";  
    public static final String PROMISED_ADJUSTED_COUNT = "PromisedAdjustedCount";
  }

}
