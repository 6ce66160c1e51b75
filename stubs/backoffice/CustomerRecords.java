package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the back office's customer records: customers and their photos, notes, reminders and tags of
 * each consultant, plus the personal e-mails sent to customers. Lists are incremental: a pull
 * with mlmd gets what changed after that time (not written by the nabu author) and the ids deleted
 * since, with the ServerExecutionTime to pass next time.
 */
public class CustomerRecords {

    /** One kind of record: per consultant, the latest JSON of each id and when it changed (or was deleted). */
    static class Records {
        static class Entry {
            JsonObject json;
            long changed;
            boolean deleted;
        }

        private final Map<String, Map<String, Entry>> byConsultant = new LinkedHashMap<>();

        synchronized Map<String, Entry> of(String consultant) {
            return byConsultant.computeIfAbsent(consultant, k -> new LinkedHashMap<>());
        }

        synchronized JsonObject get(String consultant, String id) {
            Entry e = of(consultant).get(id);
            return e == null || e.deleted ? null : e.json;
        }

        synchronized void put(String consultant, String id, JsonObject json) {
            Entry e = new Entry();
            e.json = json;
            e.changed = now();
            of(consultant).put(id, e);
        }

        synchronized boolean delete(String consultant, String id) {
            Entry e = of(consultant).get(id);
            if (e == null || e.deleted) {
                return false;
            }
            e.deleted = true;
            e.changed = now();
            return true;
        }

        synchronized void clear() {
            byConsultant.clear();
        }

        /** {Deletions, [listName], ServerExecutionTime} of the changes after mlmd not made by the nabu author. */
        synchronized JsonObject changes(String consultant, BackOffice.Call call, String listName, String authorPath) {
            long since = parseTime(call.query.get("mlmd"));
            String nabu = call.query.get("nabu");
            long until = now();
            JsonArray deletions = new JsonArray();
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Entry> item : of(consultant).entrySet()) {
                Entry e = item.getValue();
                if (e.changed <= since) {
                    continue;
                }
                if (e.deleted) {
                    deletions.add(item.getKey());
                } else if (nabu == null || !nabu.equals(field(e.json, authorPath))) {
                    list.add(e.json);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("Deletions", deletions);
            reply.add(listName, list);
            reply.addProperty("ServerExecutionTime", formatTime(until));
            return reply;
        }
    }

    private static long lastTime;

    /** The server clock: strictly increasing milliseconds. */
    static synchronized long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    static String formatTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return f.format(new Date(millis));
    }

