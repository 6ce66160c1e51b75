/*
 * Turns one reminder JSON object from a Gson streaming reader into a Reminder, and turns a
 * Reminder back into an org.json object. Parsing walks the object's name/value pairs once, storing
 * the recognised keys and skipping every other value so the reader stays in step. The three date
 * keys are read as ISO 8601 strings and stored as epoch milliseconds. A parsed reminder with no
 * ReminderGuid is returned as null, and SyncResponseParser calls the parser once per element of
 * its reminder array.
 */
package app.reminder.json;

import app.net.json.JsonHelper;
import app.util.misc.DateUtils2;
import app.util.misc.StringUtils;
import app.reminder.model.Reminder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderParser extends JsonHelper {

    /**
     * Expects the reader to sit just before an object and consumes it through its closing brace,
     * so a caller iterating an array can read the next element straight after.
     */
    public static Reminder parseReminder(JsonReader reader) throws IOException {
        Reminder reminder = new Reminder();

        if (reader != null) {
            // need to call beginObject() because this is a JSONObject
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                // Each branch needs both the key match and JsonHelper.isNotNull; when that check
                // is false the chain falls through to skipValue and the field keeps its default.
                if (name.equals("ReminderGuid") &&
                        JsonHelper.isNotNull(reader)) {
                    reminder.setReminderGuid(reader.nextString());
                } else if (name.equals("CustomerGuid") &&
                        JsonHelper.isNotNull(reader)) {
                    reminder.setCustomerGuid(reader.nextString());
                } else if (name.equals("OrderGuid") &&
                        JsonHelper.isNotNull(reader)) {
                    reminder.setOrderGuid(reader.nextString());
                } else if (name.equals("Title") &&
                        JsonHelper.isNotNull(reader)) {
                    reminder.setTitle(reader.nextString());
                } else if (name.equals("DueDate") &&
                        JsonHelper.isNotNull(reader)) {
                    String dateStr = reader.nextString();
                    // A blank string becomes new Date(0), and a null parse result is stored as 0,
                    // so both end up as 0 milliseconds.
                    Date d = !StringUtils.isEmptyOrNullString(dateStr)
                            ? DateUtils2.parseIso8601(dateStr)
                            : new Date(0);
                    reminder.setDueDate(d != null ? d.getTime() : 0);
                } else if (name.equals("LastModified") &&
                        JsonHelper.isNotNull(reader)) {
                    String dateStr = reader.nextString();
                    Date d = !StringUtils.isEmptyOrNullString(dateStr)
                            ? DateUtils2.parseIso8601(dateStr)
                            : new Date(0);
                    reminder.setLastModified(d != null ? d.getTime() : 0);
                } else if (name.equals("ReminderCategory") &&
                        JsonHelper.isNotNull(reader)) {
                    reminder.setCategory(
                            Reminder.ReminderCategory.fromString(reader.nextString()));
                } else if (name.equals("IsComplete") &&
                        JsonHelper.isNotNull(reader)) {
                    // IsComplete must be a JSON boolean; Gson's nextBoolean throws
                    // IllegalStateException for a string such as "true".
                    reminder.setComplete(reader.nextBoolean());
                } else if (name.equals("CompletedDate") &&
                        JsonHelper.isNotNull(reader)) {
                    String dateStr = reader.nextString();
                    Date d = !StringUtils.isEmptyOrNullString(dateStr)
                            ? DateUtils2.parseIso8601(dateStr)
                            : new Date(0);
                    reminder.setCompletedDate(d != null ? d.getTime() : 0);
                } else if (name.equals("AuthorGuid") &&
                        JsonHelper.isNotNull(reader)) {
                    reminder.setAuthorGuid(reader.nextString());
                } else {
                    // skipValue consumes a whole value, nested objects and arrays included, which
                    // keeps the next nextName call aligned.
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        // Only a reminder with a non-null guid is returned; otherwise the caller gets null.
        if (reminder.getReminderGuid() != null) {
            return reminder;
        }
        return null;
    }

    /**
     * Writes the guid, customer, author, title, completion flag, modified time and, when present,
     * the due date. OrderGuid, category and completed date are not written, and org.json's put
     * with a null value removes the key.
     */
    public static JSONObject toJson(Reminder reminder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ReminderGuid", reminder.getReminderGuid());
        json.put("CustomerGuid", reminder.getCustomerGuid());
        json.put("AuthorGuid", reminder.getAuthorGuid());
        json.put("Title", reminder.getTitle());
        json.put("IsComplete", reminder.isComplete());
        Date date = new Date(reminder.getTimestamp());
        // LastModified comes from getTimestamp; a value of 0 or less becomes JSON null.
        json.put("LastModified", reminder.getTimestamp() > 0 ?
                DateUtils2.formatIso8601(date) : JSONObject.NULL);
        // DueDate is left out when hasDueDate is false, and is written as JSON null when the
        // stored value is 0 or less.
        if (reminder.hasDueDate()) {
            date = new Date(reminder.getDueDate());
            json.put("DueDate", reminder.getDueDate() > 0 ?
                    DateUtils2.formatIso8601(date) : JSONObject.NULL);
        }
        return json;
    }

}
