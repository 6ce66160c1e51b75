/*
 * Converts consultant tags between JSON and Tag objects. parseTag streams one object from a Gson
 * JsonReader, and toJson builds an org.json object with the same three keys. TagListJsonParser
 * calls parseTag once per array element, so parseTag consumes exactly one object.
 */
package app.consultant.tags.json;

import app.db.tag.models.Tag;
import app.net.json.JsonHelper;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagJsonParser extends JsonHelper {

    private static final String LABEL = "Label";
    private static final String TAGGED_CUSTOMERS = "TaggedCustomers";
    private static final String TAGGED_ORDERS = "TaggedOrders";

    public static Tag parseTag(final JsonReader reader) throws IOException {
        Tag result = new Tag();

        List<String> taggedCustomers = new ArrayList<>();
        List<String> taggedOrders = new ArrayList<>();

        // A null reader leaves the label unset, so the method returns null.
        if (reader != null) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                // When isNotNull is false for a known key, the chain falls through to skipValue,
                // which consumes that value instead of reading it.
                if (name.equals(LABEL) && isNotNull(reader)) {
                    String label = reader.nextString();
                    result.setLabel(label);
                } else if (name.equals(TAGGED_CUSTOMERS) && isNotNull(reader)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String customerGuid = reader.nextString();
                        taggedCustomers.add(customerGuid);
                    }
                    reader.endArray();
                } else if (name.equals(TAGGED_ORDERS) && isNotNull(reader)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String orderGuid = reader.nextString();
                        taggedOrders.add(orderGuid);
                    }
                    reader.endArray();
                } else {
                    // Unknown keys are skipped whole, nested objects or arrays included, so the
                    // reader stays positioned at the next name.
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        // A tag without a label is discarded
        if(result.getLabel() != null) {
            result.setCustomerGuids(taggedCustomers);
            result.setOrderGuids(taggedOrders);
            // The sync id is the wall-clock time of parsing, in milliseconds.
            result.setSyncId(System.currentTimeMillis());
        } else {
            result = null;
        }
        return result;
    }

    public static JSONObject toJson(final Tag tag) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(LABEL, tag.getLabel());

        JSONArray cJsonArray = new JSONArray();
        // An empty list still produces an empty array, so both keys are always written; the size
        // check only skips the loop.
        if(tag.getCustomerGuids().size() > 0) {
            for(String customerGuid: tag.getCustomerGuids()) {
                cJsonArray.put(customerGuid);
            }
        }
        result.put(TAGGED_CUSTOMERS, cJsonArray);

        JSONArray oJsonArray = new JSONArray();
        if(tag.getOrderGuids().size() > 0) {
            for(String customerGuid: tag.getOrderGuids()) {
                oJsonArray.put(customerGuid);
            }
        }
        result.put(TAGGED_ORDERS, oJsonArray);

        return result;
    }

}
