/*
 * Reads an order sync response with JsonReader into a ProductSearchResult. Each OrderList element
 * becomes an Order through OrderItemParser.parseOrder, using the caller's key ring. Deletions
 * strings are stored as suggestions, and ServerExecutionTime becomes the result's timestamp in
 * epoch milliseconds.
 */
package app.data.json.payment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.net.json.JsonHelper;
import app.order.model.CustomOrderKeys;
import app.order.model.Order;
import app.order.model.ProductSearchResult;
import app.util.misc.DateUtils2;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class OrderSyncMapper extends JsonHelper {

  public static ProductSearchResult readOrderSync(JsonReader reader, CustomOrderKeys customOrderKeys) throws IOException {
    ProductSearchResult result = new ProductSearchResult();

		// A null reader returns an empty result whose lists are never set.
		if (reader == null) {
			return result;
		}
		
    reader.beginObject();

    List<String> suggestions = new ArrayList<String>();
    List<Order> products = new ArrayList<Order>();

    while (reader.hasNext()) {
      String name = reader.nextName();
      // No isNotNull check guards these three keys, so OrderList and Deletions must be arrays and
      // ServerExecutionTime a string when present.
      if (name.equals(Constants.ORDER_LIST)) {
        reader.beginArray();
        while (reader.hasNext()) {
        	products.add(OrderItemParser.parseOrder(reader, customOrderKeys));
        }
        reader.endArray();
      } else if (name.equals(Constants.DELETIONS)) {
        reader.beginArray();
        while (reader.hasNext()) {
          suggestions.add(reader.nextString());
        }
        reader.endArray();
      } else if (name.equals(Constants.SERVER_EXECUTION_TIME)) {
      	Date date = DateUtils2.parseIso8601(reader.nextString());
      	if (date != null) {
      		result.setTimestamp(date.getTime());
      	}
      } else {
        reader.skipValue();
      }
    }
    // Both lists are set even when their keys are absent, so a parsed response has empty lists,
    // never null ones.
    result.setSuggestions(suggestions);
    result.setProducts(products);

    reader.endObject();
    return result;
  }
  
  class Constants {
    public static final String ORDER_LIST = "OrderList";
    public static final String DELETIONS = "Deletions";
    public static final String SERVER_EXECUTION_TIME = "ServerExecutionTime";
  }
}
