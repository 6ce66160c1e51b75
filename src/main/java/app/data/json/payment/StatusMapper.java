/*
 * Builds a PaymentResult that holds only the Status string of an org.json object; a missing Status
 * throws JSONException.
 */
package app.data.json.payment;

import org.json.JSONException;
import org.json.JSONObject;

import app.order.model.PaymentResult;

public class StatusMapper {
	
    public static PaymentResult readStatus(JSONObject jStatus) throws JSONException {
    	PaymentResult result = new PaymentResult();

    	result.setStatus(jStatus.getString("Status"));
    	
    	return result;
	}
}