    static long parseTime(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A string field at a dotted path ("Vitals.CustomerGuid"), or null. */
    static String field(JsonObject json, String path) {
        JsonElement at = json;
        for (String name : path.split("\\.")) {
            if (at == null || !at.isJsonObject()) {
                return null;
            }
            at = at.getAsJsonObject().get(name);
        }
        return at == null || at.isJsonNull() ? null : at.getAsString();
    }

    static JsonObject parse(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    static BackOffice.Reply error(int status, String errorId, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("ErrorId", errorId);
        json.addProperty("Message", message);
        return BackOffice.Reply.json(status, json);
    }

    private static final CustomerRecords INSTANCE = new CustomerRecords();

    final Records customers = new Records();
    final Records notes = new Records();
    final Records reminders = new Records();
    final Records tags = new Records();
    private final Map<String, String> photos = new LinkedHashMap<>();
    private final List<JsonObject> sentEmails = new ArrayList<>();

    private CustomerRecords() {
        BackOffice.onReset(this::clear);
        String c = BackOffice.API + "/consultants/{key}";
        BackOffice.route("GET", c + "/customers", call -> list(call, customers, "CustomerList", "Vitals.AuthorGuid"));
        BackOffice.route("GET", c + "/customers/{id}", call -> one(call, customers, "CustomersV1_CustomerHelper_CantFindCustomer"));
        BackOffice.route("POST", c + "/customers", call -> create(call, customers, "Vitals.CustomerGuid"));
        BackOffice.route("PUT", c + "/customers/{id}", call -> update(call, customers, "CustomersV1_CustomerHelper_CantFindCustomer"));
        BackOffice.route("PUT", c + "/customers/{id}/photo", this::putPhoto);
        BackOffice.route("DELETE", c + "/customers/{id}/photo", this::deletePhoto);
        BackOffice.route("GET", c + "/customers/{id}/photo", this::getPhoto);
        BackOffice.route("POST", c + "/messages/emails/sendPersonal", this::sendEmail);
        BackOffice.route("GET", c + "/notes", call -> list(call, notes, "NoteList", "AuthorGuid"));
        BackOffice.route("GET", c + "/notes/{id}", call -> one(call, notes, "NotesV1_NoteNotFound"));
        BackOffice.route("POST", c + "/notes", call -> create(call, notes, "NoteGuid"));
        BackOffice.route("PUT", c + "/notes/{id}", call -> update(call, notes, "NotesV1_NoteNotFound"));
        BackOffice.route("DELETE", c + "/notes/{id}", call -> delete(call, notes, "NotesV1_NoteNotFound"));
        BackOffice.route("GET", c + "/reminders", this::listReminders);
        BackOffice.route("GET", c + "/reminders/{id}", call -> one(call, reminders, "RemindersV1_ReminderNotFound"));
        BackOffice.route("POST", c + "/reminders", this::createReminder);
        BackOffice.route("PUT", c + "/reminders/{id}", this::updateReminder);
        BackOffice.route("DELETE", c + "/reminders/{id}", call -> delete(call, reminders, "RemindersV1_ReminderNotFound"));
        BackOffice.route("GET", c + "/tags", this::listTags);
        BackOffice.route("PUT", c + "/tags/{id}", this::putTag);
    }

    public static CustomerRecords get() {
        return INSTANCE;
    }

    private synchronized void clear() {
        customers.clear();
        notes.clear();
        reminders.clear();
        tags.clear();
        photos.clear();
        sentEmails.clear();
    }

    /** A change made on the back office (another device, the web site): stores the customer's profile JSON. */
    public void putCustomer(String consultantKey, JsonObject profile) {
        customers.put(consultantKey, field(profile, "Vitals.CustomerGuid"), profile);
    }

    public void putNote(String consultantKey, JsonObject note) {
        notes.put(consultantKey, field(note, "NoteGuid"), note);
    }

    public void putReminder(String consultantKey, JsonObject reminder) {
        if (!reminder.has("ReminderCategory")) {
            reminder.addProperty("ReminderCategory", "Consultant");
        }
        reminders.put(consultantKey, field(reminder, "ReminderGuid"), reminder);
    }

    public void putTag(String consultantKey, JsonObject tag) {
        tags.put(consultantKey, field(tag, "Label"), tag);
    }

    public JsonObject customer(String consultantKey, String guid) {
        return customers.get(consultantKey, guid);
    }

    public JsonObject note(String consultantKey, String guid) {
        return notes.get(consultantKey, guid);
    }

    public JsonObject reminder(String consultantKey, String guid) {
        return reminders.get(consultantKey, guid);
    }

    public JsonObject tag(String consultantKey, String label) {
        return tags.get(consultantKey, label);
    }

    public synchronized String photo(String consultantKey, String guid) {
        return photos.get(consultantKey + "/" + guid);
    }

    public synchronized List<JsonObject> sentEmails() {
        return new ArrayList<>(sentEmails);
    }

    static BackOffice.Reply list(BackOffice.Call call, Records records, String listName, String authorPath) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        return BackOffice.Reply.json(200, records.changes(key, call, listName, authorPath));
    }

    static BackOffice.Reply one(BackOffice.Call call, Records records, String notFoundId) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        JsonObject json = records.get(key, call.params.get("id"));
        return json == null ? error(404, notFoundId, "Not found") : BackOffice.Reply.json(200, json);
    }

