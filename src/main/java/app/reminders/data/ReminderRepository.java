package app.reminders.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import app.analytics2.DynatraceActionTracker;
import app.auth.model.AuthException;
import app.base.ContentResolverBase;
import app.base.ServiceLocator;
import app.search.model.SearchErrorInfo;
import app.search.model.ValueHolder;
import app.net.request.BaseController;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import app.reminder.db.ReminderTable;
import app.reminder.json.ReminderParser;
import app.reminder.json.SyncResponseParser;
import app.reminder.model.Reminder;
import app.reminder.model.ReminderList;
import app.reminder.request.CreateReminderRequest;
import app.reminder.request.DeleteReminderRequest;
import app.reminder.request.GetRemindersRequest;
import app.reminder.request.UpdateReminderRequest;
import app.sync.model.TimedValue;
import com.google.gson.stream.JsonReader;
import com.torderio.marykayandroid.retinol.tools.RetinolReminders;

import okhttp3.Response;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/*
 * Data access object for Reminders
 *
 */
public class ReminderRepository extends ContentResolverBase {

    private static final String TAG = "a";

    public ReminderRepository(Context context) {
        super(context);
    }

    /**
     * One insert per reminder; the result of each insert is ignored, so a failed row does not stop
     * the rest.
     */
    public void insertRemindersAll(List<Reminder> reminders) {

        for (Reminder reminder : reminders) {
            insertReminder(reminder);
        }

    }

    public boolean deleteReminder(Reminder reminder) {
        boolean success = false;

        // This is a soft delete: the row stays with pushStatus 3 so findPendingPushReminders still
        // returns it and postReminderToApi sends a delete. The passed reminder is changed too.
        // Returns false for an empty guid or when no row matched.
        if (!TextUtils.isEmpty(reminder.getReminderGuid())) {
            reminder.setPushStatus(3);

            int numUpdated = updateRows(ReminderTable.CONTENT_URI, reminder.getValues(), "reminderGuid=?", new String[]{reminder.getReminderGuid()});

            if (numUpdated > 0) {
                success = true;
            }
        }

        return success;
    }

    public SearchErrorInfo postReminderToApi(Reminder reminder) {
        SearchErrorInfo errorInfo = new SearchErrorInfo();

        // Only do api call if online
        if (getRepository().isLoggedIn()) {
            // Create a Dynatrace action for this request
            DynatraceActionTracker dtActionName = new DynatraceActionTracker("ReminderController");
            dtActionName.reportValue("Additional info: ", "postReminderToApi");

            BaseController baseController;
            // pushStatus 1 sends a create and 2 an update; every other value, including 3, sends a
            // delete.
            if (reminder.getPushStatus() == 1) {
                baseController = new CreateReminderRequest(getRepository(), reminder, dtActionName.action);
                dtActionName.reportValue("Request: ", ((CreateReminderRequest) baseController).request.toString());
            } else if (reminder.getPushStatus() == 2) {
                baseController = new UpdateReminderRequest(getRepository(), reminder, dtActionName.action);
                dtActionName.reportValue("Request: ", ((UpdateReminderRequest) baseController).request.toString());
            } else {
                baseController = new DeleteReminderRequest(getRepository(), reminder, dtActionName.action);
                dtActionName.reportValue("Request: ", ((DeleteReminderRequest) baseController).request.toString());
            }
            Response response = null;
            try {
                response = baseController.getBody();
                errorInfo.setSuccessful(response.isSuccessful());
                errorInfo.setStatusCode(response.code());
            } catch (IOException processErr) {
                Log.e(TAG, "Caught java.io.IOException", processErr);
            } finally {
                dtActionName.endAction();
                // The body is closed even when execute threw, in which case response is still null
                // and nothing is closed.
                if (response != null && response.body() != null) {
                    response.body().close();
                }

            }
        }

        return errorInfo;
    }

    /**
     * Update a reminder if it exists, otherwise no-op
     *
     * @param reminder the reminder db object to update
     * @return the success status of the DB update
     */
    public boolean existsReminder(Reminder reminder) {
        boolean success = false;

        if (!TextUtils.isEmpty(reminder.getReminderGuid())) {
            // Overwrites every column held by the reminder in rows matching its guid; true only
            // when at least one row changed.
            int numUpdated = updateRows(ReminderTable.CONTENT_URI, reminder.getValues(), "reminderGuid=?", new String[]{reminder.getReminderGuid()});

            if (numUpdated > 0) {
                success = true;
            }
        }

        return success;
    }

