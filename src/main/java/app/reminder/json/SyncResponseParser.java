/*
 * Reads a sync response object into a ReminderList: guids listed under Deletions, reminders under
 * ReminderList parsed one by one through ReminderParser, and ServerExecutionTime as the list's
 * timestamp. Unknown keys are skipped, and the result is never null.
 */
package app.reminder.json;

import app.net.json.JsonHelper;
import app.util.misc.DateUtils2;
import app.reminder.model.Reminder;
import app.reminder.model.ReminderList;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncResponseParser extends JsonHelper {

    public static ReminderList parseResponse(JsonReader reader) throws IOException {
        ReminderList list = new ReminderList();
        List<String> deletions = new ArrayList<>();
        List<Reminder> reminders = new ArrayList<>();

        if (reader != null) {
            // need to call beginObject() because this is a JSONObject
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("Deletions") &&
                        JsonHelper.isNotNull(reader)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each Deletions element is read with nextString, so the array is expected
                        // to hold guid strings.
                        deletions.add(reader.nextString());
                    }
                    reader.endArray();
                } else if (name.equals("ReminderList") &&
                        JsonHelper.isNotNull(reader)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // parseReminder returns null for an element without a guid, and that null
                        // is added to the list as it is.
                        reminders.add(ReminderParser.parseReminder(reader));
                    }
                    reader.endArray();
                } else if (name.equals("ServerExecutionTime") &&
                        JsonHelper.isNotNull(reader)) {
                    Date serverTime = DateUtils2.parseIso8601(reader.nextString());
                    if (serverTime != null) {
                        // When the time does not parse to a Date, the list keeps the timestamp it
                        // started with.
                        list.setTimestamp(serverTime.getTime());
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        // Both lists are set even when the reader was null or the keys were absent, so callers get
        // empty lists rather than null.
        list.setGuids(deletions);
        list.setReminders(reminders);

        return list;
    }

}
