/*
 * Robolectric tests that open the customer screens with the intents their callers build, drive
 * fields, list rows and menu items as a user would, and then check the rows the content provider
 * holds. setUp registers the database and Picasso providers and stores a consultant, so every test
 * starts from a signed-in session. addCustomer writes customers through the controller, open
 * builds an activity and drains the main looper, content finds the screen's fragment, and count
 * queries the stored rows. Each saving test waits for the activity to finish before counting, so
 * the assertion runs after the screen's Done handling has completed.
 */
package com.torderio.marykayandroid.customers.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.retinol.ui.RetinolActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.auth.model2.UserProfile;
import app.base.ServiceLocator;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import app.customers.model.CustomerListFilter;
import app.customers.model.PhoneNumber;
import app.data.note.db.NoteTable;
import app.database.customer.CustomerPhoneNumberTable;
import app.database.customer.CustomerTable;
import app.reminder.db.ReminderTable;
import app.search.model.SearchTermPair;
import app.session.AppSession;

/** The customer screens, started the way their callers start them, and their jobs. */
@RunWith(RobolectricTestRunner.class)
public class CustomerScreensTest {

    /**
     * Application context from Robolectric, reassigned in every setUp and used both to build
     * intents and to query the content resolver.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers the database provider under the app's authority, so that the controller's
        // writes, the screens' reads and count() all reach one provider.
        Robolectric.setupContentProvider(TordeRioDbProvider.class, "com.torderio.marykayandroid");
        Robolectric.setupContentProvider(PicassoProvider.class);
        // the customer screens are reached signed in: a consultant is stored
        UserProfile consultant = new UserProfile();
        consultant.setConsultantGuid("consultant-1");
        ServiceLocator.get(AppSession.class).saveConsultant(consultant);
    }

    /**
     * Polls up to 500 times, each time running the main-looper messages already due and then
     * sleeping 10 ms, which gives roughly five seconds plus idle time. It returns as soon as the
     * condition holds. Unlike Screens.waitFor it never advances the looper clock, so messages
     * posted with a delay do not run. The final assertTrue turns a timeout into a test failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Gives each customer a random UUID guid, so two calls with the same names still produce
     * distinct rows. It asserts that the controller reports success and returns the guid that the
     * screen intents and the queries key on.
     */
    private String addCustomer(String first, String last) throws Exception {
        Customer customer = new Customer();
        customer.setCustomerGuid(UUID.randomUUID().toString());
        customer.setFirstName(first);
        customer.setLastName(last);
        assertTrue(ServiceLocator.get(CustomerController.class).saveCustomersToDb(Collections.singletonList(customer)));
        return customer.getCustomerGuid();
    }