    public boolean updatePushStatus(String reminderGuid, int pushStatus) {

        boolean success = false;

        if (!TextUtils.isEmpty(reminderGuid)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("pushStatus", pushStatus);

            // Only the pushStatus column is written; other columns keep their stored values.
            int numUpdated = updateRows(ReminderTable.CONTENT_URI, contentValues, "reminderGuid=?", new String[]{reminderGuid});

            if (numUpdated > 0) {
                success = true;
            }
        }

        return success;

    }

    /**
     * Synchronize Reminders for a particular customer
     *
     * @param customerGuid     unique key of the customer
     * @param retinolStartDate retinol start date of the customer. Used to generate phase reminder dates.
     */
    public void syncCustomerReminder(final String customerGuid, long retinolStartDate) {

        // Remove any existing CSC phase reminders
        deleteCscReminders(customerGuid);

        // Retrieve an existing reorder reminder
        Reminder existingReorder = findRetinolReorder(customerGuid);

        // If start date is available, regenerate CSC Phase reminders
        if (retinolStartDate > 0) {
            List<Reminder> reminderList = new ArrayList<>();

            List<Reminder> phaseReminders = RetinolReminders.getPhaseReminders(getRepository().getAuthorGuid(), getContext(), customerGuid, retinolStartDate);
            reminderList.addAll(phaseReminders);

            // Retrieve new reorder date
            Reminder currentReorder = RetinolReminders.getReorderReminder(getRepository().getAuthorGuid(), getContext(), customerGuid, retinolStartDate);
            // Three cases: an existing and a new reorder update the due date only when it changed;
            // an existing one with no new one is soft-deleted; no existing one with a new one is
            // inserted.
            if (existingReorder != null) {
                if (currentReorder != null) {
                    if (existingReorder.getDueDate() != currentReorder.getDueDate()) {
                        existingReorder.setDueDate(currentReorder.getDueDate());
                        existsReminder(existingReorder);
                    }
                } else {
                    // Remove existing reorder reminder
                    deleteReminder(existingReorder);
                }
            } else if (currentReorder != null) {
                reminderList.add(currentReorder);
            }

            // Insert list into database
            insertRemindersAll(reminderList);

        } else {
            // Remove existing reorder reminder
            if (existingReorder != null) {
                deleteReminder(existingReorder);
            }
        }
    }

