/*
 * Reads a payment submission response from org.json into PaymentResponse. It takes the status and
 * approval flag, the order id from Details, and, from an Exception object, its code and, for
 * SKU-related codes, the list of affected SKUs.
 */
package app.data.json.payment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.order.model.PaymentResponse;

public class PaymentResponseMapper {
	public static PaymentResponse readPaymentResponse(JSONObject jPaymentResponse) throws JSONException {
		PaymentResponse response = new PaymentResponse();

    // Status and IsPaymentApproved are required; if either is missing, the call throws
    // JSONException and no response is returned.
    response.setStatus(jPaymentResponse.getString(Constants.STATUS));
    response.setPaymentApproved(jPaymentResponse.getBoolean(Constants.IS_PAYMENT_APPROVED));
		// When Details is present, its OrderId is required too.
		if (!jPaymentResponse.isNull(Constants.DETAILS)) {
			JSONObject jDetails = jPaymentResponse.getJSONObject(Constants.DETAILS);
			response.setOrderId(jDetails.getString(Constants.ORDER_ID));
		}

		if (!jPaymentResponse.isNull(Constants.EXCEPTION)) {
			JSONObject jException = jPaymentResponse.getJSONObject(Constants.EXCEPTION);
			if (!jException.isNull(Constants.CODE)) {
				response.setCode(jException.getString(Constants.CODE));
				// SKUs are collected only for the UnavailableItemSKUs and InvalidItemSKUs codes;
				// other codes keep just the code. Example: Code InvalidItemSKUs with a
				// Details.Skus array of two strings sets a two-entry list.
				if ((Constants.UNAVAILABLE_ITEM_SKUS.equals(response.getCode()) || Constants.INVALID_ITEM_SKUS.equals(response.getCode()))
						&& !jException.isNull(Constants.DETAILS)) {
					JSONObject jDetails = jException.getJSONObject(Constants.DETAILS);
					// If Skus is null or absent, setSkus is never called and the response keeps
					// its default.
					if (!jDetails.isNull(Constants.SKUS)) {
						List<String> skus = new ArrayList<String>();
						JSONArray jSkus = jDetails.getJSONArray(Constants.SKUS);
						for (int i = 0; i < jSkus.length(); i++) {
							skus.add(jSkus.getString(i));
						}
						response.setSkus(skus);
					}
				}
			}
		}
    
    return response;
  }
	
	class Constants {
    public static final String STATUS = "Status";
    public static final String DETAILS = "Details";
    public static final String ORDER_ID = "OrderId";
    public static final String EXCEPTION = "Exception";
    public static final String CODE = "Code";
		public static final String UNAVAILABLE_ITEM_SKUS = "UnavailableItemSKUs";
		public static final String INVALID_ITEM_SKUS = "InvalidItemSKUs";
		public static final String SKUS = "Skus";
		public static final String IS_PAYMENT_APPROVED = "IsPaymentApproved";
  }
}