    /**
     * Counts the rows that match the selection. A null cursor counts as zero, so an
     * assertEquals(1, ...) fails instead of throwing. The try-with-resources block closes the
     * cursor even when the count is read.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = context.getContentResolver().query(uri, null, selection, args, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The extra idle then runs the
     * work those callbacks posted to the main looper, such as fragment transactions, so content()
     * can find the fragment.
     */
    private static <A extends FragmentActivity> A open(Class<A> cls, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The tests call onOptionsItemSelected on this fragment directly, so the menu handling under
     * test is the fragment's.
     */
    private static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void eachScreenOpensAsItsCallersStartIt() throws Exception {
        // Screens that take a guid get an existing customer, so they open on stored data rather
        // than an unknown id.
        String guid = addCustomer("Ann", "Lee");
        Map<String, String> recipient = new HashMap<>();
        recipient.put("customerGuid", guid);
        recipient.put("firstName", "Ann");
        recipient.put("lastName", "Lee");
        recipient.put("email", "ann@example.com");
        // Each email recipient is a map with the customer's guid, names and email address, and the
        // list holds one recipient.
        ArrayList<Map> emailList = new ArrayList<>(Collections.singletonList(recipient));
        SearchTermPair pair = new SearchTermPair();
        pair.name = "Ann Lee";
        pair.value = "5550100";
        // This screen is started with a hand-built intent that carries its name-and-number list
        // under the extra key the screen reads.
        Intent text = new Intent(context, CustomerTextMessageActivity.class);
        text.putExtra("extraCustomerNameAndNumberList", new ArrayList<>(Collections.singletonList(pair)));

        // Each entry pairs an activity class with the intent from that class's own factory, so the
        // test exercises the factories as well as the screens.
        Object[][] screens = {
                {CustomerListActivity.class, CustomerListActivity.createIntent(context, 1, 1, null)},
                {CustomerActionActivity.class, CustomerActionActivity.createIntentWithCatalog(context, 1, 1, 1, new ArrayList<CustomerListFilter>(), false)},
                {CustomerCreationActivity.class, CustomerCreationActivity.createIntent(context, null)},
                {CustomerDetailsActivity.class, CustomerDetailsActivity.createIntent(context, guid)},
                {CustomerEmailActivity.class, CustomerEmailActivity.createIntent(context, emailList)},
                {CustomerNotesActivity.class, CustomerNotesActivity.createIntent(context, guid)},
                {CustomerNotesCreateActivity.class, CustomerNotesCreateActivity.createIntentWithSection(context, guid, -1)},
                {CustomerPhotoCameraActivity.class, CustomerPhotoCameraActivity.createIntent(context)},
                {CustomerPhotoPreviewActivity.class, CustomerPhotoPreviewActivity.createIntent(context, Uri.parse("file:///photo.jpg"), 1)},
                {CustomerProductsActivity.class, CustomerProductsActivity.createIntent(context, guid)},
                {CustomerProfileActivity.class, CustomerProfileActivity.createIntent(context, guid, 1)},
                {CustomerRemindersActivity.class, CustomerRemindersActivity.newIntent(context, guid)},
                {CustomerRemindersCreateActivity.class, CustomerRemindersCreateActivity.newIntentWithSection(context, guid, -1)},
                {CustomerRetinolActivity.class, CustomerRetinolActivity.newIntent(context, guid)},
                {CustomerTextMessageActivity.class, text},
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            FragmentActivity activity = open((Class<FragmentActivity>) screen[0], (Intent) screen[1]);
            // The class name is the failure message, so a screen that attached no fragment to
            // content_frame names itself.
            assertNotNull(screen[0].toString(), content(activity));
        }
    }

    @Test
    public void createCustomerStoresIt() throws Exception {
        CustomerCreationActivity activity = open(CustomerCreationActivity.class, CustomerCreationActivity.createIntent(context, null));
        ((EditText) activity.findViewById(R.id.customer_creation_first_name)).setText("Maya");
        ((EditText) activity.findViewById(R.id.customer_creation_last_name)).setText("Ortiz");
        // Taps Done on the creation form after filling both name fields.
        content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        // The screen finishes once its save is done, so the row count below is only checked after
        // the write.
        await(activity::isFinishing);
        assertEquals(1, count(CustomerTable.contentUri, "firstName=? AND lastName=?", "Maya", "Ortiz"));
    }

    @Test
    public void editCustomerChangesTheStoredName() throws Exception {
        String guid = addCustomer("Ann", "Lee");
        CustomerCreationActivity activity = open(CustomerCreationActivity.class, CustomerCreationActivity.createIntent(context, guid));
        EditText last = activity.findViewById(R.id.customer_creation_last_name);
        // Waits until the form shows the stored last name, so the edit is made on the loaded
        // customer rather than on an empty form.
        await(() -> "Lee".contentEquals(last.getText()));
        last.setText("Park");
        content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        await(activity::isFinishing);
        assertEquals(1, count(CustomerTable.contentUri, "customerGuid=? AND lastName=?", guid, "Park"));
    }

    @Test
    public void editCustomerWithAMobileAHomeAndAWorkPhoneFromTheListSavesThem() throws Exception {
        String guid = addCustomer("Ann", "Lee");
        Customer ann = ServiceLocator.get(CustomerController.class).getCustomer(guid);
        // Adds one phone of every PhoneNumberType, each numbered "555010" plus the type's ordinal;
        // ordinal 2, for example, gives 5550102.
        for (PhoneNumber.PhoneNumberType type : PhoneNumber.PhoneNumberType.values()) {
            PhoneNumber phone = new PhoneNumber();
            phone.setPhoneNumberGuid(UUID.randomUUID().toString());
            phone.setCustomerGuid(guid);
            phone.setType(type);
            phone.setNumber("555010" + type.ordinal());
            ann.addPhone(phone);
        }
        ServiceLocator.get(CustomerController.class).saveCustomersToDb(Collections.singletonList(ann));

        // Opens the customer from the list the way a user reaches the edit form: list row,
        // profile, details, then the edit menu item.
        CustomerListActivity list = open(CustomerListActivity.class, CustomerListActivity.createIntent(context, 1, 1, null));
        RecyclerView rows = list.findViewById(R.id.customers_recycler_view);
        // Expects exactly one row, Ann's, the only customer this test adds.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // Robolectric does not lay out views by itself, and RecyclerView creates its children only
        // in layout. Measuring and laying it out at an exact 320 by 470 makes getChildAt(0) exist.
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 320, 470);
        rows.getChildAt(0).performClick();
        // Screens.next waits for the started intent, checks its target class and builds that
        // activity from the intent.
        CustomerProfileActivity profile = Screens.next(list, CustomerProfileActivity.class);
        profile.findViewById(R.id.details_container).performClick();
        CustomerDetailsActivity details = Screens.next(profile, CustomerDetailsActivity.class);
        content(details).onOptionsItemSelected(new RoboMenuItem(R.id.customer_detail_edit));
        CustomerCreationActivity edit = Screens.next(details, CustomerCreationActivity.class);
        EditText last = edit.findViewById(R.id.customer_creation_last_name);
        await(() -> "Lee".contentEquals(last.getText()));
        // Done is tapped without changing anything, so the test checks that a plain save keeps the
        // phones.
        content(edit).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        await(edit::isFinishing);
        for (PhoneNumber.PhoneNumberType type : PhoneNumber.PhoneNumberType.values()) {
            // The type column is matched by the enum's toString. Exactly one row per type means
            // that saving neither duplicated nor dropped a phone.
            assertEquals(1, count(CustomerPhoneNumberTable.contentUri, "customerGuid=? AND type=?", guid, type.toString()));
        }
    }

