/*
 * Converts saved card details between JSON and CardDetails. readCreditCard streams a card object
 * through JsonReader, reading its BillingAddress via AddressJson, and writeCreditCard builds the
 * org.json object. CardTransactionMapper calls both for the CreditCard member of a transaction.
 * Writing fills a blank holder name and a blank nickname with substitutes, so a round trip can
 * change those fields.
 */
package app.data.json.payment;

import org.json.JSONException;
import org.json.JSONObject;

import android.text.TextUtils;

import app.consultant.json.AddressJson;
import app.net.json.JsonHelper;
import app.order.model.CardDetails;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class CreditCardMapper extends JsonHelper {

	public static CardDetails readCreditCard(JsonReader reader) throws IOException {
		reader.beginObject();
		CardDetails cardDetails = new CardDetails();
    while (reader.hasNext()) {
      String name = reader.nextName();
      // Unlike the other keys, CreditCardGuid has no isNotNull check, so its value must be a
      // string. A JSON null here makes nextString throw instead of being skipped.
      if (name.equals(Constants.CREDIT_CARD_GUID)) {
      	cardDetails.setCreditCardGuid(reader.nextString());
      } else if (name.equals(Constants.BILLING_ADDRESS) && isNotNull(reader)) {
      	cardDetails.setBillingAddress(AddressJson.readAddress(reader));
      } else if (name.equals(Constants.CARD_HOLDER_NAME) && isNotNull(reader)) {
      	cardDetails.setCardHolderName(reader.nextString());
      } else if (name.equals(Constants.CREDIT_CARD_TYPE) && isNotNull(reader)) {
      	cardDetails.setCreditCardType(reader.nextString());
      } else if (name.equals(Constants.EXP_MONTH) && isNotNull(reader)) {
      	cardDetails.setExpMonth(reader.nextInt());
      } else if (name.equals(Constants.EXP_YEAR) && isNotNull(reader)) {
      	cardDetails.setExpYear(reader.nextInt());
      } else if (name.equals(Constants.LAST_4_DIGITS) && isNotNull(reader)) {
       	cardDetails.setLast4Digits(reader.nextString());
      } else if (name.equals(Constants.NICKNAME) && isNotNull(reader)) {
      	cardDetails.setNickname(reader.nextString());
      } else {
	      reader.skipValue();
      }
    }
		reader.endObject();
		return cardDetails;
	}
	
	public static JSONObject writeCreditCard(CardDetails creditCard) throws JSONException {
		JSONObject result = new JSONObject();
		result.put(Constants.CREDIT_CARD_GUID, creditCard.getCreditCardGuid());
		if (creditCard.getBillingAddress() != null) {
			result.put(Constants.BILLING_ADDRESS, AddressJson.writeAddress(creditCard.getBillingAddress()));
		}
		// An empty or null holder name is sent as "Guest".
		if(TextUtils.isEmpty(creditCard.getCardHolderName())){
			result.put(Constants.CARD_HOLDER_NAME, "Guest");
		} else {
		result.put(Constants.CARD_HOLDER_NAME, creditCard.getCardHolderName());
		}
		// The model holds a type whose getJsonValue gives the wire string, so a card type must be
		// set before writing.
		result.put(Constants.CREDIT_CARD_TYPE, creditCard.getCreditCardType().getJsonValue());
		result.put(Constants.EXP_MONTH, creditCard.getExpMonth());
		result.put(Constants.EXP_YEAR, creditCard.getExpYear());
		result.put(Constants.LAST_4_DIGITS, creditCard.getLast4Digits());
		// With no nickname, the holder name is sent in its place. This is the raw name, not the
		// "Guest" substitute, so an empty name gives an empty Nickname and a null name leaves the
		// key out.
		if(!TextUtils.isEmpty(creditCard.getNickname())){
		result.put(Constants.NICKNAME, creditCard.getNickname());
		}else {
			result.put(Constants.NICKNAME,creditCard.getCardHolderName());
		}
		return result;
	}
	
	class Constants {
		public static final String CREDIT_CARD_GUID = "CreditCardGuid";
		public static final String BILLING_ADDRESS = "BillingAddress";
		public static final String CARD_HOLDER_NAME = "CardHolderName";
		public static final String CREDIT_CARD_TYPE = "CreditCardType";
		public static final String EXP_MONTH = "ExpMonth";
		public static final String EXP_YEAR = "ExpYear";
		public static final String LAST_4_DIGITS = "Last4Digits";
		public static final String NICKNAME = "Nickname";
	}
}