    /**
     * Check whether unpushed reminder exists
     *
     * @return true if there are any unpushed reminders
     */
    public boolean hasUnpushedReminders() {
        // Any nonzero pushStatus counts, including the failed states 4 and 5. Only the first row
        // is needed to answer.
        Cursor cursor = queryOrNull(ReminderTable.CONTENT_URI, new String[]{"pushStatus"},
                "pushStatus != ?", new String[]{Integer.toString(0)}, null);
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.moveToNext();
            cursor.close();
        }
        return exists;
    }


    /**
     * Synchronize all Reminders for the list of customers
     */
    public void syncAllCustomers() {
        // Runs syncCustomerReminder for each retinol customer, so every call performs that
        // customer's deletes and inserts.
        List<Customer> customers = ServiceLocator.get(CustomerController.class).getRetinolCustomers();
        for (Customer customer : customers) {
            syncCustomerReminder(customer.getCustomerGuid(), customer.getRetinolStartDate());
        }
    }

    /**
     * Delete reminder by unique key
     *
     * @param reminderGuid Unique key of the reminder to delete
     */
    public boolean deleteReminderByGuid(String reminderGuid) {
        int numDeleted = 0;
        // An empty guid returns false without touching the provider. This is a hard delete, unlike
        // deleteReminder.
        if (!TextUtils.isEmpty(reminderGuid)) {
            numDeleted = deleteRows(ReminderTable.CONTENT_URI, "reminderGuid=?", new String[]{reminderGuid});
        }
        return numDeleted > 0;
    }

    /**
     * Delete all CSC phase reminders for a particular customer without affecting regular reminders.
     *
     * @param customerGuid unique key of the customer
     */
    public void deleteCscReminders(String customerGuid) {
        // Only the four CSC phase categories for this customer are removed; other categories are
        // left alone.
        deleteRows(ReminderTable.CONTENT_URI, "customerGuid=? AND category in (?,?,?,?) ",
                new String[]{
                        customerGuid,
                        Reminder.ReminderCategory.CSCPhase1.toString(),
                        Reminder.ReminderCategory.CSCPhase2.toString(),
                        Reminder.ReminderCategory.CSCPhase3.toString(),
                        Reminder.ReminderCategory.CSCPhase4.toString()});
    }

    /**
     * Get the details of a single reminder from the api
     *
     * @param reminderGuid reminder reminderGuid
     * @return reminderDetails object
     */
    public ValueHolder<Reminder> fetchReminderDetails(String reminderGuid) {

        Reminder reminder;
        ValueHolder<Reminder> reminderValueHolder = new ValueHolder<>();

        // Create a Dynatrace action for this request
        DynatraceActionTracker dtActionName = new DynatraceActionTracker("ReminderController");
        dtActionName.reportValue("Additional info: ", "getReminderDetailsFromApi");
        dtActionName.reportValue("Additional info: ", "reminderGuid: " + reminderGuid);

        // A last-update time of 0 is passed together with the guid to request this single
        // reminder.
        GetRemindersRequest baseController = new GetRemindersRequest(getRepository(), 0L, getRepository().getAuthorGuid(), reminderGuid, dtActionName.action);
        dtActionName.reportValue("Request: ", baseController.request.toString());


        Response response = null;
        try {
            // Call api to get the details of one reminder
            response = baseController.getBody();
            String body = response.body().string();
            dtActionName.reportResponse(response, body);

            // Recorded before parsing, so a caller sees these values even when parsing fails and
            // the value stays unset.
            reminderValueHolder.setFlag(response.isSuccessful());
            reminderValueHolder.setPosition(response.code());

            if (response.isSuccessful()) {
                try {
                    // Parse server data
                    StringReader bodyReader = new StringReader(body);
                    JsonReader reader = new JsonReader(bodyReader);
                    reminder = ReminderParser.parseReminder(reader);
                    reminderValueHolder.setValue(reminder);

                    // Close http processing objects
                    reader.close();
                    bodyReader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error parsing reminder details:" + ioe.getMessage(), ioe);
                    dtActionName.reportValue("Exception: ", ioe.toString());
                }
            }

        } catch (IOException err) {
            Log.e(TAG, "Caught java.io.IOException", err);
            dtActionName.reportValue("Exception: ", err.toString());
        } finally {
            dtActionName.endAction();
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }

        return reminderValueHolder;

    }

    /**
     * Find a reminder by customer and reminderGuid combo
     *
     * @param customerGuid unique key of the customer
     * @param reminderGuid       unique key of the reminder
     * @return matching reminder record in the database
     */
    public Reminder findReminder(String customerGuid, String reminderGuid) {
        // Never returns null: with no match the caller gets a new empty Reminder, unlike
        // findRetinolReorder.
        Reminder reminder = new Reminder();
        Cursor c = queryOrNull(ReminderTable.CONTENT_URI, null, "customerGuid = ? AND reminderGuid = ?",
                new String[]{customerGuid, reminderGuid}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                reminder = Reminder.fromCursor(c);
            }
            c.close();
        }
        return reminder;
    }

    /**
     * Find all open reminders
     *
     * @param customerGuid unique key of the customer
     * @return list of matching reminders from the database
     */
    public List<Reminder> findOpenReminders(String customerGuid) {
        List<Reminder> reminders = new ArrayList<>();
        // Only incomplete reminders, earliest due date first.
        Cursor cursor = queryOrNull(ReminderTable.CONTENT_URI, null,
                "customerGuid = ? AND isComplete = ?",
                new String[]{customerGuid, Integer.toString(0)},
                "dueDate ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reminders.add(Reminder.fromCursor(cursor));
            }
            cursor.close();
        }
        return reminders;
    }

    /**
     * Get reminders from server given the last update time
     *
     * @param lastUpdateTime last update time of the last successful sync
     * @return the reminders with the last update timestamp
     */
    public TimedValue<ReminderList> fetchRemindersFromApi(long lastUpdateTime) throws AuthException {

        ReminderList reminders = null;

        if (getRepository().isLoggedIn()) {

            // Create a Dynatrace action for this request
            DynatraceActionTracker dtActionName = new DynatraceActionTracker("ReminderController");
            dtActionName.reportValue("Additional info: ", "getRemindersFromApi");
            dtActionName.reportValue("Additional info: ", "lastModifiedTime: " + lastUpdateTime);

            GetRemindersRequest baseController = new GetRemindersRequest(getRepository(), lastUpdateTime, getRepository().getAuthorGuid(), dtActionName.action);
            dtActionName.reportValue("Request: ", baseController.request.toString());

            Response response = null;
            try {
                // Call api to retrieve reminders
                response = baseController.getBody();
                String body = response.body().string();
                dtActionName.reportResponse(response, body);
                // The time passed in is replaced by the server timestamp only after a successful
                // parse; otherwise it is returned unchanged.
                if (response.isSuccessful()) {
                    try {
                        // Parse server data
                        StringReader bodyReader = new StringReader(body);
                        JsonReader reader = new JsonReader(bodyReader);
                        reminders = SyncResponseParser.parseResponse(reader);

                        lastUpdateTime = reminders.getTimestamp();

                        // Close http processing objects
                        reader.close();
                        bodyReader.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "Error parsing reminder list:" + ioe.getMessage(), ioe);
                        dtActionName.reportValue("Exception: ", ioe.toString());
                    }
                } else {
                    String message = "getRemindersFromApi - response failed:" + response.code();
                    // A 401 status throws AuthException; the finally block still closes the body.
                    // Other failure statuses fall through to the empty result.
                    if (response.code() == 401) {
                        throw new AuthException();
                    }
                }

            } catch (IOException err) {
                Log.e(TAG, "Caught java.io.IOException", err);
                dtActionName.reportValue("Exception: ", err.toString());
            } finally {
                dtActionName.endAction();
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }

        // Offline, failed and unparsed responses all yield an empty list with non-null reminders
        // and guids, so callers can call size() without null checks.
        if (reminders == null) {
            reminders = new ReminderList();
            reminders.setReminders(new ArrayList<Reminder>());
            reminders.setGuids(new ArrayList<String>());
        }

        // Return data with a last update timestamp from server
        return new TimedValue<>(lastUpdateTime, reminders);

    }

    /**
     * Find all reminders pending create, update or delete
     *
     * @return list of pending push reminders
     */
    public List<Reminder> findPendingPushReminders() {
        List<Reminder> reminders = new ArrayList<>();
        // Statuses 1, 2 and 3 are the create, update and delete cases handled by
        // postReminderToApi. Status 0 and the failed states 4 and 5 are left out.
        Cursor cursor = queryOrNull(ReminderTable.CONTENT_URI, null,
                "pushStatus IN (?,?,?)",
                new String[]{
                        Integer.toString(2),
                        Integer.toString(1),
                        Integer.toString(3)},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reminders.add(Reminder.fromCursor(cursor));
            }
            cursor.close();
        }
        return reminders;

    }

    /**
     * Find customer reorder reminder
     *
     * @param customerGuid unique key of the customer
     * @return the reminder object matching the customer
     */
    public Reminder findRetinolReorder(String customerGuid) {
        Reminder reminder = null;
        Cursor cursor = queryOrNull(ReminderTable.CONTENT_URI, null,
                "category = ? and customerGuid = ?",
                new String[]{Reminder.ReminderCategory.RETINOL_REORDER.toString(), customerGuid},
                null);
        if (cursor != null) {
            // Returns null when none exists. With several matches only the first row is used.
            if (cursor.moveToFirst()) {
                reminder = Reminder.fromCursor(cursor);
            }
            cursor.close();
        }
        return reminder;
    }

    /**
     * Find all reorder retinol reminders
     *
     * @return list of reorder retinol reminders
     */
    public List<Reminder> findRetinolReorders() {
        List<Reminder> reminders = new ArrayList<>();
        Cursor cursor = queryOrNull(ReminderTable.CONTENT_URI, null, "category = ? ", new String[]{Reminder.ReminderCategory.RETINOL_REORDER.toString()}, "dueDate");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reminders.add(Reminder.fromCursor(cursor));
            }
            cursor.close();
        }
        return reminders;
    }

    /**
     * Find all reminders whose push failed
     *
     * @return list of failed reminders
     */
    public List<Reminder> findFailedPushReminders() {
        List<Reminder> reminders = new ArrayList<>();
        Cursor cursor = queryOrNull(ReminderTable.CONTENT_URI, null, "pushStatus IN (?,?)", new String[]{Integer.toString(5), Integer.toString(4)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reminders.add(Reminder.fromCursor(cursor));
            }
            cursor.close();
        }
        return reminders;
    }

    /**
     * Insert a list of reminders into the db
     *
     * @param reminders list of reminder db objects to insert
     * @return the number of successful db insert operations
     */
    public int insertReminders(List<Reminder> reminders) {
        // A null or empty list returns 0 without calling the provider; otherwise all rows go in
        // one bulk call.
        if (reminders == null || reminders.size() <= 0) {
            return 0;
        }

        int size = reminders.size();

        ContentValues[] value = new ContentValues[size];

        for (int i = 0; i < size; i++) {
            value[i] = reminders.get(i).getValues();
        }

        return bulkInsert2(ReminderTable.CONTENT_URI, value);

    }

    /**
     * Insert a reminder into the db
     *
     * @param reminder the reminder db object to create
     * @return the success status of the DB insertion operation
     */
    public boolean insertReminder(Reminder reminder) {
        // Success is judged only by insertValues returning a non-null result.
        return insertValues(ReminderTable.CONTENT_URI, reminder.getValues()) != null;
    }
}
