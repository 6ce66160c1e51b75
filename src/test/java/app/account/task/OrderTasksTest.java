/*
 * Runs order tasks through BackOfficeSession.run after setUp signs the first consultant in. Each
 * test creates a local order with the order helper, then checks what the other tasks see. These
 * cover the order-lines list and delivery marking, pushing an order and its card payment status
 * before and after billing approval, and promotion sync that lists only promotions still running.
 * Each run waits for its task's result, so every step sees the effects of the one before.
 */
package app.account.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import app.BackOfficeSession;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.base.ServiceLocator;
import app.net.request.HttpMethod;
import app.order.controller.OrderController;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.order.model.OrderPayment;
import app.order.model.Promotion;
import app.order.model.ScheduleEntry;
import app.order.model.ProductSelection;
import app.search.model.SearchErrorInfo;
import backoffice.OrderDesk;

/** Order jobs of the order screens: create, list, mark delivered, push, pay by card, promotions. */
@RunWith(RobolectricTestRunner.class)
public class OrderTasksTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String consultant;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a signed-in consultant; the key is kept so the pushed order can be
        // looked up in OrderDesk.
        consultant = BackOfficeSession.signIn();
    }

    /**
     * Builds a pending inventory order for the given guid with one item of quantity 2 and part
     * number 10001; the assertions below rely on both values.
     */
    static Order order(String guid) {
        Order order = Order.createPendingOrder("author", guid, 0);
        order.setOrderType(Order.OrderType.INVENTORY);
        order.setOrderFirstName("Grace");
        order.setOrderLastName("Hopper");
        OrderItem item = new OrderItem();
        item.setProductId("p-1");
        item.setPartNumber("10001");
        item.setQuantity(2);
        order.addItem(item);
        return order;
    }

    /**
     * A single ScheduleEntry built with 6 and set inactive, passed to OrderLinesLoadTask as its
     * schedule list.
     */
    private static List<ScheduleEntry> notArchived() {
        ScheduleEntry entry = new ScheduleEntry(6);
        entry.setActive(false);
        return Collections.singletonList(entry);
    }

    @Test
    public void createdOrderIsListedAndMarkedDelivered() {
        assertTrue(BackOfficeSession.run(new CreateOrderTask(context, order("o-1"))));

        List<Order> orders = BackOfficeSession.run(new OrderLinesLoadTask(1, notArchived(), false));
        assertEquals(1, orders.size());
        // The total equals the single item's quantity of 2 set in order.
        assertEquals(2, orders.get(0).getTotalQuantity());

        Order stored = BackOfficeSession.run(new LoadOrderByNumberTask("o-1"));
        // CheckItemsTask on the stored order moves it to FULLY_DELIVERED, which reloading through
        // OrderController confirms.
        assertTrue(BackOfficeSession.run(new CheckItemsTask(Collections.singletonList(stored))));
        Order delivered = ServiceLocator.get(OrderController.class).loadOrder("o-1");
        assertEquals(Order.DeliveryStatus.FULLY_DELIVERED, delivered.getDeliveryStatus());
    }

    @Test
    public void cardPaymentOfAPushedOrderIsDeclinedUnlessBillingApproves() {
        BackOfficeSession.run(new CreateOrderTask(context, order("o-1")));
        // item prices go out encrypted with the consultant's keys
        assertTrue(BackOfficeSession.run(new RetryingSyncTask(context)).getResult());
        AuthResult<SearchErrorInfo> pushed = BackOfficeSession.run(new InventoryDeliveryTask());
        assertTrue(pushed.getResult().isSuccessful());
        JsonObject remote = OrderDesk.get().order(consultant, "o-1");
        // The pushed order's first item keeps the part number set in order.
        assertEquals("10001", remote.getAsJsonArray("Items").get(0).getAsJsonObject().get("PartNumber").getAsString());

        OrderPayment payment = new OrderPayment();
        payment.setOrderGuid("o-1");
        payment.setPaymentGuid("pay-1");
        payment.setAmount(24.5);
        // The payment record is sent with POST, and first of the returned pair reports success.
        assertTrue(BackOfficeSession.run(new SessionRefreshTask(context, payment, HttpMethod.POST)).getResult().first);

        AuthResult<ProductSelection> declined = BackOfficeSession.run(new ItemFetchTask(context, "o-1", "pay-1"));
        assertEquals(AuthStatus.AUTH_OK, declined.getStatus());
        // The fetch itself is AUTH_OK; the DECLINED state belongs to the payment, since billing
        // has not approved it yet.
        assertEquals(OrderPayment.PaymentState.DECLINED, declined.getResult().getSelectedProduct().getState());

        // With approval switched on, fetching the same payment again gives APPROVED.
        OrderDesk.get().setPaymentsApproved(true);
        AuthResult<ProductSelection> approved = BackOfficeSession.run(new ItemFetchTask(context, "o-1", "pay-1"));
        assertEquals(OrderPayment.PaymentState.APPROVED, approved.getResult().getSelectedProduct().getState());
    }

    @Test
    public void promotionsOfTheBackOfficeAreStoredAndTheActiveOnesListed() {
        long now = System.currentTimeMillis();
        // With 86400000 ms in a day, pr-1 runs from a day ago to a day ahead, and pr-2 ended a day
        // ago.
        OrderDesk.get().addPromotion(promotion("pr-1", now - 86400000L, now + 86400000L));
        OrderDesk.get().addPromotion(promotion("pr-2", now - 2 * 86400000L, now - 86400000L));

        assertTrue(BackOfficeSession.run(new ListSyncTask(context)).getResult());

        List<Promotion> active = BackOfficeSession.run(new ListLoadTask());
        // Only pr-1 is listed, because pr-2's end date has passed.
        assertEquals(1, active.size());
        assertEquals("pr-1", active.get(0).getPromotionId());
        assertNotNull(active.get(0).getProductAwarded());
    }

    /**
     * Builds one promotion's JSON as the back office holds it, with start and end in epoch
     * milliseconds.
     */
    private static JsonObject promotion(String id, long start, long end) {
        JsonObject json = new JsonObject();
        json.addProperty("PromotionId", id);
        json.addProperty("Name", "Gift with purchase");
        json.addProperty("Type", "Gift");
        json.addProperty("RetailAmountThreshold", 50.0);
        json.addProperty("ProductAwarded", "p-9");
        json.addProperty("ProductAwardedPartNum", "10009");
        json.addProperty("StartDate", start);
        json.addProperty("EndDate", end);
        return json;
    }
}
