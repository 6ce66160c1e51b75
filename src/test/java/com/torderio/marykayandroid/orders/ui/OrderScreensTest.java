/*
 * Robolectric tests of the order screens and the tasks behind them, run against the back office.
 * setUp signs in a subscribed consultant, syncs, and publishes a single gloss at 12.0 that
 * ProductSyncTask then brings in. The run and await helpers start a task through AgentHub and poll
 * the main looper for its result. newCustomer and newOrder save a customer in Dallas and an
 * INVENTORY order through tasks, and open builds the activity named by an intent's component.
 * Because screens save their changes in the background, tests poll with reload or waitSaved until
 * the saved order shows the change.
 */
package com.torderio.marykayandroid.orders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.task.AgentTask;
import app.account.task.CreateOrderTask;
import app.account.task.InventoryDeliveryTask;
import app.account.task.OrderCheckTask;
import app.account.task.RetryingSyncTask;
import app.auth.model2.UserProfile;
import consultant.json.ConsultantJson;
import app.base.ServiceLocator;
import app.account.task.LoadOrderByNumberTask;
import app.customers.model.Address2;
import app.customers.model.Customer;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.order.model.ScheduleEntry;
import app.product.task.ProductSyncTask;
import app.prefs.AppPreferences;
import app.session.AppSession;
import app.sync.customers.CustomerAddressCheckTask;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;

import backoffice.Catalog;
import backoffice.Consultants;
import backoffice.OrderDesk;
import backoffice.SignIn;

