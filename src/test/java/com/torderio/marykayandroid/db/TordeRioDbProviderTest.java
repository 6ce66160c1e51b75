/*
 * Tests drive the app's content provider under Robolectric, through the ContentResolver that setUp
 * takes from the application before each test. The saveCustomer helper writes a customer, its
 * primary phone and an address in one applyBatch call, and the first test reads them back through
 * CustomerTagReminderView and the address table. The other tests update and delete a note, run raw
 * SQL through DatabaseQuery, and delete the rekey URI, after which the database is empty but still
 * takes new rows. Each test seeds its own rows.
 */
package com.torderio.marykayandroid.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.customers.model.Address2;
import app.customers.model.Customer;
import app.customers.model.PhoneNumber;
import app.data.note.db.NoteTable;
import app.data.note.model.Note;
import app.database.customer.CustomerPhoneNumberTable;
import app.database.customer.CustomerPostalAddressTable;
import app.database.customer.CustomerTable;
import app.database.customer.CustomerTagReminderView;
import com.torderio.marykayandroid.db.query.DatabaseQuery;

/**
 * The app's database through its content provider, as the controllers reach it. Robolectric creates
 * the provider from the manifest on the first ContentResolver call.
 */
@RunWith(RobolectricTestRunner.class)
public class TordeRioDbProviderTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The resolver routes each content URI to the provider whose authority it names, so every
        // test reaches the database the same way the app's code does.
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /** Writes a customer with a primary phone and an address in one batch, as CustomerController does. */
    private void saveCustomer(String guid, String firstName) throws Exception {
        Customer customer = new Customer();
        customer.setCustomerGuid(guid);
        customer.setFirstName(firstName);
        customer.setLastName("Lovelace");
        PhoneNumber phone = new PhoneNumber();
        phone.setPhoneNumberGuid(guid + "-phone");
        phone.setCustomerGuid(guid);
        phone.setNumber("5551234");
        phone.setPrimary(true);
        Address2 address = new Address2();
        address.setAddressGuid(guid + "-address");
        address.setCustomerGuid(guid);
        address.setStreet("1 Main St");
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The phone and address rows carry the customer's guid, which is what joins them to the
        // customer when they are read back.
        ops.add(ContentProviderOperation.newInsert(CustomerTable.contentUri).withValues(customer.getValues()).build());
        ops.add(ContentProviderOperation.newInsert(CustomerPhoneNumberTable.contentUri).withValues(phone.getValues()).build());
        ops.add(ContentProviderOperation.newInsert(CustomerPostalAddressTable.contentUri).withValues(address.getValues()).build());
        // All three inserts go in one call to the provider under the authority
        // "com.torderio.marykayandroid", in the order they were added: customer, phone, then
        // address.
        resolver.applyBatch("com.torderio.marykayandroid", ops);
    }

    /**
     * Queries every row of the URI with no selection or projection, and closes the cursor before
     * returning the row count.
     */
    private int count(android.net.Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void customerWithPhoneAndAddressReadsBackThroughTheCustomerView() throws Exception {
        saveCustomer("c-1", "Ada");

        // The filter names the column with the customer table as a prefix, customer.customerGuid,
        // and binds "c-1" as its argument.
        Cursor cursor = resolver.query(CustomerTagReminderView.contentUri, null, "customer.customerGuid=?",
                new String[]{"c-1"}, null);
        assertTrue(cursor.moveToFirst());
        Customer read = Customer.fromCursorFull(cursor);
        cursor.close();
        assertEquals("Ada", read.getFirstName());
        // getCustomerNumber returns "5551234", the number saved as primary. This shows that
        // fromCursorFull reads the primary phone from the view's row.
        assertEquals("5551234", read.getCustomerNumber());

        cursor = resolver.query(CustomerPostalAddressTable.contentUri, null, "customerGuid=?", new String[]{"c-1"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("1 Main St", Address2.fromCursor(cursor).getStreet());
        cursor.close();
    }

    @Test
    public void noteIsUpdatedAndDeleted() {
        Note note = new Note();
        note.setNoteGuid("n-1");
        note.setCustomerGuid("c-1");
        note.setContent("first");
        // insert returns the new row's URI, so a non-null result means the note was stored.
        assertNotNull(resolver.insert(NoteTable.CONTENT_URI, note.getValues()));

        ContentValues values = new ContentValues();
        values.put("content", "second");
        // update returns the number of rows it changed. That is exactly 1 here, because only the
        // note "n-1" matches.
        assertEquals(1, resolver.update(NoteTable.CONTENT_URI, values, "noteGuid=?", new String[]{"n-1"}));
        Cursor cursor = resolver.query(NoteTable.CONTENT_URI, null, "noteGuid=?", new String[]{"n-1"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("second", Note.fromCursor(cursor).getContent());
        cursor.close();

        assertEquals(1, resolver.delete(NoteTable.CONTENT_URI, "noteGuid=?", new String[]{"n-1"}));
        // The count covers the whole note table, so it also proves that no other note is left
        // behind.
        assertEquals(0, count(NoteTable.CONTENT_URI));
    }

    @Test
    public void rawSqlRunsAndABadQueryGivesAnErrorRow() throws Exception {
        saveCustomer("c-1", "Ada");
        DatabaseQuery query = new DatabaseQuery(context);

        // getTableNames lists the database's tables, and recent_search must be among them.
        assertTrue(query.getTableNames().contains("recent_search"));
        List<List<String>> rows = query.runQuery("SELECT firstName FROM customer");
        // runQuery returns the column names as the first row, followed by one row per result. For
        // the one saved customer that gives [[firstName], [Ada]].
        assertEquals("[[firstName], [Ada]]", rows.toString());
        // A statement that fails does not throw. Instead, the first cell of the first row holds
        // "Error".
        assertEquals("Error", query.runQuery("SELECT nothing FROM nowhere").get(0).get(0));
    }

    @Test
    public void rekeyLeavesAnEmptyWorkingDatabase() throws Exception {
        saveCustomer("c-1", "Ada");
        assertEquals(1, count(CustomerTable.contentUri));

        // A delete on REKEY_DB_URI takes no selection, and it leaves the working database with no
        // customer rows.
        resolver.delete(TordeRioDbProvider.REKEY_DB_URI, null, null);

        assertEquals(0, count(CustomerTable.contentUri));
        saveCustomer("c-2", "Grace");
        // Only Grace, saved after the rekey, shows in the view, so the provider still reads and
        // writes after the rekey.
        assertEquals(1, count(CustomerTagReminderView.contentUri));
    }
}
