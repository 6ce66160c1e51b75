/*
 * Converts a key ring, made of an id, an ibcID and a list of versioned keys, between org.json and
 * CustomOrderKeys. OrderItemMapper uses such a ring to decrypt and encrypt item prices by key
 * version.
 */
package app.data.json.payment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.order.model.CustomOrderKeys;
import app.order.model.KeyRingKey;

public class KeyRingMapper {
	
	/**
	 * All three top-level keys are required, and so are each entry's key and version; any missing
	 * one throws JSONException. Keys keep their array order, and duplicate versions are kept as
	 * given.
	 */
	public static CustomOrderKeys readKeyRing(JSONObject jKeyRing) throws JSONException {
		String id = jKeyRing.getString("id");
		String ibcId = jKeyRing.getString("ibcID");
		List<KeyRingKey> keys = new ArrayList<KeyRingKey>();
		JSONArray jaKeys = jKeyRing.getJSONArray("keys");
		for (int i = 0; i < jaKeys.length(); i++) {
			JSONObject jKey = jaKeys.getJSONObject(i);
			keys.add(new KeyRingKey(jKey.getString("key"), jKey.getInt("version")));
		}
		
		return new CustomOrderKeys(id, ibcId, keys);
	}
  
	/**
	 * Keys are written in the order getKeys returns them, so reading the output back gives the
	 * same list.
	 */
	public static JSONObject writeKeyRing(CustomOrderKeys keyRing) throws JSONException {
		JSONObject jKeyRing = new JSONObject();
		
		jKeyRing.put("id", keyRing.getId());
		jKeyRing.put("ibcID", keyRing.getIbcId());
		JSONArray jaKeys = new JSONArray();
		for (KeyRingKey keyRingKey : keyRing.getKeys()) {
			JSONObject jKey = new JSONObject();
			jKey.put("key", keyRingKey.getKey());
			jKey.put("version", keyRingKey.getVersion());
			jaKeys.put(jKey);
		}
		jKeyRing.put("keys", jaKeys);
		
		return jKeyRing;
	}
}
