/*
 * Builds the JSON body for a personal email: subject, body, a language tag taken from the device
 * locale, and one recipient object per customer map. It returns null only when customerList is
 * null, and SendPersonalEmailRequest then sends nothing. An empty list still yields "Recipients":
 * [].
 */
package app.consultant.json;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailJson {

    public static JSONObject toJson(String subject,
                                    String body,
                                    List<Map> customerList) throws JSONException {
        if (customerList == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        // Email details
        jsonObject.put("Subject", subject);
        jsonObject.put("Body", body);
        // Any locale whose language is "es", such as es_MX, gets "es-US". Every other locale, such
        // as fr_FR, gets "en-US".
        if (Locale.getDefault().toString().equals("es_US") || Locale.getDefault().getLanguage().equals("es")) {
            // Spanish language
            jsonObject.put("PreferredLanguage", "es-US");
        } else {
            // English language
            jsonObject.put("PreferredLanguage", "en-US");
        }

        // Recipients
        JSONArray recipients = new JSONArray();
        for (Map customer : customerList) {
            JSONObject recipient = new JSONObject();
            // The map keys customerGuid, firstName and email are renamed to the server's field
            // names. A missing map entry gives null, and put then leaves that key out of the
            // recipient.
            recipient.put("CustomerGuid", customer.get("customerGuid"));
            recipient.put("FirstName", customer.get("firstName"));
            recipient.put("EmailAddress", customer.get("email"));
            recipients.put(recipient);
        }
        jsonObject.put("Recipients", recipients);

        return jsonObject;
    }
}