    @Test
    public void archiveFromTheEditScreenMarksTheCustomerArchived() throws Exception {
        String guid = addCustomer("Ann", "Lee");
        CustomerCreationActivity activity = open(CustomerCreationActivity.class, CustomerCreationActivity.createIntent(context, guid));
        EditText last = activity.findViewById(R.id.customer_creation_last_name);
        await(() -> "Lee".contentEquals(last.getText()));
        content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_archive_customer));
        // Showing a DialogFragment commits a fragment transaction, and this idle runs it so that
        // the tag lookup below finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("archiveCustomerDialogFrag");
        // Confirms the archive dialog through its positive button.
        confirm.getDialog().findViewById(R.id.mary_kay_dialog_button_positive).performClick();

        await(activity::isFinishing);
        // Checks the flag on the same guid; the row is still stored after archiving.
        assertEquals(1, count(CustomerTable.contentUri, "customerGuid=? AND isArchived=1", guid));
    }

    @Test
    public void searchShowsMatchingCustomers() throws Exception {
        addCustomer("Ann", "Lee");
        addCustomer("Bea", "Kim");
        CustomerActionActivity activity = open(CustomerActionActivity.class,
                CustomerActionActivity.createIntentWithCatalog(context, 1, 1, 1, new ArrayList<CustomerListFilter>(), false));
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("Kim");
        RecyclerView results = activity.findViewById(R.id.search_results_recycler_view);

        await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
    }

    @Test
    public void archivedFilterListsOnlyArchivedCustomers() throws Exception {
        String guid = addCustomer("Ann", "Lee");
        addCustomer("Bea", "Kim");
        Customer ann = ServiceLocator.get(CustomerController.class).getCustomer(guid);
        // Ann is archived and Bea is not, so a result count of one shows that the filter excludes
        // active customers.
        ann.setArchived(true);
        ServiceLocator.get(CustomerController.class).saveCustomersToDb(Collections.singletonList(ann));
        CustomerListFilter archived = new CustomerListFilter(5);
        archived.setIncludeInactive(true);
        CustomerListActivity activity = open(CustomerListActivity.class, CustomerListActivity.createIntent(context, 1, 1,
                new ArrayList<>(Collections.singletonList(archived))));
        RecyclerView list = activity.findViewById(R.id.customers_recycler_view);

        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Binds a view holder by hand for position 0, which reads the row's name without laying
        // the list out.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        assertTrue(((TextView) row.itemView.findViewById(R.id.customer_name)).getText().toString().contains("Ann"));
    }

    @Test
    public void newNoteIsStoredForTheCustomer() throws Exception {
        String guid = addCustomer("Ann", "Lee");
        CustomerNotesCreateActivity activity = open(CustomerNotesCreateActivity.class,
                CustomerNotesCreateActivity.createIntentWithSection(context, guid, -1));
        ((EditText) activity.findViewById(R.id.note_content)).setText("  likes rose  ");
        content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        await(activity::isFinishing);
        assertEquals(1, count(NoteTable.CONTENT_URI, "customerGuid=? AND content=?", guid, "likes rose"));
    }

    /** Writes a new reminder with this title for the customer and taps Done. */
    private void addReminder(String guid, String title) throws Exception {
        // Used by the reminder tests to store a reminder through the screen itself rather than
        // through a table write.
        CustomerRemindersCreateActivity activity = open(CustomerRemindersCreateActivity.class,
                CustomerRemindersCreateActivity.newIntentWithSection(context, guid, -1));
        ((EditText) activity.findViewById(R.id.reminder_title)).setText(title);
        content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        await(activity::isFinishing);
    }

    @Test
    public void newReminderIsStoredForTheCustomer() throws Exception {
        String guid = addCustomer("Ann", "Lee");
        addReminder(guid, "Call back");
        assertEquals(1, count(ReminderTable.CONTENT_URI, "customerGuid=? AND title=?", guid, "Call back"));
    }

    /** The user leaves the app and comes back, e.g. to look up a date. */
    private static void leaveAndReturn(ActivityController<?> controller) {
        // Runs the lifecycle of leaving and coming back. Screens.settle then gives the app's tasks
        // up to five seconds to finish, and idle delivers what they posted to the main looper.
        controller.pause().stop().restart().start().resume();
        Screens.settle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderEditsSurviveLeavingTheAppBeforeDone() throws Exception {
        String guid = addCustomer("Ann", "Lee");
        addReminder(guid, "Call back");
        String reminderGuid;
        // Reads back the guid of the reminder that addReminder stored, so the edit intent targets
        // that reminder.
        try (Cursor c = context.getContentResolver().query(ReminderTable.CONTENT_URI, new String[]{"reminderGuid"}, "customerGuid=?", new String[]{guid}, null)) {
            assertTrue(c.moveToFirst());
            reminderGuid = c.getString(0);
        }

        // The controller is kept so that the test can take the activity through leaving and
        // returning.
        ActivityController<CustomerRemindersCreateActivity> controller = Robolectric.buildActivity(CustomerRemindersCreateActivity.class,
                CustomerRemindersCreateActivity.newEditIntent(context, guid, reminderGuid)).setup();
        CustomerRemindersCreateActivity edit = controller.get();
        EditText title = edit.findViewById(R.id.reminder_title);
        // Waits for the stored title to load before typing over it.
        await(() -> "Call back".contentEquals(title.getText()));
        title.setText("Call back Monday");
        // The changed title is only typed into the field, not saved, when the user leaves. Done
        // afterwards must still save it.
        leaveAndReturn(controller);
        content(edit).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        await(edit::isFinishing);
        // Exactly one row with this guid and the new title means the edit replaced the reminder
        // and was not lost when the screen reloaded on its return.
        assertEquals(1, count(ReminderTable.CONTENT_URI, "reminderGuid=? AND title=?", reminderGuid, "Call back Monday"));
    }

    @Test
    public void retinolStartDatePickedBeforeLeavingTheAppIsSavedAsAnUpdate() throws Exception {
        // The date format uses the default time zone both here and for the expected value, so the
        // stored millis and the expected millis agree.
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String guid = addCustomer("Ann", "Lee");
        Customer ann = ServiceLocator.get(CustomerController.class).getCustomer(guid);
        ann.setRetinolStartDate(day.parse("03/01/2024 00:00").getTime());
        ServiceLocator.get(CustomerController.class).saveCustomersToDb(Collections.singletonList(ann));

        ActivityController<CustomerRetinolActivity> controller = Robolectric.buildActivity(CustomerRetinolActivity.class,
                CustomerRetinolActivity.newIntent(context, guid)).setup();
        CustomerRetinolActivity activity = controller.get();
        EditText startDate = activity.findViewById(R.id.retinol_start_date);
        // The field shows only the day part, in month/day/year order, once the customer has
        // loaded.
        await(() -> "03/01/2024".contentEquals(startDate.getText()));
        // the date picker writes the chosen day into the field
        startDate.setText("04/15/2024");
        CustomerBaseFragment screen = (CustomerBaseFragment) content(activity);
        // Keeps a reference to the loaded customer so that the reload can be detected by identity
        // below.
        Customer loaded = screen.getCustomerData();
        leaveAndReturn(controller);
        // the screen loads the customer again on its return
        await(() -> screen.getCustomerData() != loaded);
        content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        await(activity::isFinishing);
        // The start is compared as a decimal millisecond string, at midnight of the picked day in
        // the default zone.
        String start = Long.toString(day.parse("04/15/2024 00:00").getTime());
        assertEquals(1, count(CustomerTable.contentUri, "customerGuid=? AND retinolStartDate=?", guid, start));
        // the customer is already in the back office: the next sync sends an update, not a create
        assertEquals(1, count(CustomerTable.contentUri, "customerGuid=? AND pushStatus=2", guid));
    }

    @Test
    public void consultantWithEasyShipOptsACustomerInFromTheProfile() throws Exception {
        // Marking the stored consultant as subscribed is what this test sets up before opening the
        // profile.
        UserProfile consultant = ServiceLocator.get(AppSession.class).getConsultant();
        consultant.setSubscribed(true);
        ServiceLocator.get(AppSession.class).saveConsultant(consultant);
        String guid = addCustomer("Ann", "Lee");
        CustomerProfileActivity profile = open(CustomerProfileActivity.class, CustomerProfileActivity.createIntent(context, guid, 1));
        TextView name = profile.findViewById(R.id.customer_profile_name);
        // A full name in the header shows that the profile has loaded the customer before the
        // switch is checked.
        await(() -> "Ann Lee".contentEquals(name.getText()));

        assertEquals(View.VISIBLE, profile.findViewById(R.id.ez_ship_container).getVisibility());
        profile.findViewById(R.id.ez_ship_switch).performClick();
        // The switch saves on its own, without a Done step, so the test polls the table until the
        // flag is stored.
        await(() -> count(CustomerTable.contentUri, "customerGuid=? AND isEasyShipOptedIn=1", guid) == 1);
        // The controller reads the same flag back from the database.
        assertTrue(ServiceLocator.get(CustomerController.class).getCustomer(guid).isEasyShipOptedIn());
    }

    @Test
    public void retinolReportRowShowsTheDaysLeftInTheCustomersPhase() throws Exception {
        String guid = addCustomer("Ann", "Lee");
        Customer ann = ServiceLocator.get(CustomerController.class).getCustomer(guid);
        // The start is set relative to the current clock, so thirty days have always passed
        // whenever the test runs.
        ann.setRetinolStartDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
        ServiceLocator.get(CustomerController.class).saveCustomersToDb(Collections.singletonList(ann));

        RetinolActivity report = open(RetinolActivity.class, new Intent(context, RetinolActivity.class));
        RecyclerView rows = report.findViewById(R.id.retinol_recycler_view);
        int width = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY);
        // Expects four items in the report before any section has been expanded.
        await(() -> rows.getAdapter().getItemCount() == 4);
        rows.measure(width, height);
        rows.layout(0, 0, 320, 470);
        // the user opens the phase two section by tapping its header
        rows.getChildAt(1).performClick();
        // Tapping the header changes the view type at position 1 to 1. The list is then laid out
        // again so that the new child exists before it is read.
        await(() -> rows.getAdapter().getItemViewType(1) == 1);
        rows.measure(width, height);
        rows.layout(0, 0, 320, 470);
        TextView daysLeft = rows.getChildAt(1).findViewById(R.id.retinol_item_customer_phase_end);
        // With a start thirty days back, this is the exact text the expanded row shows.
        assertEquals("26 days left", daysLeft.getText().toString());
    }
}
