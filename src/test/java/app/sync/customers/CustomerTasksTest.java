/*
 * Runs single customer tasks through BackOfficeSession.run after a sign-in and checks their
 * results in the local customer store and in the back office's records.
 */
package app.sync.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.BackOfficeSession;
import app.auth.model.AuthResult;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import backoffice.CustomerRecords;

/** Customer jobs the screens start: save a customer, the e-mail-in-use check, archive, personal e-mail. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTasksTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String consultant;

    @Before
    public void setUp() throws Exception {
        consultant = BackOfficeSession.signIn();
    }

    /**
     * Package-private builder setting push status 1 and a last-modified time of now.
     */
    static Customer customer(String guid, String first, String email) {
        Customer customer = new Customer();
        customer.setCustomerGuid(guid);
        customer.setFirstName(first);
        customer.setLastName("Hopper");
        customer.setEmailAddress(email);
        customer.setLastModifiedTime(System.currentTimeMillis());
        customer.setPushStatus(1);
        return customer;
    }

    @Test
    public void savedCustomerTakesItsEmailAndCanBeArchived() {
        // Saving c-1 with an address makes that address count as in use: the check matches it
        // written in a different letter case and rejects an address no customer has.
        assertTrue(BackOfficeSession.run(new CustomerAddressCheckTask(customer("c-1", "Grace", "grace@example.com"))));

        assertTrue(BackOfficeSession.run(new FlagFetchTask(context, "GRACE@example.com")));
        assertFalse(BackOfficeSession.run(new FlagFetchTask(context, "ada@example.com")));

        // Archiving marks the stored customer as archived and sets its push status to 2.
        assertTrue(BackOfficeSession.run(new CustomerRemoveTask("c-1", true)));
        Customer stored = ServiceLocator.get(CustomerController.class).getCustomer("c-1");
        assertTrue(stored.isArchived());
        assertEquals(2, stored.getPushStatus());
    }

    @Test
    public void personalEmailGoesToTheBackOffice() {
        // Recipients are raw maps keyed customerGuid, firstName and email. The back office records
        // exactly one e-mail whose Body is the task's second text argument and whose first
        // recipient's EmailAddress is the map's email value.
        ArrayList<Map> recipients = new ArrayList<>();
        Map<String, String> grace = new HashMap<>();
        grace.put("customerGuid", "c-1");
        grace.put("firstName", "Grace");
        grace.put("email", "grace@example.com");
        recipients.add(grace);

        AuthResult<Boolean> result = BackOfficeSession.run(new LoginTask(context, "Hello", "New catalog", recipients));

        assertTrue(result.getResult());
        List<JsonObject> sent = CustomerRecords.get().sentEmails();
        assertEquals(1, sent.size());
        assertEquals("New catalog", sent.get(0).get("Body").getAsString());
        assertEquals("grace@example.com",
                sent.get(0).getAsJsonArray("Recipients").get(0).getAsJsonObject().get("EmailAddress").getAsString());
    }
}