/** The orders screens, started the way their callers start them, and the jobs they run. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The host's part, and a signed-in consultant with an active subscription. */
    @Before
    public void setUp() throws Exception {
        Screens.host();
        String key = Consultants.get().firstKey();
        ServiceLocator.get(AppSession.class).parseApiToken(SignIn.get().issueCode(key));
        String number = Consultants.get().profile(key).get("ConsultantNumber").getAsString();
        Consultants.get().setSubscriptionActive(number, true);
        UserProfile consultant = new UserProfile();
        consultant.setConsultantGuid(key);
        consultant.setLocale(number);
        consultant.setActive(true);
        ServiceLocator.get(AppSession.class).saveConsultant(consultant);
        // the custom-order keys, which the app's sync fetches before any order is pushed
        assertTrue(run(new RetryingSyncTask(context)).getResult());
        Catalog.get().publish("1", (JsonArray) JsonParser.parseString(
                "[{\"ProductId\":\"p1\",\"PartNumber\":\"100\",\"DisplayName\":\"Lip Gloss\",\"ImageUrl\":\"http://localhost/img/gloss.jpg\",\"Price\":12.0}]"), new JsonArray());
        run(new ProductSyncTask(context));
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 10 ms each time, which
     * allows about 5 s. It returns null if no value arrives by then.
     */
    private static <T> T await(AtomicReference<T> value) throws InterruptedException {
        for (int i = 0; i < 500 && value.get() == null; i++) {
            // Idling runs the callbacks posted to the main looper, and the task's onResult is
            // among them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.get();
    }

    /** Runs a task through the framework as the screens do and waits for its result. */
    @SuppressWarnings("unchecked")
    private <R> R run(AgentTask<R, Void> task) throws InterruptedException {
        final AtomicReference<Object[]> value = new AtomicReference<>();
        AgentHub.prepareWithTag(this, task).onSuccess(new SimpleCallback<R, Void>() {
            @Override
            public void onResult(String key, R result) {
                // The one-element array lets a null result end the wait. reload relies on this for
                // a deleted order, which loads as null.
                value.set(new Object[] {result});
            }
        }).build();
        return (R) await(value)[0];
    }

    private Customer newCustomer() throws InterruptedException {
        return newCustomer("1 Main St");
    }

    /**
     * The street may be null. The receipt test uses this to give an address without a street.
     */
    private Customer newCustomer(String street) throws InterruptedException {
        Customer customer = new Customer();
        customer.setCustomerGuid(UUID.randomUUID().toString());
        customer.setFirstName("Ann");
        customer.setLastName("Lee");
        customer.setEmailAddress("ann@example.com");
        Address2 address = new Address2();
        address.setCustomerGuid(customer.getCustomerGuid());
        address.setAddressGuid(UUID.randomUUID().toString());
        address.setStreet(street);
        address.setCity("Dallas");
        address.setRegionCode("TX");
        address.setPostalCode("75001");
        customer.addAddress(address);
        // The address check must succeed before any order is made for this customer.
        assertTrue(run(new CustomerAddressCheckTask(customer)));
        return customer;
    }

    private Order newOrder(int quantity) throws InterruptedException {
        return newOrder(newCustomer(), quantity);
    }

    private Order newOrder(Customer customer, int quantity) throws InterruptedException {
        Order order = Order.createSalesTicket(customer, "author", Order.OrderType.INVENTORY,
                UUID.randomUUID().toString(), 0);
        OrderItem item = new OrderItem();
        item.setProductId("p1");
        item.setPartNumber("100");
        item.setQuantity(quantity);
        order.addItem(item);
        // CreateOrderTask must return true, or the test fails here.
        assertTrue(run(new CreateOrderTask(context, order)));
        return order;
    }

    @SuppressWarnings("unchecked")
    private <A extends Activity> A open(Intent intent) throws Exception {
        // The activity's class is read from the intent's component, so each intent decides which
        // screen is built, and the caller's variable type decides A.
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling after setup runs the work the activity posted while it was created.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachScreenOpensAsItsCallersStartIt() throws Exception {
        // The replenishment screen is opened first, before any order exists.
        assertNotNull(((FragmentActivity) open(ReplenishmentOrderActivity.createIntent(context)))
                .getSupportFragmentManager().findFragmentById(R.id.content_frame));
        Order order = newOrder(1);
        String guid = order.getOrderGuid();
        ArrayList<ScheduleEntry> customerFilter = new ArrayList<>();
        // The filter holds one entry, titled with the order's customer guid.
        ScheduleEntry entry = new ScheduleEntry(7);
        entry.setTitle(order.getCustomerGuid());
        customerFilter.add(entry);
        Intent[] intents = {
                new Intent(context, OrderListActivity.class),
                OrderListActivity.createIntent(context, 2, 1, customerFilter),
                OrderListActivity.createIntentForOrder(context, guid),
                OrderActionActivity.newIntent(context, 1, 1, 1, customerFilter),
                OrderActionActivity.newIntent(context, 1, 2, 1, customerFilter),
                OrderActionActivity.newIntent(context, 1, 3, 1, customerFilter),
                OrderDetailsActivity.newIntent(context, guid, false),
                OrderCdsCheckoutActivity.newIntent(context, guid, "TX"),
                CreditCardPaymentActivity.newChargeWithoutAuthIntent(context, guid, order.getCustomerGuid(), 5),
                PaymentDetailsActivity.createIntent(context, guid, "payment"),
                ProPayPaymentActivity.createIntent(context, 10, 5, guid, "auth", "session", ""),
                ValueSetterActivity.createIntent(context, false, 1, 0),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/orders"), context, OutsideActivity.class),
        };
        // Each intent is opened in turn. Every FragmentActivity except OutsideActivity must hold a
        // fragment in content_frame, and the intent's text is the failure message.
        for (Intent intent : intents) {
            Activity activity = open(intent);
            if (activity instanceof FragmentActivity && !(activity instanceof OutsideActivity)) {
                assertNotNull(intent.toString(), ((FragmentActivity) activity).getSupportFragmentManager()
                        .findFragmentById(R.id.content_frame));
            }
        }
    }

    @Test
    public void newOrderFromTheCustomerListIsCreatedAndOpensTheCatalog() throws Exception {
        Customer customer = newCustomer();
        ArrayList<ScheduleEntry> filter = new ArrayList<>();
        ScheduleEntry entry = new ScheduleEntry(7);
        entry.setTitle(customer.getCustomerGuid());
        filter.add(entry);
        OrderListActivity activity = open(OrderListActivity.createIntent(context, 2, 1, filter));

        activity.getFab().performClick();
        AdapterView<?> items = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        int inventory = 0;
        // Finds the position of the inventory order item in the bottom sheet. There is no bound on
        // the search, so the item must be offered.
        while (((MenuItem) items.getAdapter().getItem(inventory)).getItemId() != R.id.inventory_order) {
            inventory++;
        }
        items.performItemClick(items.getAdapter().getView(inventory, null, items), inventory, R.id.inventory_order);

        // The catalog screen is started with the new order's guid in EXTRA_ORDER_GUID.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torderio.marykayandroid.catalog.ui.CatalogSectionsActivity", next.getComponent().getClassName());
        Order created = null;
        // The order is saved in the background, so loading is retried up to 50 times until it
        // returns an order.
        for (int i = 0; i < 50 && created == null; i++) {
            created = run(new LoadOrderByNumberTask(next.getStringExtra("EXTRA_ORDER_GUID")));
        }
        assertEquals(customer.getCustomerGuid(), created.getCustomerGuid());
        assertEquals(Order.OrderType.INVENTORY, created.getOrderType());
    }

    private OrderDetailFragment openDetails(Order order) throws Exception {
        FragmentActivity activity = open(OrderDetailsActivity.newIntent(context, order.getOrderGuid(), false));
        OrderDetailFragment fragment = (OrderDetailFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // The fragment is returned once its products list container exists.
        Screens.waitFor(() -> fragment.getView().findViewById(R.id.products_list_container) != null);
        return fragment;
    }

    private Order reload(Order order) throws InterruptedException {
        return run(new LoadOrderByNumberTask(order.getOrderGuid()));
    }

    @Test
    public void addingUnitsOfAnItemIsSaved() throws Exception {
        Order order = newOrder(2);
        OrderDetailFragment fragment = openDetails(order);

        ViewGroup items = fragment.getView().findViewById(R.id.products_list_container);
        OrderDetailsOrderItemView item = null;
        // Takes the first OrderDetailsOrderItemView among the list's children, passing over any
        // other views.
        for (int i = 0; i < items.getChildCount() && item == null; i++) {
            View child = items.getChildAt(i);
            if (child instanceof OrderDetailsOrderItemView) {
                item = (OrderDetailsOrderItemView) child;
            }
        }
        // Reports a new total of 3 units for the item, which had 2.
        item.onTotalChanged(null, null, 3);

        int quantity = 0;
        // Reloads up to 100 times until the saved quantity reaches 3.
        for (int i = 0; i < 100 && quantity != 3; i++) {
            quantity = reload(order).findItem("p1", "100").getQuantity();
        }
        assertEquals(3, quantity);
    }

    @Test
    public void priceSetOnTheValueScreenIsSaved() throws Exception {
        Order order = newOrder(2);
        OrderDetailFragment fragment = openDetails(order);

        Intent result = new Intent().putExtra("value", 7.5d).putExtra("id", "p1").putExtra("partNumber", "100");
        // Hands the fragment a result under request code 10000 that sets p1, part 100, to 7.5, in
        // the form the value screen's result takes.
        fragment.onActivityResult(10000, Activity.RESULT_OK, result);

        double price = 0;
        for (int i = 0; i < 100 && price != 7.5d; i++) {
            price = reload(order).findItem("p1", "100").getCustomOrderItemPrice();
        }
        assertEquals(7.5d, price, 0);
    }

    /** Opens a picker's bottom sheet and taps the first item offered. */
    private void pickFirst(View picker) {
        picker.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> items = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Clicks the first adapter entry that is a MenuItem. Entries of any other type are passed
        // over.
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof MenuItem) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                break;
            }
        }
        // Idles again, so the work that follows the pick runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the dialog shown under the tag. */
    private static void confirm(FragmentActivity activity, String tag) {
        // Waits until a dialog fragment is shown under the tag, then presses its positive button.
        Screens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
                .findViewById(R.id.mary_kay_dialog_button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardPaymentCorrectedAfterMissingNameAndRetriedAfterDeclineIsApproved() throws Exception {
        Order order = newOrder(1);
        CreditCardPaymentActivity activity = open(CreditCardPaymentActivity.newChargeWithoutAuthIntent(
                context, order.getOrderGuid(), order.getCustomerGuid(), 5));
        CreditCardPaymentFragment fragment = (CreditCardPaymentFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        View view = fragment.getView();
        Screens.waitFor(() -> view.findViewById(R.id.process_credit_card_progress_view).getVisibility() != View.VISIBLE);
        ((EditText) view.findViewById(R.id.credit_card_number_value)).setText("4111111111111111");
        pickFirst(view.findViewById(R.id.credit_card_address_value));
        pickFirst(view.findViewById(R.id.credit_card_type_value));
        // Opens the expiry date picker and accepts its date with the positive button.
        view.findViewById(R.id.credit_card_date_value).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        view.findViewById(R.id.credit_card_charge_button).performClick();
        // Charging without a cardholder name shows cardViolationErrorDialog. The name is entered
        // after that dialog is confirmed.
        confirm(activity, "cardViolationErrorDialog");
        ((EditText) view.findViewById(R.id.credit_card_name_value)).setText("Ann Lee");

        view.findViewById(R.id.credit_card_charge_button).performClick();

        // the back office declines card payments unless a test approves them
        confirm(activity, "genericCreditCardErrorFrag");
        // After the decline, the charge button is still visible, so the payment can be retried.
        assertEquals(View.VISIBLE, view.findViewById(R.id.credit_card_charge_button).getVisibility());

        OrderDesk.get().setPaymentsApproved(true);
        view.findViewById(R.id.credit_card_charge_button).performClick();
        // Once payments are approved, the charge shows paymentSuccessfulFrag and the card screen
        // finishes.
        confirm(activity, "paymentSuccessfulFrag");
        assertTrue(activity.isFinishing());

        // the approved payment's row opens its details, with the card's payee and status
        FragmentActivity details = openDetails(order).getActivity();
        // the declined attempt's row comes first
        Screens.waitFor(() -> views(details.getWindow().getDecorView(), PaymentSummaryDetailView.class).size() == 2);
        // Index 1 is the approved payment's row. views returns the rows in layout order, after the
        // declined row.
        views(details.getWindow().getDecorView(), PaymentSummaryDetailView.class).get(1)
                .findViewById(R.id.payment_summary_details).performClick();
        // Screens.next returns the PaymentDetailsActivity started by the row's click.
        PaymentDetailsActivity payment = Screens.next(details, PaymentDetailsActivity.class);
        Screens.waitFor(() -> payment.findViewById(R.id.payment_details_progress_view).getVisibility() == View.GONE);
        assertEquals("Ann Lee", ((TextView) payment.findViewById(R.id.payee_value)).getText().toString());
        assertEquals(context.getString(R.string.payment_state_approved),
                ((TextView) payment.findViewById(R.id.status_value)).getText().toString());
    }

    /**
     * Polls until the reloaded order passes the predicate. The lambda cannot throw a checked
     * exception, so an interrupt is rethrown unchecked.
     */
    private void waitSaved(Order order, java.util.function.Predicate<Order> saved) {
        Screens.waitFor(() -> {
            try {
                return saved.test(reload(order));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Walks the view tree depth first, adding the root before its children and the children in
     * order. This gives every view of the type, in layout order.
     */
    private static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void cashAndCheckPaymentsOpenTheirDetails() throws Exception {
        Order order = newOrder(1);
        OrderDetailFragment fragment = openDetails(order);
        // Under request code 10003 a value of 2 is saved as a discount. Under code 10004, a value
        // of 3 with check number 1234 is saved as a fee.
        fragment.onActivityResult(10003, Activity.RESULT_OK, new Intent().putExtra("value", 2d));
        waitSaved(order, saved -> saved.getDiscounts().size() == 1);
        fragment.onActivityResult(10004, Activity.RESULT_OK, new Intent().putExtra("value", 3d).putExtra("checkNumber", "1234"));
        waitSaved(order, saved -> saved.getFees().size() == 1);

        FragmentActivity details = openDetails(order).getActivity();
        // Both results show as payment rows in the details screen.
        Screens.waitFor(() -> views(details.getWindow().getDecorView(), PaymentSummaryDetailView.class).size() == 2);
        List<String> checkNumbers = new ArrayList<>();
        // Each row opens its own details screen, and the check number is collected once that
        // screen has finished loading.
        for (PaymentSummaryDetailView row : views(details.getWindow().getDecorView(), PaymentSummaryDetailView.class)) {
            row.findViewById(R.id.payment_summary_details).performClick();
            PaymentDetailsActivity payment = Screens.next(details, PaymentDetailsActivity.class);
            View progress = payment.findViewById(R.id.payment_details_progress_view);
            Screens.waitFor(() -> progress.getVisibility() == View.GONE);
            checkNumbers.add(((TextView) payment.findViewById(R.id.check_number_value)).getText().toString());
        }
        assertEquals(2, checkNumbers.size());
        // One of the two rows carries the check number 1234.
        assertTrue(checkNumbers.contains("1234"));
    }

    @Test
    public void deletedUnpaidOrderLeavesTheListAndTheBackOffice() throws Exception {
        Order order = newOrder(1);
        // The inventory delivery pushes the order, so the back office holds it before the order is
        // deleted.
        run(new InventoryDeliveryTask());
        String key = Consultants.get().firstKey();
        assertNotNull(OrderDesk.get().order(key, order.getOrderGuid()));

        OrderDetailFragment fragment = openDetails(order);
        // the menu acts once the order has loaded
        Screens.waitFor(() -> fragment.getActivity().getSupportFragmentManager().findFragmentByTag("deleteOrderDialogFrag") != null
                || !fragment.onOptionsItemSelected(new RoboMenuItem(R.id.order_details_delete_order)));
        confirm(fragment.getActivity(), "deleteOrderDialogFrag");
        // Confirming the deletion finishes the details screen.
        Screens.waitFor(() -> fragment.getActivity().isFinishing());
        OrderListActivity list = open(new Intent(context, OrderListActivity.class));
        Screens.settle();
        // No text view in the order list reads "Ann Lee", so the deleted order is not listed.
        assertTrue(views(list.getWindow().getDecorView(), TextView.class).stream()
                .noneMatch(text -> "Ann Lee".contentEquals(text.getText())));

        // A second delivery carries the deletion to the back office. After it, neither the back
        // office nor the local database has the order.
        run(new InventoryDeliveryTask());
        assertNull(OrderDesk.get().order(key, order.getOrderGuid()));
        assertNull(reload(order));
    }

    @Test
    public void ordersNameTheirCustomerAndTheReceiptGoesToHerAddressWithTheOrdersTotals() throws Exception {
        Order order = newOrder(1);
        order.setCustomDiscountAmount(2);
        order.setCustomAdjustment(5);
        order.setCustomTaxRate(10);
        // OrderCheckTask saves the discount of 2, the adjustment of 5 and the tax rate of 10.
        assertTrue(run(new OrderCheckTask(order)));
        OrderListActivity list = open(new Intent(context, OrderListActivity.class));
        // Waits until the order list shows the customer's name.
        Screens.waitFor(() -> views(list.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(text -> "Ann Lee".contentEquals(text.getText())));

        // as the home screen stores them: the consultant's profile and the receipt template
        UserProfile consultant = ConsultantJson.parseConsultant(new JsonReader(new StringReader(
                Consultants.get().profile(Consultants.get().firstKey()).toString())));
        ServiceLocator.get(AppSession.class).saveConsultant(consultant);
        // The template asks for fields 15 through 19, which the receipt fills from the order's
        // totals.
        AppPreferences.setOrderReceiptTemplate(context, "<html><body>{15} {16} {17} {18} {19}</body></html>");
        String receipt = sendReceipt(order);
        // discount, tax, total, shipping and invoice total, as the order's totals show them
        assertEquals("<html><body>$2.00 $1.50 $12.00 $5.00 $16.50</body></html>", receipt);
    }

    /** Sends the order's receipt from its details to the customer, Ann, and returns the attached file. */
    private String sendReceipt(Order order) throws Exception {
        OrderDetailFragment fragment = openDetails(order);
        // Uses the same polling as the delete test. Peeking at the started activity leaves it in
        // the queue for getNextStartedActivity to take.
        Screens.waitFor(() -> shadowOf(fragment.getActivity()).peekNextStartedActivity() != null
                || !fragment.onOptionsItemSelected(new RoboMenuItem(R.id.order_details_send_email_receipt)));
        Intent mail = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail's first recipient is the customer's e-mail address.
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment is read from the reports folder under the app's files, named by the
        // string resource plus ".html".
        File receipt = new File(context.getFilesDir(), "reports/" + context.getString(R.string.order_details_email_receipt_attachment_file_name) + ".html");
        return new String(Files.readAllBytes(receipt.toPath()));
    }

    @Test
    public void receiptOfAnAddressWithoutAStreetIsStillSentWithTheConsultantsMailLink() throws Exception {
        Order order = newOrder(newCustomer(null), 1);
        // The profile is copied deeply, so replacing its EmailAddresses leaves the back office's
        // own profile unchanged.
        JsonObject profile = Consultants.get().profile(Consultants.get().firstKey()).deepCopy();
        profile.add("EmailAddresses", JsonParser.parseString(
                "[{\"Address\":\"ada@example.com\",\"EmailAddressType\":\"Work\",\"IsPrimary\":true}]"));
        ServiceLocator.get(AppSession.class).saveConsultant(
                ConsultantJson.parseConsultant(new JsonReader(new StringReader(profile.toString()))));
        // The brackets make an empty field visible as [].
        AppPreferences.setOrderReceiptTemplate(context, "<html><body>[{2}] [{3}] [{10}] [{11}]</body></html>");
        String receipt = sendReceipt(order);
        // the city line without a street, and the consultant's e-mail with its mail link
        assertEquals("<html><body>[] [Dallas, TX 75001] [mailto:ada@example.com] [ada@example.com]</body></html>",
                receipt);
    }

    private ValueSetterActivity enterTaxRate(String rate) throws Exception {
        ValueSetterActivity activity = open(ValueSetterActivity.createIntent(context, false, 1, 0));
        ((EditText) activity.findViewById(R.id.value_entry_box)).setText(rate);
        // Done hands the entered rate to the screen's check.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void taxRateOutsideOneToTwelvePercentIsConfirmedFirst() throws Exception {
        ValueSetterActivity usual = enterTaxRate("8.25");
        assertTrue(usual.isFinishing());
        // 8.25 is inside the 1 to 12 % range, so the screen finishes with 8.25 as its result.
        assertEquals(8.25d, shadowOf(usual).getResultIntent().getDoubleExtra("value", 0), 0);

        ValueSetterActivity high = enterTaxRate("15");
        assertTrue(!high.isFinishing());
        // 15 is outside the range, so the screen stays open and shows taxVerificationDialog.
        assertNotNull(high.getSupportFragmentManager().findFragmentByTag("taxVerificationDialog"));
    }

    @Test
    public void discountTakenBackFromAmountToPercentWithoutPickingLeavesNoDiscount() throws Exception {
        Order order = newOrder(1);
        OrderDetailFragment fragment = openDetails(order);
        // the order had 15 %; the user looks at an amount, comes back to percent and presses Done
        ValueSetterActivity setter = open(ValueSetterActivity.createIntentWithDiscount(context, false, 3, 12.0,
                new OrderDiscount(OrderDiscount.MODE_PERCENT, 15)));
        setter.findViewById(R.id.order_amount_button).performClick();
        setter.findViewById(R.id.order_percentage_button).performClick();
        shadowOf(setter).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
        // The setter's result is passed back under request code 10001, which is how the details
        // fragment receives it.
        fragment.onActivityResult(10001, Activity.RESULT_OK, shadowOf(setter).getResultIntent());

        // the picker showed 0 % and the field the full price
        waitSaved(order, saved -> saved.getCustomDiscountAmount() == 0);
        // calculateTotals holds the discount under the tax's name
        assertEquals(0, reload(order).calculateTotals().getTax(), 0);
    }
}
