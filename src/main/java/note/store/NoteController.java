/*
 * Wraps the note table's content provider and the note web API. Local methods query, insert,
 * update and delete rows by note guid and push status. The fetch and post methods send HTTP
 * requests, record them in a DynatraceActionTracker, and parse the JSON bodies with Gson's
 * JsonReader. Push status drives the sync cycle: rows with status 1, 2 or 3 are read for upload,
 * postNote picks a create, update or delete request from that status, and updatePushStatus records
 * the outcome. The network methods turn IOExceptions into empty or flagged results instead of
 * throwing; fetchNoteList additionally throws AuthException on a 401.
 */
package note.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.analytics2.DynatraceActionTracker;
import app.auth.model.AuthException;
import app.base.ContentResolverBase;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import app.data.note.db.NoteTable;
import app.data.note.model.Note;
import app.data.note.model.NoteListResponse;
import app.data.note.parser.NoteListParser;
import app.data.note.parser.NoteParser;
import app.data.note.request.CreateNoteRequest;
import app.data.note.request.DeleteNoteRequest;
import app.data.note.request.GetNotesRequest;
import app.data.note.request.UpdateNoteRequest;
import app.net.request.BaseController;
import app.search.model.SearchErrorInfo;
import app.search.model.ValueHolder;
import app.session.AppSession;
import app.sync.model.TimedValue;
import com.google.gson.stream.JsonReader;
import okhttp3.Response;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller class to interface the data layer.
 */
public class NoteController extends ContentResolverBase {

    private static final String TAG = "a";

    public NoteController(Context context) {
        super(context);
    }

    /**
     * Looked up from ServiceLocator on every call rather than cached; postNote uses it for its
     * error details.
     */
    private CustomerController getCustomerController() {
        return ServiceLocator.get(CustomerController.class);
    }

    /**
     * Checks if there are pending notes to push to the server.
     *
     * @return true if there are notes to push. False otherwise.
     */
    public boolean hasPendingPush() {
        // Any row whose pushStatus is not 0 counts, so statuses 4 and 5 count here too, although
        // getNotesPendingPush leaves them out; only the first row is read.
        boolean hasNotes = false;

        Uri uri = NoteTable.CONTENT_URI;
        String[] dbfields = new String[] { "pushStatus" };
        String selection = "pushStatus != ?";
        String[] selectionArgs = new String[] { Integer.toString(0) };

        // A null cursor is treated as no pending notes.
        Cursor cursor = queryOrNull(uri, dbfields, selection, selectionArgs, null);
        if (cursor != null) {
            hasNotes = cursor.moveToNext();
            cursor.close();
        }

        return hasNotes;
    }

    /**
     * Deletes a note from the db.
     *
     * @param noteGuid the id of the note to delete.
     * @return true if the note was deleted. False otherwise.
     */
    public boolean deleteNoteFromDb(String noteGuid) {
        String msg = "deleteCustomerNoteFromDb( ) " + noteGuid;
        int count = 0;
        // A null or empty guid deletes nothing and returns false; otherwise every row with that
        // guid is removed, and the result is true if at least one row went.
        if (!TextUtils.isEmpty(noteGuid)) {
            String where = "noteGuid=?";
            String[] args = new String[] { noteGuid };

            count = deleteRows(NoteTable.CONTENT_URI, where, args);
        }
        return count > 0;
    }

