/*
 * Converts customer addresses between JSON and Address2. readAddress pulls one address object from
 * a Gson streaming reader, and writeAddress builds an org.json object for sending. Both methods
 * are static and keep no state. The reader is left just past the address object it consumed, so
 * callers can keep reading the surrounding document.
 */
package app.consultant.json;

import android.text.TextUtils;

import app.customers.model.Address2;
import app.net.json.JsonHelper;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressJson extends JsonHelper {

    /**
     * Consumes exactly one JSON object and returns a new Address2. The reader must be positioned
     * at the object's opening brace. Keys not matched below are skipped, so extra server fields do
     * not break parsing, and keys that are absent leave the Address2 defaults in place.
     */
    public static Address2 readAddress(JsonReader jsonReader) throws IOException {
        Address2 address = new Address2();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("AddressGuid")) {
                // AddressGuid is read with nextString and no isNotNull check, so this key is
                // expected to hold a string.
                address.setAddressGuid(jsonReader.nextString());
            } else if (name.equals("Addressee")) {
                // Each nullable field follows the same pattern. When isNotNull passes, the value
                // goes to the setter. Otherwise skipValue consumes the JSON null so the reader
                // stays aligned on the next name.
                if (isNotNull(jsonReader)) {
                    address.setAddressee(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("Street")) {
                if (isNotNull(jsonReader)) {
                    address.setStreet(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("UnitNumber")) {
                if (isNotNull(jsonReader)) {
                    address.setUnitNumber(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("City")) {
                if (isNotNull(jsonReader)) {
                    address.setCity(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("RegionCode")) {
                if (isNotNull(jsonReader)) {
                    address.setRegionCode(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("PostalCode")) {
                if (isNotNull(jsonReader)) {
                    address.setPostalCode(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("Country")) {
                if (isNotNull(jsonReader)) {
                    address.setCountry(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("PhoneNumber")) {
                if (isNotNull(jsonReader)) {
                    address.setPhoneNumber(jsonReader.nextString());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("IsPrimary")) {
                if (isNotNull(jsonReader)) {
                    // IsPrimary is read as a JSON boolean with nextBoolean, not as a string.
                    address.setPrimary(jsonReader.nextBoolean());
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else if (name.equals("Geotag")) {
                // Geotag is a nested object. The inner loop and its endObject must consume the
                // whole object before the outer loop asks for the next name.
                if (isNotNull(jsonReader)) {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String name2 = jsonReader.nextName();
                        if (name2.equals("latitude")) {
                            if (isNotNull(jsonReader)) {
                                address.setLatitude(jsonReader.nextDouble());
                            } else {
                                // Field has no value
                                jsonReader.skipValue();
                            }
                        } else if (name2.equals("longitude")) {
                            if (isNotNull(jsonReader)) {
                                address.setLongitude(jsonReader.nextDouble());
                            } else {
                                // Field has no value
                                jsonReader.skipValue();
                            }
                        } else {
                            // Keys inside Geotag other than latitude and longitude are skipped,
                            // which keeps the inner loop in step with the reader.
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                } else {
                    // Field has no value
                    jsonReader.skipValue();
                }
            } else {
                jsonReader.skipValue();
            }
        }
        // Closing the object here leaves the reader after this address, for example on the next
        // element when addresses sit in an array.
        jsonReader.endObject();

        return address;
    }

    /**
     * Returns null for a null address. TextUtils.isEmpty treats null and "" alike, so any blank
     * string field is sent as an explicit JSON null. For example, a Street of "" becomes "Street":
     * null.
     */
    public static JSONObject writeAddress(Address2 address) throws JSONException {
        if (address == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        // Major vital details
        jsonObject.put("AddressGuid", address.getAddressGuid());
        jsonObject.put("Addressee",
                TextUtils.isEmpty(address.getAddressee()) ? JSONObject.NULL : address.getAddressee());
        jsonObject.put("Street",
                TextUtils.isEmpty(address.getStreet()) ? JSONObject.NULL : address.getStreet());
        jsonObject.put("UnitNumber",
                TextUtils.isEmpty(address.getUnitNumber()) ? JSONObject.NULL : address.getUnitNumber());
        jsonObject.put("City",
                TextUtils.isEmpty(address.getCity()) ? JSONObject.NULL : address.getCity());
        jsonObject.put("RegionCode",
                TextUtils.isEmpty(address.getRegionCode()) ? JSONObject.NULL : address.getRegionCode());
        jsonObject.put("PostalCode",
                TextUtils.isEmpty(address.getPostalCode()) ? JSONObject.NULL : address.getPostalCode());
        jsonObject.put("Country",
                TextUtils.isEmpty(address.getCountry()) ? JSONObject.NULL : address.getCountry());
        jsonObject.put("PhoneNumber", TextUtils.isEmpty(address.getPhoneNumber())
                ? JSONObject.NULL : address.getPhoneNumber());
        jsonObject.put("IsPrimary", address.isPrimary());
        // Geotag is written only when latitude is at most 90 and longitude is at most 180. For
        // example, a latitude of 91 or a longitude of 200 leaves the Geotag key out entirely.
        if ((address.getLatitude() <= 90) && (address.getLongitude() <= 180)) {
            // Geotag
            JSONObject geotag = new JSONObject();
            geotag.put("latitude", address.getLatitude());
            geotag.put("longitude", address.getLongitude());

            jsonObject.put("Geotag", geotag);
        }

        return jsonObject;
    }
}
