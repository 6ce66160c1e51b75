/*
 * Builds a Carton from a JSON object, reading CartonNumber, TrackingNumber and every entry of the
 * Products array into CartonProduct lines. A missing or wrongly typed key makes the org.json
 * getters throw JSONException, which reaches the caller, and no carton is returned. Status, count,
 * shipped flag and product owners stay at their defaults.
 */
package app.scan.parser;

import app.carton.model.Carton;
import app.carton.model.CartonProduct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartonParser {

  public static Carton parseCarton(final JSONObject cartonObject) throws JSONException {
    Carton carton = new Carton();
    carton.setCartonNumber(cartonObject.getString("CartonNumber"));
    carton.setTrackingNumber(cartonObject.getString("TrackingNumber"));

    List<CartonProduct> products = new ArrayList<>();
    JSONArray productsArray = cartonObject.getJSONArray("Products");
    // An empty Products array gives the carton an empty list rather than null.
    for (int i = 0; i < productsArray.length(); i++) {
      JSONObject productObj = productsArray.getJSONObject(i);
      CartonProduct product = new CartonProduct(
          productObj.getString("ProductId"),
          productObj.getString("PartNumber"),
          productObj.getInt("Quantity")
      );

      products.add(product);
    }

    carton.setProducts(products);

    return carton;
  }
}
