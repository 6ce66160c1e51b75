/*
 * Converts customer phone numbers between JSON and PhoneNumber. Reading takes one object from a
 * Gson streaming reader, skips unknown keys and JSON nulls, and passes the type through
 * setTypeFromString. Writing returns JSONObject.NULL for a null phone number so the result can be
 * nested directly, and it sends a blank extension as JSON null.
 */
package app.consultant.json;

import android.text.TextUtils;

import app.customers.model.PhoneNumber;
import app.net.json.JsonHelper;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberJson extends JsonHelper {

    /**
     * A null reader returns a blank PhoneNumber. Otherwise the reader must sit at an object's
     * opening brace and is left just after it.
     */
    public static PhoneNumber readPhoneNumber(JsonReader jsonReader) throws IOException {
        PhoneNumber phoneNumber = new PhoneNumber();
        if (jsonReader == null) {
            return phoneNumber;
        }

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("PhoneNumberGuid")) {
                if (isNotNull(jsonReader)) {
                    phoneNumber.setPhoneNumberGuid(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("Number")) {
                if (isNotNull(jsonReader)) {
                    phoneNumber.setNumber(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("PhoneNumberType")) {
                if (isNotNull(jsonReader)) {
                    phoneNumber.setTypeFromString(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("IsPrimary")) {
                if (isNotNull(jsonReader)) {
                    // IsPrimary must be a JSON boolean for nextBoolean.
                    phoneNumber.setPrimary(jsonReader.nextBoolean());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("Extension")) {
                if (isNotNull(jsonReader)) {
                    phoneNumber.setExtension(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return phoneNumber;
    }

    /**
     * Returning JSONObject.NULL keeps the key when this result is put into a parent object, where
     * a plain null would drop it.
     */
    public static Object writePhoneNumber(PhoneNumber phoneNumber) throws JSONException {
        if (phoneNumber == null) {
            return JSONObject.NULL;
        }

        JSONObject jsonObject = new JSONObject();

        // Major vital details
        jsonObject.put("PhoneNumberGuid", phoneNumber.getPhoneNumberGuid());
        // getType() must be non-null, because toString is called on it.
        jsonObject.put("PhoneNumberType", phoneNumber.getType().toString());
        jsonObject.put("IsPrimary", phoneNumber.isPrimary());

        // Number
        jsonObject.put("Number", phoneNumber.getNumber());
        jsonObject.put("Extension", TextUtils.isEmpty(phoneNumber.getExtension())
                ? JSONObject.NULL : phoneNumber.getExtension());

        return jsonObject;
    }
}
