/*
 * Streams an address validation response into an AddressValidationResult. It keeps Reason, Result
 * and a nested RecommendedAddress, which AddressJson reads, and skips any other key and any null
 * value.
 */
package app.data.json.payment;

import app.consultant.json.AddressJson;
import app.net.json.JsonHelper;
import app.order.model.AddressValidationResult;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class AddressValidationMapper extends JsonHelper {
	public static AddressValidationResult readAddressValidation(JsonReader reader) throws IOException {
		AddressValidationResult addressValidationResult = new AddressValidationResult();
		
		// A null reader gives back an empty result instead of throwing, so callers always receive
		// an object.
		if (reader == null) {
			return addressValidationResult;
		}
		
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// When isNotNull fails, the chain falls through to skipValue, which consumes the value
			// and keeps the reader aligned on the next name.
			if (name.equals("Reason") && isNotNull(reader)) {
				addressValidationResult.setReason(reader.nextString());
			} else if (name.equals("RecommendedAddress") && isNotNull(reader)) {
				addressValidationResult.setRecommendedAddress(AddressJson.readAddress(reader));
			} else if (name.equals("Result") && isNotNull(reader)) {
				addressValidationResult.setResult(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return addressValidationResult;
	}
}
