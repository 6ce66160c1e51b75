/*
 * Converts card payment transactions between the server's JSON and the OrderPayment model.
 * readCardTransaction streams one object with Gson's JsonReader, and writeCardTransaction builds
 * an org.json JSONObject; both use the key names in the nested Constants class. Both hand the
 * CreditCard sub-object to CreditCardMapper. Dates cross the wire as ISO 8601 strings and are held
 * in the model as epoch milliseconds. The reader must be positioned at the start of the object and
 * is left just past its end.
 */
package app.data.json.payment;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.json.JsonHelper;
import app.order.model.CardDetails;
import app.order.model.OrderPayment;
import app.util.misc.DateUtils2;
import app.util.misc.StringUtils;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class CardTransactionMapper extends JsonHelper {

	public static OrderPayment readCardTransaction(JsonReader reader) throws IOException {
		reader.beginObject();
		OrderPayment result = new OrderPayment();
		// The card is held aside rather than set at once because PaymentGuid may come after
		// CreditCard in the stream. It is linked to the payment only after the whole object has
		// been read.
		CardDetails cardDetails = null;
    while (reader.hasNext()) {
      String name = reader.nextName();
      // Each branch needs both a matching key and a non-null value. Anything else, including
      // unknown keys, is consumed by skipValue so the loop stays aligned on names.
      if (name.equals(Constants.PAYMENT_GUID) && isNotNull(reader)) {
      	result.setPaymentGuid(reader.nextString());
      } else if (name.equals(Constants.APPROVAL_CODE) && isNotNull(reader)) {
      	result.setApprovalCode(reader.nextString());
      } else if (name.equals(Constants.AVS_RESPONSE_CODE) && isNotNull(reader)) {
      	result.setAvsResponseCode(reader.nextString());
      } else if (name.equals(Constants.CREDIT_CARD) && isNotNull(reader)) {
      	cardDetails = CreditCardMapper.readCreditCard(reader);
      } else if (name.equals(Constants.INVOICE_ID) && isNotNull(reader)) {
      	result.setInvoiceId(reader.nextString());
      } else if (name.equals(Constants.PRO_PAY_LINK) && isNotNull(reader)) {
      	result.setProPayLink(reader.nextString());
      } else if (name.equals(Constants.STATUS) && isNotNull(reader)) {
      	result.setStatus(reader.nextString());
      } else if (name.equals(Constants.TRANSACTION_ID) && isNotNull(reader)) {
      	result.setTransactionId(reader.nextString());
      } else if (name.equals(Constants.TRANSACTION_STATUS) && isNotNull(reader)) {
      	result.setTransactionStatus(reader.nextString());
      } else if (name.equals(Constants.PAYER_ID) && isNotNull(reader)) {
      	result.setPayerId(reader.nextString());
      } else if (name.equals(Constants.PAYMENT_METHOD_ID) && isNotNull(reader)) {
      	result.setPaymentMethodId(reader.nextString());
      } else if (name.equals(Constants.POST_AUTH_DATE_UTC) && isNotNull(reader)) {
      	// A timestamp that DateUtils2 cannot parse comes back as null and leaves the post-auth
      	// date unset rather than failing the whole transaction.
      	Date date = DateUtils2.parseIso8601(reader.nextString());
      	if (date != null) {
      		result.setPostAuthDateUtc(date.getTime());
      	}
      } else if (name.equals(Constants.PAYMENT_DATE) && isNotNull(reader)) {
      	Date date = DateUtils2.parseIso8601(reader.nextString());
      	if (date != null) {
      		result.setPaymentDate(date.getTime());
      	}
      } else if (name.equals(Constants.RESPONSE_CIPHER) && isNotNull(reader)) {
      	result.setResponseCipher(reader.nextString());
      } else if (name.equals(Constants.SAVE_CREDIT_CARD) && isNotNull(reader)) {
      	result.setSaveCreditCard(reader.nextBoolean());
      } else if (name.equals(Constants.AMOUNT) && isNotNull(reader)) {
      	result.setAmount(reader.nextDouble());
      } else {
      	reader.skipValue();
      }
    }
    // Copying the GUID after the loop means the card gets it whatever the key order. If
    // PaymentGuid was missing or null, the card receives the payment's unset value.
    if (cardDetails != null) {
    	cardDetails.setPaymentGuid(result.getPaymentGuid());
    }
		// This is always called, so a transaction with no CreditCard key, or a null one, stores a
		// null card.
		result.setCreditCard(cardDetails);

		reader.endObject();
		return result;
	}
	
	/**
	 * Most text fields that are empty or null are written as an explicit JSON null so the key is
	 * still present. PaymentGuid and Status are put as they are, and org.json's put with a null
	 * value removes the key instead of writing null.
	 */
	public static JSONObject writeCardTransaction(OrderPayment payment) throws JSONException {
		JSONObject result = new JSONObject();
		
		result.put(Constants.PAYMENT_GUID, payment.getPaymentGuid());
		// Example: an approval code of "" is sent as ApprovalCode: null, never as an empty string.
		if (!StringUtils.isEmptyOrNullString(payment.getApprovalCode())) {
			result.put(Constants.APPROVAL_CODE, payment.getApprovalCode());
		} else {
			result.put(Constants.APPROVAL_CODE, JSONObject.NULL);			
		}
		if (!StringUtils.isEmptyOrNullString(payment.getAvsResponseCode())) {
			result.put(Constants.AVS_RESPONSE_CODE, payment.getAvsResponseCode());
		} else {
			result.put(Constants.AVS_RESPONSE_CODE, JSONObject.NULL);			
		}
		// With no card, the CreditCard key is left out entirely rather than sent as null.
		if (payment.getCreditCard() != null) {
				result.put(Constants.CREDIT_CARD, CreditCardMapper.writeCreditCard(payment.getCreditCard()));
		}			
		if (!StringUtils.isEmptyOrNullString(payment.getInvoiceId())) {
			result.put(Constants.INVOICE_ID, payment.getInvoiceId());
		} else {
			result.put(Constants.INVOICE_ID, JSONObject.NULL);			
		}
    result.put(Constants.STATUS, payment.getStatus());
  	if (!StringUtils.isEmptyOrNullString(payment.getTransactionId())) {
  		result.put(Constants.TRANSACTION_ID, payment.getTransactionId());
  	} else {
  		result.put(Constants.TRANSACTION_ID, JSONObject.NULL);			
  	}
  	if (!StringUtils.isEmptyOrNullString(payment.getTransactionStatus())) {
  		result.put(Constants.TRANSACTION_STATUS, payment.getTransactionStatus());
  	} else {
  		result.put(Constants.TRANSACTION_STATUS, JSONObject.NULL);			
  	}
  	if (!StringUtils.isEmptyOrNullString(payment.getPayerId())) {
  		result.put(Constants.PAYER_ID, payment.getPayerId());
  	} else {
  		result.put(Constants.PAYER_ID, JSONObject.NULL);			
  	}
    if (!StringUtils.isEmptyOrNullString(payment.getProPayLink())) {
      result.put(Constants.PRO_PAY_LINK, payment.getProPayLink());
    } else {
      result.put(Constants.PRO_PAY_LINK, JSONObject.NULL);            
    }
		if (!StringUtils.isEmptyOrNullString(payment.getPaymentMethodId())) {
			result.put(Constants.PAYMENT_METHOD_ID, payment.getPaymentMethodId());
		} else {
			result.put(Constants.PAYMENT_METHOD_ID, JSONObject.NULL);			
		}
  	// A date of zero or less counts as unset and the key is omitted. A positive millisecond value
  	// is formatted as ISO 8601 by DateUtils2.
  	if (payment.getPostAuthDateUtc() > 0) {
  		result.put(Constants.POST_AUTH_DATE_UTC, DateUtils2.formatIso8601(new Date(payment.getPostAuthDateUtc())));
  	}
  	if (payment.getPaymentDate() > 0) {
  		result.put(Constants.PAYMENT_DATE, DateUtils2.formatIso8601(new Date(payment.getPaymentDate())));
  	}
  	// Unlike the other string fields, ResponseCipher is left out rather than nulled when it is
  	// empty.
  	if (!StringUtils.isEmptyOrNullString(payment.getResponseCipher())) {
  		result.put(Constants.RESPONSE_CIPHER, payment.getResponseCipher());
  	}
  	// The flag and the amount are always written, so default values such as false and 0.0 are sent
  	// too.
  	result.put(Constants.SAVE_CREDIT_CARD, payment.isSaveCreditCard());
  	result.put(Constants.AMOUNT, payment.getAmount());
  	
		return result;
	}
	
	/**
	 * The key names are compile-time constants, so the static methods can use them even though
	 * Constants is an inner class. Renaming a key here changes both reading and writing.
	 */
	class Constants {
		public static final String PAYMENT_GUID = "PaymentGuid";
		public static final String APPROVAL_CODE = "ApprovalCode";
		public static final String AVS_RESPONSE_CODE = "AvsResponseCode";
		public static final String CREDIT_CARD = "CreditCard";
		public static final String INVOICE_ID = "InvoiceId";
		public static final String PRO_PAY_LINK = "ProPayLink";
		public static final String STATUS = "Status";
		public static final String TRANSACTION_ID = "TransactionId";
		public static final String TRANSACTION_STATUS = "TransactionStatus";
		public static final String PAYER_ID = "PayerId";
		public static final String PAYMENT_METHOD_ID = "PaymentMethodId";
		public static final String POST_AUTH_DATE_UTC = "PostAuthDateUtc";
		public static final String PAYMENT_DATE = "PaymentDate";
		public static final String RESPONSE_CIPHER = "ResponseCipher";
		public static final String SAVE_CREDIT_CARD = "SaveCreditCard";
		public static final String AMOUNT = "Amount";
	}
}