    static BackOffice.Reply create(BackOffice.Call call, Records records, String idPath) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        JsonObject json = parse(call.body);
        String id = field(json, idPath);
        if (id == null || id.isEmpty()) {
            return error(400, "Validation_MissingId", idPath + " is required");
        }
        records.put(key, id, json);
        return BackOffice.Reply.json(201, json);
    }

    static BackOffice.Reply update(BackOffice.Call call, Records records, String notFoundId) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        String id = call.params.get("id");
        if (records.get(key, id) == null) {
            return error(404, notFoundId, "Not found");
        }
        JsonObject json = parse(call.body);
        records.put(key, id, json);
        return BackOffice.Reply.json(200, json);
    }

    static BackOffice.Reply delete(BackOffice.Call call, Records records, String notFoundId) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        return records.delete(key, call.params.get("id")) ? BackOffice.Reply.status(204) : error(404, notFoundId, "Not found");
    }

    /** A reminder the consultant writes (the app sends no category) keeps its category, or is filed as a consultant reminder. */
    private BackOffice.Reply createReminder(BackOffice.Call call) {
        return withCategory(call, create(call, reminders, "ReminderGuid"), null);
    }

    private BackOffice.Reply updateReminder(BackOffice.Call call) {
        JsonObject before = call.consultantKey() == null ? null : reminders.get(call.consultantKey(), call.params.get("id"));
        return withCategory(call, update(call, reminders, "RemindersV1_ReminderNotFound"), before);
    }

    private BackOffice.Reply withCategory(BackOffice.Call call, BackOffice.Reply reply, JsonObject before) {
        if (reply.status / 100 != 2) {
            return reply;
        }
        JsonObject json = parse(reply.body);
        if (!json.has("ReminderCategory")) {
            json.addProperty("ReminderCategory", before != null && before.has("ReminderCategory")
                    ? before.get("ReminderCategory").getAsString() : "Consultant");
            reminders.put(call.params.get("key"), field(json, "ReminderGuid"), json);
        }
        return BackOffice.Reply.json(reply.status, json);
    }

    /** Reminders also filter on dds: only those due on or after it. */
    private BackOffice.Reply listReminders(BackOffice.Call call) {
        BackOffice.Reply reply = list(call, reminders, "ReminderList", "AuthorGuid");
        long dueSince = parseTime(call.query.get("dds"));
        if (reply.status != 200 || dueSince == 0) {
            return reply;
        }
        JsonObject json = parse(reply.body);
        JsonArray kept = new JsonArray();
        for (JsonElement item : json.getAsJsonArray("ReminderList")) {
            String due = field(item.getAsJsonObject(), "DueDate");
            if (due == null || parseTime(due) >= dueSince) {
                kept.add(item);
            }
        }
        json.add("ReminderList", kept);
        return BackOffice.Reply.json(200, json);
    }

    private synchronized BackOffice.Reply putPhoto(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        if (customers.get(key, call.params.get("id")) == null) {
            return error(404, "CustomersV1_CustomerHelper_CantFindCustomer", "Not found");
        }
        photos.put(key + "/" + call.params.get("id"), call.body);
        return BackOffice.Reply.status(200);
    }

    private synchronized BackOffice.Reply deletePhoto(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        return photos.remove(key + "/" + call.params.get("id")) != null ? BackOffice.Reply.status(204) : BackOffice.Reply.status(404);
    }

    private synchronized BackOffice.Reply getPhoto(BackOffice.Call call) {
        String photo = photos.get(call.params.get("key") + "/" + call.params.get("id"));
        return photo == null ? BackOffice.Reply.status(404) : new BackOffice.Reply(200, "image/png", photo);
    }

    /** Sends (records) a personal e-mail to customers of the consultant that have an address. */
    private synchronized BackOffice.Reply sendEmail(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        JsonObject json = parse(call.body);
        JsonArray recipients = json.getAsJsonArray("Recipients");
        if (recipients == null || recipients.size() == 0) {
            return error(400, "MessagesV1_EmailNoRecipients", "No recipients");
        }
        for (JsonElement r : recipients) {
            String address = field(r.getAsJsonObject(), "EmailAddress");
            if (address == null || !address.contains("@")) {
                return error(400, "MessagesV1_InvalidEmailAddress", "Invalid e-mail address");
            }
        }
        sentEmails.add(json);
        return BackOffice.Reply.status(200);
    }

    /** All tags of the consultant: [{Label, TaggedCustomers[], TaggedOrders[]}]. */
    private synchronized BackOffice.Reply listTags(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        JsonArray array = new JsonArray();
        for (Records.Entry e : tags.of(key).values()) {
            if (!e.deleted) {
                array.add(e.json);
            }
        }
        return BackOffice.Reply.json(200, array);
    }

    private BackOffice.Reply putTag(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null || !key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(401);
        }
        JsonObject json = parse(call.body);
        if (!call.params.get("id").equals(field(json, "Label"))) {
            return error(400, "TagsV1_LabelMismatch", "Label does not match the path");
        }
        tags.put(key, call.params.get("id"), json);
        return BackOffice.Reply.json(200, json);
    }
}
