/*
 * Maps check payments between JSON and CheckPayment. readCheckPayment streams one object with
 * JsonReader and keeps four fields, and writeCheckPayment builds the matching JSONObject with the
 * same keys from Constants. Payment dates cross the wire as ISO 8601 strings and are held as epoch
 * milliseconds.
 */
package app.data.json.payment;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.json.JsonHelper;
import app.order.model.CheckPayment;
import app.util.misc.DateUtils2;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class CheckPaymentMapper extends JsonHelper {

	public static CheckPayment readCheckPayment(JsonReader reader) throws IOException {
		CheckPayment result = new CheckPayment();

    reader.beginObject();
    while (reader.hasNext()) {
    	String name = reader.nextName();
    	// A null PaymentGuid, check number or any other null field falls through to skipValue.
    	if (name.equals(Constants.PAYMENT_GUID) && isNotNull(reader)) {
    		result.setPaymentGuid(reader.nextString());
    	} else if (name.equals(Constants.CHECK_NUMBER) && isNotNull(reader)) {
    		result.setCheckNumber(reader.nextString());
    	} else if (name.equals(Constants.PAYMENT_DATE) && isNotNull(reader)) {
    		// An unparseable date is dropped and the payment date stays unset rather than raising
    		// an error.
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
  
	public static JSONObject writeCheckPayment(CheckPayment payment) throws JSONException {
  	JSONObject result = new JSONObject();

  	// PaymentGuid and CheckNumber are put without checks. org.json drops a key whose value is
  	// null, so a missing guid or number simply leaves that key out.
  	result.put(Constants.PAYMENT_GUID, payment.getPaymentGuid());  	
  	result.put(Constants.CHECK_NUMBER, payment.getCheckNumber());  	
  	// A zero or negative date counts as unset and PaymentDate is omitted.
  	if (payment.getPaymentDate() > 0) {
  		result.put(Constants.PAYMENT_DATE, DateUtils2.formatIso8601(new Date(payment.getPaymentDate())));
  	}
  	result.put(Constants.AMOUNT, payment.getAmount());
  	
  	return result;
	}
	
	class Constants {
		public static final String PAYMENT_GUID = "PaymentGuid";
		public static final String CHECK_NUMBER = "CheckNumber";
		public static final String PAYMENT_DATE = "PaymentDate";
		public static final String AMOUNT = "Amount";
	}
	
}
