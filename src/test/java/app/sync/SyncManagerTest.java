/*
 * Runs the app's full background sync against the back-office stores of the backoffice package and
 * checks that records travel both ways. setUp signs in, saves the fetched consultant profile and
 * marks that consultant's subscription active. Each test seeds back-office records through the
 * app's own JSON serializers and local records through the controllers and repositories, then
 * calls sync(), which blocks until the SyncManager listener answers. Both sides are read back
 * afterwards, keyed by the consultant string that signIn returned. The last test skips SyncManager
 * and runs the customer pull and push tasks by hand to walk through a conflict and its resolution.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;
import com.torderio.marykayandroid.customers.ui.CustomerNotesCreateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.BackOfficeSession;
import app.auth.api.AuthApiClient;
import app.auth.model.AuthResult;
import app.base.ServiceLocator;
import app.consultant.json.CustomerProfileJson;
import app.consultant.tags.json.TagJsonParser;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import app.data.json.payment.OrderItemParser;
import app.data.note.model.Note;
import app.data.note.parser.NoteParser;
import app.db.tag.models.Tag;
import app.order.controller.OrderController;
import app.order.model.CustomOrderKeys;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.reminder.json.ReminderParser;
import app.reminder.model.Reminder;
import app.reminders.data.ReminderRepository;
import app.session.AppSession;
import app.sync.customers.CustomerPullTask;
import app.sync.customers.CustomerPushTask;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;
import app.tag.store.ChatDao;
import backoffice.Consultants;
import backoffice.CustomerRecords;
import backoffice.OrderDesk;
import note.store.NoteController;

/** Full sync with the back office (the chain BackgroundSyncService starts) and a customer conflict. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    /**
     * Robolectric's application context, handed to the tasks and screens that take a Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Key returned by BackOfficeSession.signIn; every CustomerRecords and OrderDesk read or write
     * in these tests is addressed by it.
     */
    private String consultant;

    @Before
    public void setUp() throws Exception {
        consultant = BackOfficeSession.signIn();
        AppSession session = ServiceLocator.get(AppSession.class);
        // saveConsultant must run before the next line, which reads the saved consultant back to
        // get the locale under which the back office records the active subscription.
        session.saveConsultant(ServiceLocator.get(AuthApiClient.class).fetchConsultant());
        Consultants.get().setSubscriptionActive(session.getConsultant().getLocale(), true);
    }

    /**
     * Bridges the two JSON libraries: the app's serializers return org.json objects while the
     * back-office stores take Gson ones, so the object is written to text and parsed back.
     */
    private static JsonObject gson(org.json.JSONObject json) {
        return JsonParser.parseString(json.toString()).getAsJsonObject();
    }

    /**
     * Builds a customer with a fixed last name and a last-modified time of now; the push status is
     * passed in, and the tests use 0 for back-office copies, 1 for new local records and 2 for the
     * locally changed copy in the conflict test.
     */
    private static Customer customer(String guid, String first, String author, int pushStatus) {
        Customer customer = new Customer();
        customer.setCustomerGuid(guid);
        customer.setFirstName(first);
        customer.setLastName("Hopper");
        customer.setAuthorGuid(author);
        customer.setLastModifiedTime(System.currentTimeMillis());
        customer.setPushStatus(pushStatus);
        return customer;
    }

    /**
     * Note bound to customer c-local with both timestamps set to now and push status 1, whether it
     * is used as a local or a back-office record; only guid and author vary.
     */
    private static Note note(String guid, String author) {
        Note note = new Note();
        note.setNoteGuid(guid);
        note.setCustomerGuid("c-local");
        note.setContent("note " + guid);
        note.setAuthorGuid(author);
        note.setNoteDate2(System.currentTimeMillis());
        note.setLastModified(System.currentTimeMillis());
        note.setPushStatus(1);
        return note;
    }

    /**
     * Reminder for customer c-local in the CUSTOMER category, due one day ahead: 86400000 ms is 24
     * × 60 × 60 × 1000.
     */
    private static Reminder reminder(String guid, String author) {
        Reminder reminder = new Reminder();
        reminder.setReminderGuid(guid);
        reminder.setCustomerGuid("c-local");
        reminder.setTitle("Call " + guid);
        reminder.setCategory(Reminder.ReminderCategory.CUSTOMER);
        reminder.setAuthorGuid(author);
        reminder.setDueDate(System.currentTimeMillis() + 86400000L);
        reminder.setLastModified(System.currentTimeMillis());
        reminder.setPushStatus(1);
        return reminder;
    }

    private static Order order(String guid, String author) {
        Order order = Order.createPendingOrder(author, guid, 0);
        order.setOrderType(Order.OrderType.INVENTORY);
        order.setCustomerGuid("c-local");
        return order;
    }

    /**
     * Runs one background sync and waits for its first answer. The AtomicReference starts null, so
     * Screens.waitFor keeps polling until any listener callback stores a value; onUpdate stores
     * its isSyncComplete flag, while a cancel or a failure stores false. Because the wait ends at
     * the first callback, an onUpdate(false) that arrives before completion also makes this return
     * false. The listener is set on the shared SyncManager, so each call replaces the previous
     * one.
     */
    private boolean sync() {
        AtomicReference<Boolean> complete = new AtomicReference<>();
        SyncManager manager = ServiceLocator.get(SyncManager.class);
        manager.setListener(new SyncManager.SyncListener() {
            @Override
            public void onUpdate(boolean isSyncComplete) {
                complete.set(isSyncComplete);
            }

            @Override
            public void onCancelled() {
                complete.set(false);
            }

            @Override
            public void onSyncFailed() {
                complete.set(false);
            }
        });
        manager.startBackgroundSync();
        Screens.waitFor(() -> complete.get() != null);
        return complete.get();
    }

    @Test
    public void fullSyncPushesLocalChangesAndPullsBackOfficeChanges() throws Exception {
        // Local records below carry the session's author guid; back-office ones carry "web".
        String me = ServiceLocator.get(AppSession.class).getAuthorGuid();
        CustomerRecords office = CustomerRecords.get();
        // Seeds the back office with one customer, note and reminder, serialized the same way the
        // app serializes them.
        office.putCustomer(consultant, gson(CustomerProfileJson.toJson(customer("c-remote", "Ada", "web", 0))));
        office.putNote(consultant, gson(NoteParser.toJson(note("n-remote", "web"))));
        office.putReminder(consultant, gson(ReminderParser.toJson(reminder("r-remote", "web"))));
        // an item the back office priced; the app has no catalog product for it
        Order remote = order("o-remote", "web");
        OrderItem item = new OrderItem();
        item.setProductId("p9");
        item.setPartNumber("900");
        item.setQuantity(3);
        remote.addItem(item);
        // CustomOrderKeys with null keys and an empty list gives the serializer no custom keys.
        // The item's Total is then written straight into the JSON, so the 36.0 checked at the end
        // of the test can only survive if the app leaves this order alone.
        JsonObject remoteJson = gson(OrderItemParser.toJson(remote, new CustomOrderKeys(null, null, Collections.emptyList())));
        remoteJson.getAsJsonArray("Items").get(0).getAsJsonObject().addProperty("Total", 36.0);
        OrderDesk.get().putOrder(consultant, remoteJson);
        // Tag linked to the back-office customer; after the pull exactly one local tag with this
        // label is expected.
        Tag gold = new Tag();
        gold.setLabel("Gold");
        gold.setCustomerGuids(Collections.singletonList("c-remote"));
        office.putTag(consultant, gson(TagJsonParser.toJson(gold)));

        // Local customer, note, reminder and order for the sync to push; the first three carry
        // push status 1.
        ServiceLocator.get(CustomerController.class).insertCustomerToDb2(customer("c-local", "Grace", me, 1));
        ServiceLocator.get(NoteController.class).saveNotes(Collections.singletonList(note("n-local", me)));
        ServiceLocator.get(ReminderRepository.class).insertReminder(reminder("r-local", me));
        ServiceLocator.get(OrderController.class).saveOrder(order("o-local", me), false);

        assertTrue(sync());

        // Push side: the back office now holds each local record, with the customer's name under
        // its Vitals object.
        assertEquals("Grace", office.customer(consultant, "c-local").getAsJsonObject("Vitals").get("FirstName").getAsString());
        assertNotNull(office.note(consultant, "n-local"));
        assertNotNull(office.reminder(consultant, "r-local"));
        assertNotNull(OrderDesk.get().order(consultant, "o-local"));
        // Pull side: the back-office records are now in the local stores; the reminder is looked
        // up by its customer c-local and its guid.
        assertEquals("Ada", ServiceLocator.get(CustomerController.class).getCustomer("c-remote").getFirstName());
        assertNotNull(ServiceLocator.get(NoteController.class).getNoteByGuid("n-remote"));
        assertNotNull(ServiceLocator.get(ReminderRepository.class).findReminder("c-local", "r-remote"));
        assertEquals(1, ServiceLocator.get(ChatDao.class).getTagsByLabels(Collections.singletonList("Gold")).size());
        // Polled rather than asserted, so the test also passes when the order is stored after
        // sync() has returned.
        Screens.waitFor(() -> ServiceLocator.get(OrderController.class).loadOrder("o-remote") != null);
        // Nothing is left waiting to be pushed, and the order pull recorded a last update time
        // under the key "order".
        assertFalse(ServiceLocator.get(OrderController.class).hasPendingPushOrders());
        assertTrue(ServiceLocator.get(LastUpdateStore.class).getLastUpdateTime("order") > 0);

        // a tag linked locally goes out with the next sync
        Customer grace = ServiceLocator.get(CustomerController.class).getCustomer("c-local");
        Tag vip = new Tag();
        vip.setLabel("VIP");
        grace.setTags(Collections.singletonList(vip));
        // Stores the customer-tag link locally; the second sync's own result is not asserted, only
        // its effect on the back-office tag.
        ServiceLocator.get(ChatDao.class).updateCustomerTags(grace);
        sync();
        assertEquals("c-local", office.tag(consultant, "VIP").getAsJsonArray("TaggedCustomers").get(0).getAsString());
        // the pulled order was not sent back
        assertEquals(36.0, OrderDesk.get().order(consultant, "o-remote").getAsJsonArray("Items").get(0)
                .getAsJsonObject().get("Total").getAsDouble(), 0);
    }

    @Test
    public void fullSyncPullsRecordsWithANullFieldOrADateWithoutMilliseconds() throws Exception {
        CustomerRecords office = CustomerRecords.get();
        // a reminder whose last change carries no milliseconds
        JsonObject reminder = gson(ReminderParser.toJson(reminder("r-remote", "web")));
        // Replaces the serializer's timestamp with an ISO-8601 instant that has no fractional
        // seconds.
        reminder.addProperty("LastModified", "2026-05-01T09:00:00Z");
        office.putReminder(consultant, reminder);
        // a note the back office has not given a guid yet, beside one it has
        JsonObject unnamed = gson(NoteParser.toJson(note("n-remote", "web")));
        // JsonNull keeps the NoteGuid key present with a JSON null value rather than removing it.
        unnamed.add("NoteGuid", JsonNull.INSTANCE);
        office.putNote(consultant, unnamed);
        office.putNote(consultant, gson(NoteParser.toJson(note("n-remote", "web"))));
        // an order paid by a card payment that has no guid yet
        JsonObject order = gson(OrderItemParser.toJson(order("o-remote", "web"), new CustomOrderKeys(null, null, Collections.emptyList())));
        JsonObject payment = new JsonObject();
        // The payment key is present with a JSON null; its amount of 12.5 must still reach the
        // locally stored order, checked below with a delta of 0.
        payment.add("PaymentGuid", JsonNull.INSTANCE);
        payment.addProperty("Amount", 12.5);
        JsonArray payments = new JsonArray();
        payments.add(payment);
        order.add("CreditCardPayments", payments);
        OrderDesk.get().putOrder(consultant, order);
        // a tag without a label, beside one with
        JsonObject unlabelled = new JsonObject();
        // Tag whose label is a JSON null and whose customer list is empty; pulling it must not
        // stop the labelled tag beside it from being stored once.
        unlabelled.add("Label", JsonNull.INSTANCE);
        unlabelled.add("TaggedCustomers", new JsonArray());
        office.putTag(consultant, unlabelled);
        Tag gold = new Tag();
        gold.setLabel("Gold");
        gold.setCustomerGuids(Collections.singletonList("c-local"));
        office.putTag(consultant, gson(TagJsonParser.toJson(gold)));

        assertTrue(sync());

        assertNotNull(ServiceLocator.get(ReminderRepository.class).findReminder("c-local", "r-remote"));
        // Exactly one note for c-local: of the two pulled notes, the one without a guid does not
        // add a second local note.
        assertEquals(1, ServiceLocator.get(NoteController.class).getNotesForCustomer("c-local").size());
        Screens.waitFor(() -> ServiceLocator.get(OrderController.class).loadOrder("o-remote") != null);
        assertEquals(12.5, ServiceLocator.get(OrderController.class).loadOrder("o-remote").getPayments().get(0).getAmount(), 0);
        assertEquals(1, ServiceLocator.get(ChatDao.class).getTagsByLabels(Collections.singletonList("Gold")).size());
    }

    @Test
    public void fullSyncWithNothingPendingOnAFreshBackOfficeCompletes() {
        // Empty case: with nothing local and nothing seeded in the back office, the sync must
        // still report completion.
        assertTrue(sync());
    }

    @Test
    public void newNoteEditedBeforeItsFirstSyncReachesTheBackOffice() throws Exception {
        // Stored with push status 0 and author "web", like the back-office customers in the other
        // tests, so the note screens have a customer to open for.
        ServiceLocator.get(CustomerController.class).insertCustomerToDb2(customer("c-local", "Grace", "web", 0));
        // Opens the note screen for a new note; the section argument -1 is passed as given.
        CustomerNotesCreateActivity create = Robolectric.buildActivity(CustomerNotesCreateActivity.class,
                CustomerNotesCreateActivity.createIntentWithSection(context, "c-local", -1)).setup().get();
        ((EditText) create.findViewById(R.id.note_content)).setText("likes rose");
        // Saving goes through the content fragment's done menu item, the handler a tap on Done
        // reaches.
        create.getSupportFragmentManager().findFragmentById(R.id.content_frame).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        Screens.waitFor(create::isFinishing);
        // The new note is still queued for push, so its guid is taken from the first pending note;
        // it is the only one in this test.
        String guid = ServiceLocator.get(NoteController.class).getNotesPendingPush().get(0).getNoteGuid();
        CustomerNotesCreateActivity edit = Robolectric.buildActivity(CustomerNotesCreateActivity.class,
                CustomerNotesCreateActivity.createIntentWithNote(context, "c-local", guid)).setup().get();
        EditText content = edit.findViewById(R.id.note_content);
        // Waits for the saved text to appear before editing, so the change is made on the loaded
        // note.
        Screens.waitFor(() -> "likes rose".contentEquals(content.getText()));
        content.setText("likes roses");
        edit.getSupportFragmentManager().findFragmentById(R.id.content_frame).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        Screens.waitFor(edit::isFinishing);

        assertTrue(sync());
        // The back office holds the edited text, so an edit made while the note was still waiting
        // for its first push is what gets sent.
        assertEquals("likes roses", CustomerRecords.get().note(consultant, guid).get("Content").getAsString());
    }

    @Test
    public void customerChangedOnBothSidesIsAConflictAndTheChosenCopyIsPushed() throws Exception {
        // The back-office copy and the local copy of c-1 differ in first name; the local one
        // carries push status 2 and this device's author guid.
        String me = ServiceLocator.get(AppSession.class).getAuthorGuid();
        CustomerRecords.get().putCustomer(consultant, gson(CustomerProfileJson.toJson(customer("c-1", "Ada", "web", 0))));
        ServiceLocator.get(CustomerController.class).insertCustomerToDb2(customer("c-1", "Grace", me, 2));

        // The pull task runs alone through BackOfficeSession.run with false as its second
        // argument, and reports the conflict with both copies instead of overwriting either.
        AuthResult<SyncResult<Customer>> pulled = BackOfficeSession.run(new CustomerPullTask(context, false));

        SyncResult<Customer> conflict = pulled.getResult();
        assertEquals(SyncStatus.SYNC_CONFLICT, conflict.getStatus());
        assertEquals("Ada", conflict.getRemoteItems().get(0).getFirstName());
        assertEquals("Grace", conflict.getLocalItems().get(0).getFirstName());

        // Resolves by passing both lists back to the push task with DeviceSource.THIS_DEVICE and
        // the conflict's timestamp; the back office then holds the local name and the local
        // customer's push status drops to 0.
        AuthResult<SyncResult<Customer>> resolved = BackOfficeSession.run(new CustomerPushTask(context,
                conflict.getRemoteItems(), conflict.getLocalItems(), DeviceSource.THIS_DEVICE, conflict.getTimestamp()));
        assertEquals(SyncStatus.SYNC_OK, resolved.getResult().getStatus());
        assertEquals("Grace", CustomerRecords.get().customer(consultant, "c-1").getAsJsonObject("Vitals").get("FirstName").getAsString());
        assertEquals(0, ServiceLocator.get(CustomerController.class).getCustomer("c-1").getPushStatus());
    }
}