    /**
     * Fetches a single note from the API. The holder's flag carries HTTP success and its position
     * carries the status code; for example, a 404 leaves the flag false, the position 404 and the
     * value null. Any exception is logged and leaves the holder as filled so far.
     */
    public ValueHolder<Note> fetchNoteDetails(String noteGuid) {
        AppSession session = getRepository();
        String method = "getNoteDetailsFromApi";

        DynatraceActionTracker trace = new DynatraceActionTracker("NoteController");
        trace.reportValue("Method: ", method);
        trace.reportValue("NoteGuid: ", noteGuid);

        ValueHolder<Note> holder = new ValueHolder<Note>();

        // Passes 0 as the request timestamp together with the note guid.
        GetNotesRequest req = new GetNotesRequest(session, 0, session.getAuthorGuid(), noteGuid, trace.action);
        trace.reportValue("Request: ", req.call.toString());

        Response response = null;

        try {
            response = req.getBody();
            // The body is read once into a string, because an OkHttp body can be consumed only
            // once; the same string is used for the trace and for parsing.
            String body = response.body().string();
            trace.reportResponse(response, body);

            holder.setFlag(response.isSuccessful());
            holder.setPosition(response.code());

            if (response.isSuccessful()) {

                StringReader sr = null;

                try {
                    sr = new StringReader(body);
                    JsonReader reader = new JsonReader(sr);
                    // A parse IOException is logged and leaves the holder's value null while its
                    // flag still reports HTTP success.
                    Note value = NoteParser.parse(reader);

                    holder.setValue(value);
                    reader.close();
                    sr.close();

                } catch (IOException e) {
                    Log.e(TAG, "Error parsing note details:" + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Caught java.io.Exception", e);
            trace.reportValue("Exception: ", e.toString());
        } finally {
            trace.endAction();
            // The body is closed in finally so it is released even when reading or parsing throws.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }

        return holder;
    }

    /**
     * Retrieves a note from the db.
     *
     * @param noteGuid the note id to retrieve.
     * @return a instance of {@link Note}
     */
    public Note getNoteByGuid(String noteGuid) {
        // Several rows may share a guid; ordering by lastModified descending makes the first row
        // the newest. If Note.fromCursor rejects that row with IllegalArgumentException, the
        // result is null.
        Note note = null;

        if (!TextUtils.isEmpty(noteGuid)) {

            Uri uri = NoteTable.CONTENT_URI;
            String sel = "noteGuid=?";

            String[] selArgs = new String[] { noteGuid };

            String orderBy = "lastModified DESC";

            Cursor cursor = queryOrNull(uri, null, sel, selArgs, orderBy);
            if (cursor != null) {
                if (cursor.moveToNext()) {

                    try {
                        note = Note.fromCursor(cursor);
                    } catch (IllegalArgumentException ex) {
                        // ignore //
                    }

                }

                cursor.close();
            }
        }

        return note;
    }

    /**
     * Retrieves all notes for customer.
     *
     * @param customerGuid the customer id to retrieve notes for.
     * @return a list of {@link Note}
     */
    public List<Note> getNotesForCustomer(String customerGuid) {
        List<Note> notes = new ArrayList<Note>();

        if (!TextUtils.isEmpty(customerGuid)) {

            Uri uri = NoteTable.CONTENT_URI;
            // Rows that Note.fromCursor rejects are skipped while the rest are kept, newest
            // noteDate first; a null or empty customer guid gives an empty list.
            String sel = "customerGuid=? AND note.pushStatus != 3"; // filter the deleted notes.

            String[] selArgs = new String[] { customerGuid };

            String orderBy = "noteDate DESC";

            Cursor cursor = queryOrNull(uri, null, sel, selArgs, orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    try {
                        notes.add(Note.fromCursor(cursor));
                    } catch (IllegalArgumentException ex) {
                        // ignore //
                    }
                }

                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Returns the server's note changes paired with a timestamp. For example, called with 1000, a
     * parsed response replaces it with the server execution time, while a logged-out session, an
     * unsuccessful non-401 response or an I/O error returns empty lists paired with 1000.
     */
    public TimedValue<NoteListResponse> fetchNoteList(long timestamp) throws AuthException {
        NoteListResponse response = null;

        AppSession session = getRepository();
        // With no logged-in session, no request is sent.
        if (session.isLoggedIn()) {
            String method = "getNoteListFromApi";
            DynatraceActionTracker trace = new DynatraceActionTracker("NoteController");
            trace.reportValue("Method: ", method);

            GetNotesRequest request = new GetNotesRequest(session, timestamp, session.getAuthorGuid(), trace.action);
            trace.reportValue("Request: ", request.call.toString());

            Response reqResponse = null;

            try {
                reqResponse = request.getBody();
                String body = reqResponse.body().string();
                trace.reportResponse(reqResponse, body);

                if (reqResponse.isSuccessful()) {

                    StringReader sr = null;
                    try {
                        sr = new StringReader(body);
                        JsonReader reader = new JsonReader(sr);

                        response = NoteListParser.parse(reader);
                        timestamp = response.getServerExecutionTime();

                        reader.close();
                        sr.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error parsing note list:" + e.getMessage(), e);
                        trace.reportValue("Exception: ", e.toString());
                    }
                } else {
                    String error = "response failed:" + reqResponse.code();

                    // Only a 401 escalates to AuthException; other error codes fall through to the
                    // empty default response.
                    if (reqResponse.code() == 401) {
                        // Throw authentication exception for 401s
                        throw new AuthException();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught java.io.IOException", e);
                trace.reportValue("Exception: ", e.toString());
            } finally {
                trace.endAction();
                if (reqResponse != null && reqResponse.body() != null) {
                    reqResponse.body().close();
                }
            }
        }

        // The empty lists let callers such as the sync task call size() and iterate without null
        // checks.
        if (response == null) {
            response = new NoteListResponse();
            response.setNotes(new ArrayList<Note>());
            response.setDeletions(new ArrayList<String>());
        }

        return new TimedValue<NoteListResponse>(timestamp, response);
    }

    /**
     * Get pushable ( added, modified and deleted ) notes from the db.
     *
     * @return the notes waiting to be pushed.
     */
    public List<Note> getNotesPendingPush() {
        // Reads every row with status 3, 1 or 2. Unlike getNotesForCustomer, an exception from
        // Note.fromCursor propagates here, but the finally block still closes the cursor.
        List<Note> notes = new ArrayList<Note>();

        Uri uri = NoteTable.CONTENT_URI;
        String sel = "pushStatus IN (?,?,?)";

        String[] selArgs = new String[] { Integer.toString(3), Integer.toString(1), Integer.toString(2) };

        Cursor cursor = queryOrNull(uri, null, sel, selArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Note note = Note.fromCursor(cursor);
                    notes.add(note);
                }
            } finally {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Get Notes that failed to update on the server.
     *
     * @return all notes that failed up push.
     */
    public List<Note> getNotesFailedPush() {
        // Reads rows with status 4 or 5, using the same cursor handling as getNotesPendingPush.
        List<Note> notes = new ArrayList<Note>();

        Uri uri = NoteTable.CONTENT_URI;
        String sel = "pushStatus IN (?,?)";

        String[] selArgs = new String[] { Integer.toString(4), Integer.toString(5) };

        Cursor cursor = queryOrNull(uri, null, sel, selArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Note note = Note.fromCursor(cursor);
                    notes.add(note);
                }
            } finally {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Saves a list of {@link Note} to the db.
     *
     * @param notes the notes to save.
     * @return true if notes saved, false otherwise.
     */
    public boolean saveNotes(List<Note> notes) {
        // A null or empty list returns true without touching the database; otherwise the result is
        // true only if bulkInsert2 reports at least one row.
        boolean success = true;

        if (notes != null && notes.size() > 0) {
            int index = 0;
            // The array is filled in list order through the index counter, one ContentValues per
            // note.
            ContentValues[] values = new ContentValues[notes.size()];
            for (Note note : notes) {
                values[index] = note.getValues();
                index++;
            }

            int count = bulkInsert2(NoteTable.CONTENT_URI, values);
            success = (count > 0);
        }

        return success;
    }

    /**
     * Saves a {@link Note} to the db.
     *
     * @param note the note to save.
     * @return true if note was saved successfully. False otherwise.
     */
    public boolean hasNote(Note note) {
        // Inserts the note's values as a new row and returns true when insertValues returns a URI.
        Uri url = insertValues(NoteTable.CONTENT_URI, note.getValues());

        return (url != null);
    }

    /**
     * Posts a {@link Note} to the server.
     *
     * @param note the note to post
     * @return the response info of the post.
     */
    public SearchErrorInfo postNote(Note note) {
        SearchErrorInfo responseInfo = new SearchErrorInfo();

        AppSession session = getRepository();

        BaseController request = null;
        String method = "postNoteToApi";
        DynatraceActionTracker trace = new DynatraceActionTracker("NoteController");
        trace.reportValue("Method: ", method);

        // Status 1 sends a create and status 2 an update; any other status, including 0, sends a
        // delete.
        if (note.getPushStatus() == 1) {
            CreateNoteRequest createRequest = new CreateNoteRequest(session, note, trace.action);
            request = createRequest;
            trace.reportValue("Request: ", createRequest.call.toString());
        } else if (note.getPushStatus() == 2) {
            UpdateNoteRequest updateRequest = new UpdateNoteRequest(session, note, trace.action);
            request = updateRequest;
            trace.reportValue("Request: ", updateRequest.call.toString());
        } else {
            DeleteNoteRequest deleteRequest = new DeleteNoteRequest(session, note, trace.action);
            request = deleteRequest;
            trace.reportValue("Request: ", deleteRequest.call.toString());
        }

        Response response = null;

        try {
            response = request.getBody();
            String body = response.body().string();
            trace.reportResponse(response, body);

            responseInfo.setSuccessful(response.isSuccessful());
            responseInfo.setStatusCode(response.code());
            // The raw body is parsed for error details whether or not the call succeeded.
            responseInfo.parseErrorResponse(body);

            // Fetch customer for error info record.
            String customerGuid = note.getCustomerGuid();
            Customer customer = getCustomerController().getCustomer(customerGuid);
            // When no local customer record exists, a placeholder uses the customer guid as both
            // first name and guid, so the error record still names a customer.
            if (customer == null) {
                customer = new Customer();
                customer.setFirstName(note.getCustomerGuid());
                customer.setCustomerGuid(note.getCustomerGuid());
            }

            responseInfo.applyFromRecord(customer);

        } catch (IOException e) {
            Log.e(TAG, "Caught java.io.IOException", e);
            trace.reportValue("Exception: ", e.toString());
        } finally {
            trace.endAction();
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }

        return responseInfo;
    }

    /**
     * Updates the push status of a note in the data store.
     *
     * @param status the new status
     */
    public boolean updatePushStatus(String noteGuid, int status) {
        boolean updated = false;

        // A null or empty guid changes nothing and returns false; otherwise every row with that
        // guid gets the new status.
        if (!TextUtils.isEmpty(noteGuid)) {
            ContentValues values = new ContentValues();
            values.put("pushStatus", status);

            String selection = "noteGuid=?";
            String[] args = new String[] { noteGuid };

            int count = updateRows(NoteTable.CONTENT_URI, values, selection, args);
            if (count > 0) {
                updated = true;
            }
        }
        return updated;
    }

}
