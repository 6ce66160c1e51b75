/*
 * Robolectric tests of the CDS checkout screen, run against the back office. The run helper starts
 * a task through AgentHub and waits until the task's success callback stores its result.
 * signedInWithPushedOrder signs in, saves the consultant, syncs, publishes a single gloss at 12.00
 * and syncs the catalog. pushedOrder then creates a customer in Dallas, saves a CDS order for two
 * glosses, and pushes both. toCheckout picks the customer's payment and USPS on the shipping
 * fragment, then waits for the checkout fragment to finish loading. The tests check the totals and
 * the amount charged, and which fragments are visible after the activity is recreated.
 */
package com.torderio.marykayandroid.orders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.task.AgentTask;
import app.account.task.CreateOrderTask;
import app.account.task.DetailFetchTask;
import app.account.task.InventoryDeliveryTask;
import app.account.task.RetryingSyncTask;
import app.auth.model2.UserProfile;
import app.base.ServiceLocator;
import app.customers.model.Address2;
import app.customers.model.Customer;
import app.order.model.AddressValidationResult;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.product.task.ProductSyncTask;
import app.session.AppSession;
import app.sync.customers.CustomerAddressCheckTask;
import app.sync.customers.CustomerStatusPushTask;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.Screens;

import backoffice.Catalog;
import backoffice.Consultants;
import backoffice.OrderDesk;
import backoffice.SignIn;

