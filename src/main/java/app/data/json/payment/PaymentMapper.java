/*
 * Maps a discount entry, held as an OrderDiscount, to and from JSON with PaymentGuid, Note,
 * PaymentDate and Amount. readPayment streams it through JsonReader, skipping null and unknown
 * values, and writePayment builds the matching org.json object. Dates cross the wire as ISO 8601
 * strings and are held as epoch milliseconds.
 */
package app.data.json.payment;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.json.JsonHelper;
import app.order.model.OrderDiscount;
import app.util.misc.DateUtils2;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class PaymentMapper extends JsonHelper {

	public static OrderDiscount readPayment(JsonReader reader)
			throws IOException {
		OrderDiscount result = new OrderDiscount();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("PaymentGuid") && isNotNull(reader)) {
				result.setPaymentGuid(reader.nextString());
			} else if (name.equals(Constants.NOTE) && isNotNull(reader)) {
				result.setNote(reader.nextString());
			} else if (name.equals(Constants.PAYMENT_DATE) && isNotNull(reader)) {
            	// An unparseable date leaves the discount's date unset.
            	Date date = DateUtils2.parseIso8601(reader.nextString());
            	if (date != null) {
            		result.setPaymentDate(date.getTime());
            	}				
			} else if (name.equals(Constants.AMOUNT) && isNotNull(reader)) {
				result.setAmount(reader.nextDouble());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return result;
	}

	public static JSONObject writePayment(OrderDiscount discount)
			throws JSONException {
		JSONObject result = new JSONObject();

		// A null guid or note is not written as JSON null, because org.json's put removes the key
		// instead.
		result.put("PaymentGuid", discount.getPaymentGuid());
		result.put(Constants.NOTE, discount.getNote());
		// A zero or negative date is treated as unset and omitted.
		if (discount.getPaymentDate() > 0) {
			result.put(Constants.PAYMENT_DATE,
					DateUtils2.formatIso8601(new Date(discount.getPaymentDate())));		
		}
		result.put(Constants.AMOUNT, discount.getAmount());

		return result;
	}

	class Constants {
		public static final String NOTE = "Note";
		public static final String PAYMENT_DATE = "PaymentDate";
		public static final String AMOUNT = "Amount";
	}
}
