/*
 * Reads a sample back-office sync response through CustomerSyncJson into a SearchCriteria and
 * checks that its deletions, server time and customer list come out through its getters. It then
 * writes a customer with CustomerProfileJson and reads the result back with parseProfile, so a
 * field must survive both directions. A truncated response must raise IOException instead of
 * returning what was read.
 */
package app.consultant.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringReader;

import app.customers.model.Customer;
import app.customers.model.SearchCriteria;

/** A customer sync response from the back office read into models, and a customer written back. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSyncJsonTest {

    /**
     * Holds one deleted guid, one customer with a single phone and a null spouse reference, and a
     * server execution time; each assertion below depends on one of these values.
     */
    private static final String RESPONSE = "{\"Deletions\":[\"gone-1\"],"
            + "\"CustomerList\":[{\"Vitals\":{\"CustomerGuid\":\"c-9\",\"FirstName\":\"Grace\",\"LastName\":\"Hopper\","
            + "\"PhoneNumbers\":[{\"PhoneNumberGuid\":\"p-9\",\"Number\":\"5550000\",\"PhoneNumberType\":\"Mobile\",\"IsPrimary\":true}]},"
            + "\"Reference\":{\"Spouse\":null}}],"
            + "\"ServerExecutionTime\":\"2026-01-02T03:04:05.000Z\"}";

    @Test
    public void syncResponseIsReadAndACustomerWrittenBack() throws Exception {
        SearchCriteria sync = CustomerSyncJson.readCustomerSync(new JsonReader(new StringReader(RESPONSE)));

        // Deletions come out through getTagNames and customers through getTypes, so these getters
        // follow the reader's mapping, not their plain meaning.
        assertEquals("[gone-1]", sync.getTagNames().toString());
        // Only checks that the time string parsed to a positive millisecond value, not which
        // value.
        assertTrue(sync.getSinceMillis() > 0);
        Customer customer = sync.getTypes().get(0);
        assertEquals("c-9", customer.getCustomerGuid());
        assertEquals("5550000", customer.getPhones().get(0).getNumber());

        JSONObject vitals = CustomerProfileJson.toJson(customer).getJSONObject("Vitals");
        assertEquals("Grace", vitals.getString("FirstName"));
        assertEquals("p-9", vitals.getJSONArray("PhoneNumbers").getJSONObject(0).getString("PhoneNumberGuid"));
    }

    @Test
    public void customerWrittenBackIsReadWithItsProfileCompleteness() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerGuid("c-9");
        customer.setFirstName("Grace");
        // Set before writing so the round trip shows the percentage is both written and read.
        customer.setBeautyProfileCompletenessPercentage(80);

        String written = CustomerProfileJson.toJson(customer).toString();
        Customer read = CustomerProfileJson.parseProfile(new JsonReader(new StringReader(written)));

        assertEquals(80, read.getBeautyProfileCompletenessPercentage());
    }

    @Test(expected = IOException.class)
    public void malformedResponseThrowsAnIOException() throws Exception {
        // The input ends after an array element and a comma, so the reader meets the end too
        // early.
        CustomerSyncJson.readCustomerSync(new JsonReader(new StringReader("{\"Deletions\":[1,")));
    }
}