/** CDS checkout of an order on the back office, from its start to its totals and payment. */
@RunWith(RobolectricTestRunner.class)
public class CdsCheckoutTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The result is wrapped in a one-element array, so that even a null result sets the reference
     * and ends the wait. Tasks are tagged with this test instance.
     */
    @SuppressWarnings("unchecked")
    private <R> R run(AgentTask<R, Void> task) {
        final AtomicReference<Object[]> value = new AtomicReference<>();
        AgentHub.prepareWithTag(this, task).onSuccess(new SimpleCallback<R, Void>() {
            @Override
            public void onResult(String key, R result) {
                value.set(new Object[] {result});
            }
        }).build();
        Screens.waitFor(() -> value.get() != null);
        return (R) value.get()[0];
    }

    /** A customer in Dallas and her CDS order of two glosses at 12.00, both pushed as the app's sync pushes them. */
    private Order pushedOrder() {
        Customer customer = new Customer();
        customer.setCustomerGuid(UUID.randomUUID().toString());
        customer.setFirstName("Ann");
        customer.setLastName("Lee");
        customer.setPushStatus(1);
        Address2 address = new Address2();
        address.setCustomerGuid(customer.getCustomerGuid());
        address.setAddressGuid(UUID.randomUUID().toString());
        address.setStreet("1 Main St");
        address.setCity("Dallas");
        address.setRegionCode("TX");
        address.setPostalCode("75001");
        customer.addAddress(address);
        // The address check must succeed before the order that uses this customer is created.
        assertTrue(run(new CustomerAddressCheckTask(customer)));
        Order order = Order.createSalesTicket(customer, "author", Order.OrderType.CDS, UUID.randomUUID().toString(), 0);
        OrderItem item = new OrderItem();
        item.setProductId("p1");
        item.setPartNumber("100");
        // Two units at the catalog price of 12.00 give the 24.00 retail total that the first test
        // reads from the back office.
        item.setQuantity(2);
        order.addItem(item);
        assertTrue(run(new CreateOrderTask(context, order)));
        // The customer status push runs before the inventory delivery, and each must report a
        // successful result.
        assertTrue(run(new CustomerStatusPushTask()).getResult().isSuccessful());
        assertTrue(run(new InventoryDeliveryTask()).getResult().isSuccessful());
        return order;
    }

    /** A signed-in consultant, subscribed or not, the catalog's gloss and the pushed order. */
    private Order signedInWithPushedOrder(boolean subscribed) throws Exception {
        Screens.host();
        String key = Consultants.get().firstKey();
        ServiceLocator.get(AppSession.class).parseApiToken(SignIn.get().issueCode(key));
        UserProfile consultant = new UserProfile();
        consultant.setConsultantGuid(key);
        if (subscribed) {
            String number = Consultants.get().profile(key).get("ConsultantNumber").getAsString();
            Consultants.get().setSubscriptionActive(number, true);
            consultant.setLocale(number);
        }
        consultant.setActive(true);
        ServiceLocator.get(AppSession.class).saveConsultant(consultant);
        // RetryingSyncTask must report true before the catalog is published and synced.
        assertTrue(run(new RetryingSyncTask(context)).getResult());
        // The catalog is published under "1" with the single product p1, part 100, priced at 12.0
        // and available for CDS, plus an empty second array. ProductSyncTask's result is not
        // checked.
        Catalog.get().publish("1", (JsonArray) JsonParser.parseString(
                "[{\"ProductId\":\"p1\",\"PartNumber\":\"100\",\"DisplayName\":\"Lip Gloss\",\"Price\":12.0,\"AvailableForCDS\":true}]"),
                new JsonArray());
        run(new ProductSyncTask(context));
        return pushedOrder();
    }

    /** Chooses the customer's payment and USPS, and goes on to the checkout. */
    private View toCheckout(OrderCdsCheckoutActivity activity) {
        View shipping = activity.getSupportFragmentManager().findFragmentByTag("fragOrderCdsShipping").getView();
        // The payment and shipping options are clicked only after the shipping list's progress
        // view is gone.
        Screens.waitFor(() -> shipping.findViewById(R.id.inventory_list_progress_view).getVisibility() == View.GONE);
        shipping.findViewById(R.id.cds_shipping_payment_option_customer).performClick();
        shipping.findViewById(R.id.cds_shipping_type_option_usps).performClick();
        shipping.findViewById(R.id.cds_shipping_selection_checkout_button).performClick();
        // Idling the main looper runs the pending fragment change, so the checkout fragment can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        View checkout = activity.getSupportFragmentManager().findFragmentByTag("fragOrderCdsCheckout").getView();
        // The totals are read only once the checkout's progress view is gone.
        Screens.waitFor(() -> checkout.findViewById(R.id.order_cds_checkout_progress_view).getVisibility() == View.GONE);
        return checkout;
    }

    @Test
    public void checkoutGoesThroughShippingToTotalsAndPayment() throws Exception {
        Order order = signedInWithPushedOrder(false);
        String key = Consultants.get().firstKey();
        // the back office gets each item with the total the app shows
        assertEquals(24.0, OrderDesk.get().order(key, order.getOrderGuid()).getAsJsonArray("Items").get(0)
                .getAsJsonObject().get("Total").getAsDouble(), 0);
        // the bonus page of the checkout is billing
        OrderDesk.get().setPaymentsApproved(true);

        // the order details check the delivery address before they start the checkout
        assertEquals(AddressValidationResult.Severity.SUCCESS,
                run(new DetailFetchTask(context, order.getOrderGuid())).getResult().getSeverity());
        OrderCdsCheckoutActivity activity = Robolectric.buildActivity(OrderCdsCheckoutActivity.class,
                OrderCdsCheckoutActivity.newIntent(context, order.getOrderGuid(), "TX")).setup().get();
        View shipping = activity.getSupportFragmentManager().findFragmentByTag("fragOrderCdsShipping").getView();
        Screens.waitFor(() -> shipping.findViewById(R.id.inventory_list_progress_view).getVisibility() == View.GONE);
        // The shipping fragment shows the USPS cost as "$ 5.95", with a space, while the checkout
        // shows it as "$5.95".
        assertEquals("$ 5.95", ((TextView) shipping.findViewById(R.id.cds_shipping_type_option_usps_cost)).getText().toString());

        View checkout = toCheckout(activity);
        // wholesale 12.00 (half of 24.00 retail), USPS 5.95, Texas tax 1.98 on the retail
        assertEquals("$5.95", ((TextView) checkout.findViewById(R.id.order_detail_shipping_handling)).getText().toString());
        // 12.00 + 5.95 + 1.98 = 19.93. The tax 1.98 is 8.25 % of 24.00.
        assertEquals("$19.93", ((TextView) checkout.findViewById(R.id.order_cds_checkout_consultant_cost)).getText().toString());
        // the customer's side: 24.00 retail, 5.95 shipping, 8.25 % tax on both
        assertEquals("$24.00", ((TextView) checkout.findViewById(R.id.order_detail_sub_total)).getText().toString());
        // (24.00 + 5.95) × 8.25 % = 2.470875, shown as $2.47.
        assertEquals("$2.47", ((TextView) checkout.findViewById(R.id.order_detail_estimated_taxes)).getText().toString());
        // 24.00 + 5.95 + 2.47 = 32.42.
        assertEquals("$32.42", ((TextView) checkout.findViewById(R.id.order_detail_customer_total)).getText().toString());

        checkout.findViewById(R.id.payment_row_credit_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> items = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Clicks every bottom-sheet item whose id is 111, without stopping after the first one.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == 111) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, 111);
            }
        }
        Intent charge = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreditCardPaymentActivity.class.getName(), charge.getComponent().getClassName());
        // The amount charged is the consultant's cost, 19.93, not the customer's total of 32.42.
        assertEquals(19.93, charge.getDoubleExtra("extraAmountToCharge", 0), 0);
    }

    @Test
    public void checkoutRecreatedOnRotationGoesBackToShippingAndOnToTheSameCheckout() throws Exception {
        // subscribed, so that no subscription dialog stands over the rotation
        Order order = signedInWithPushedOrder(true);
        OrderDesk.get().setPaymentsApproved(true);
        assertEquals(AddressValidationResult.Severity.SUCCESS,
                run(new DetailFetchTask(context, order.getOrderGuid())).getResult().getSeverity());
        ActivityController<OrderCdsCheckoutActivity> controller = Robolectric.buildActivity(OrderCdsCheckoutActivity.class,
                OrderCdsCheckoutActivity.newIntent(context, order.getOrderGuid(), "TX")).setup();
        toCheckout(controller.get());

        // recreate destroys and rebuilds the activity. Its fragments are then found again by their
        // tags.
        OrderCdsCheckoutActivity activity = controller.recreate().get();
        View checkout = activity.getSupportFragmentManager().findFragmentByTag("fragOrderCdsCheckout").getView();
        Screens.waitFor(() -> checkout.findViewById(R.id.order_cds_checkout_progress_view).getVisibility() == View.GONE);
        // the shipping row of the checkout reopens the shipping choice
        checkout.findViewById(R.id.order_detail_shipping_handling).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shipping choice is shown while the checkout fragment is hidden, not removed, so both
        // fragments are still in the manager.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragOrderCdsShipping").isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragOrderCdsCheckout").isHidden());

        // Up goes on to the checkout the activity already holds
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragOrderCdsCheckout").isVisible());
        // Exactly two fragments are held, so neither the recreation nor the back-and-forth added a
        // duplicate.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
    }
}
