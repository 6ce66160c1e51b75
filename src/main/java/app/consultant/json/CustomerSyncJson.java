/*
 * Parses a customer sync response into a SearchCriteria. The result holds the keys of deleted
 * customers (through setTags), the changed Customer profiles (through setTypes), and the server
 * execution time as sinceMillis. Each customer in the array is parsed from the same reader by
 * CustomerProfileJson.parseProfile.
 */
package app.consultant.json;

import app.customers.model.Customer;
import app.customers.model.SearchCriteria;
import app.net.json.JsonHelper;
import app.util.misc.DateUtils2;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerSyncJson extends JsonHelper {

    public static SearchCriteria readCustomerSync(JsonReader jsonReader) throws IOException {
        SearchCriteria searchCriteria = new SearchCriteria();
        List<String> deletedCustomerList = new ArrayList<>();
        List<Customer> updatedCustomerList = new ArrayList<>();

        // A null reader still yields a SearchCriteria holding two empty lists, so callers can
        // iterate without null checks. In that case sinceMillis is not set here.
        if (jsonReader == null) {
            // Uninitialized sync
            searchCriteria.setTags(deletedCustomerList);
            searchCriteria.setTypes(updatedCustomerList);
            return searchCriteria;
        }

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("Deletions")) {
                if (isNotNull(jsonReader)) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        // Each Deletions element must be a JSON string and is stored as-is.
                        deletedCustomerList.add(jsonReader.nextString());
                    }
                    jsonReader.endArray();
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("CustomerList")) {
                if (isNotNull(jsonReader)) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        // parseProfile must consume one whole array element, or the hasNext loop
                        // falls out of step.
                        updatedCustomerList.add(CustomerProfileJson.parseProfile(jsonReader));
                    }
                    jsonReader.endArray();
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("ServerExecutionTime")) {
                if (isNotNull(jsonReader)) {
                    Date date = DateUtils2.parseIso8601(jsonReader.nextString());
                    // A time that DateUtils2 cannot parse gives null, and sinceMillis is then left
                    // unset rather than zeroed.
                    if (date != null) {
                        searchCriteria.setSinceMillis(date.getTime());
                    }
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        // The lists are attached only after the loop, so they hold every entry gathered. A missing
        // or null key leaves its list empty.
        searchCriteria.setTags(deletedCustomerList);
        searchCriteria.setTypes(updatedCustomerList);

        return searchCriteria;
    }
}
