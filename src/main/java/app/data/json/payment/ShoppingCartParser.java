package app.data.json.payment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.order.model.OrderItem;

public class ShoppingCartParser {

	/**
	 * One entry per item, in list order, with its part number and quantity.
	 */
	public static JSONArray toJson(List<OrderItem> items) throws JSONException {
		JSONArray result = new JSONArray();
		for (OrderItem item : items) {
			JSONObject jItem = new JSONObject();
			jItem.put(OrderItemMapper.Constants.PART_NUMBER, item.getPartNumber());
			jItem.put(OrderItemMapper.Constants.QUANTITY, item.getQuantity());
			result.put(jItem);
		}
		return result;
	}
}
