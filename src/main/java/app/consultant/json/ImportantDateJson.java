/*
 * Converts a customer's important dates between JSON and ImportantDate. The server counts months
 * 1–12 while the model stores them one lower, so reading subtracts one and writing adds one. The
 * write side also drops the year for birthdays. Unknown keys and JSON nulls are skipped on
 * reading, and blank labels become JSON nulls on writing.
 */
package app.consultant.json;

import android.text.TextUtils;

import app.customers.model.ImportantDate;
import app.net.json.JsonHelper;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportantDateJson extends JsonHelper {

    /**
     * Consumes one JSON object and returns a new ImportantDate. A null reader returns a blank
     * ImportantDate without touching any stream.
     */
    public static ImportantDate readImportantDate(JsonReader jsonReader) throws IOException {
        ImportantDate importantDate = new ImportantDate();
        if (jsonReader == null) {
            return importantDate;
        }

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("ImportantDateGuid")) {
                if (isNotNull(jsonReader)) {
                    importantDate.setImportantDateGuid(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("ImportantDateType")) {
                if (isNotNull(jsonReader)) {
                    // The raw type string is handed to setTypeFromString, which decides how it
                    // maps to the model type.
                    importantDate.setTypeFromString(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("Day")) {
                if (isNotNull(jsonReader)) {
                    importantDate.setDay(jsonReader.nextInt());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("Month")) {
                // On the server, month range is 1-12
                if (isNotNull(jsonReader)) {
                    // For example, a server Month of 3 is stored as 2. writeImportantDate turns 2
                    // back into 3.
                    importantDate.setMonth(jsonReader.nextInt() - 1);
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("Year")) {
                if (isNotNull(jsonReader)) {
                    importantDate.setYear(jsonReader.nextInt());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("OtherDateLabel")) {
                if (isNotNull(jsonReader)) {
                    importantDate.setOtherDateLabel(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return importantDate;
    }

    /**
     * Returns JSONObject.NULL rather than null for a null date. The result can then be put
     * directly as a value, where a plain null would remove the key.
     */
    public static Object writeImportantDate(ImportantDate importantDate) throws JSONException {
        if (importantDate == null) {
            return JSONObject.NULL;
        }

        JSONObject jsonObject = new JSONObject();

        // Major vital details
        jsonObject.put("ImportantDateGuid", importantDate.getImportantDateGuid());
        // getType() must be non-null here, because toString is called on it.
        jsonObject.put("ImportantDateType", importantDate.getType().toString());

        // Date values
        jsonObject.put("Month", importantDate.getMonth() + 1); // On the server, month range is 1-12
        jsonObject.put("Day", importantDate.getDay());
        // A BIRTHDAY always sends Year as JSON null, whatever year is stored. Every other type
        // sends getYear().
        jsonObject.put("Year",
                importantDate.getType() == ImportantDate.ImportantDateType.BIRTHDAY
                        ? JSONObject.NULL : importantDate.getYear());

        // Other details
        jsonObject.put("OtherDateLabel", TextUtils.isEmpty(importantDate.getOtherDateLabel())
                ? JSONObject.NULL : importantDate.getOtherDateLabel());

        return jsonObject;
    }
}
