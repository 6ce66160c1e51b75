/*
 * Maps a follow-up period, made of a unit name and an integer value, between JSON and FollowUp.
 */
package app.data.json.payment;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.json.JsonHelper;
import app.order.model.FollowUp;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class PeriodSettingMapper extends JsonHelper {

	public static FollowUp readPeriodSetting(JsonReader reader) throws IOException {
		// These are the values used when a key is missing or null, no unit and a value of 0, and
		// both go to the FollowUp constructor as they are.
		String periodUnit = null;
		int value = 0;
		
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(Constants.PERIOD_UNIT)&& isNotNull(reader)) {
				periodUnit = reader.nextString();
			} else if (name.equals(Constants.VALUE)&& isNotNull(reader)) {
				value = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return new FollowUp(periodUnit, value);
	}

	public static JSONObject writePeriodSetting(FollowUp followUp) throws JSONException {
    JSONObject result = new JSONObject();

    // getPeriodUnit must be non-null, because toString is called on it.
    result.put(Constants.PERIOD_UNIT, followUp.getPeriodUnit().toString()); 
    result.put(Constants.VALUE, followUp.getValue()); 

		return result;
  }
	
	class Constants {
		public static final String PERIOD_UNIT = "PeriodUnit";
		public static final String VALUE = "Value";
	}

}
