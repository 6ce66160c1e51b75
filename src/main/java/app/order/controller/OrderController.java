/*
 * Keeps orders in the local content provider and exchanges them with the back office. queryOrders
 * reads order rows and fills each with its items, payments, tags and customer through loadDetails;
 * saveOrders writes orders back by deleting and reinserting their child rows in one batch, and the
 * push status it sets decides whether postOrder later creates, updates or deletes the order on the
 * server. Every network call goes through send, which turns the response into a Reply, throws
 * AuthException on 401 and gives null on no answer; okJson and the mappers read the body. The
 * checkout methods pass along cookies set by earlier answers.
 */
package app.order.controller;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;

import com.google.gson.stream.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.auth.model.AuthException;
import app.base.ContentResolverBase;
import app.base.ServiceLocator;
import app.catalog.route.ProductCatalogController;
import app.customer.controller.CustomerController;
import app.checkout.api.AttachedCardResponseRequest;
import app.checkout.api.BonusRequest;
import app.checkout.api.CheckoutFinishRequest;
import app.checkout.api.CheckoutStartRequest;
import app.checkout.api.ConsultantKeysRequest;
import app.checkout.api.CreditCardAmountRequest;
import app.checkout.api.CreditCardCipherRequest;
import app.checkout.api.CreditCardPaymentDeleteRequest;
import app.checkout.api.CreditCardPaymentProcessRequest;
import app.checkout.api.CreditCardPaymentRequest;
import app.checkout.api.DeliveryAddressRequest;
import app.checkout.api.MobileLoginRequest;
import app.checkout.api.OrderCreateRequest;
import app.checkout.api.OrderDeleteRequest;
import app.checkout.api.OrderGetRequest;
import app.checkout.api.OrderUpdateRequest;
import app.checkout.api.PromotionsRequest;
import app.checkout.api.PropayBalanceResponseRequest;
import app.checkout.api.ProtectPaySettingsRequest;
import app.checkout.api.ReviewOrderRequest;
import app.checkout.api.ShippingCostsRequest;
import app.checkout.api.ShippingMethodRequest;
import app.checkout.api.ShoppingCartUpdateRequest;
import app.checkout.api.SprPaymentRequest;
import app.checkout.api.SwipeResponseRequest;
import app.checkout.api.TotalsPaymentsRequest;
import app.data.json.payment.AccountSummaryMapper;
import app.data.json.payment.AddressValidationMapper;
import app.data.json.payment.CardTransactionMapper;
import app.data.json.payment.ConfigResponseMapper;
import app.data.json.payment.KeyRingMapper;
import app.data.json.payment.OrderItemParser;
import app.data.json.payment.OrderSyncMapper;
import app.data.json.payment.PaymentResponseMapper;
import app.data.json.payment.StatusMapper;
import app.db.order.OrderItemTable;
import app.db.order.OrderPaymentCreditCardTable;
import app.db.order.OrderPaymentTable;
import app.db.order.OrdersPaymentView;
import app.db.order.OrderTagCustomerView;
import app.db.order.OrdersTable;
import app.db.order.PromotionsTable;
import app.db.tag.models.Tag;
import app.db.tag.tables.TagToOrderTable;
import app.net.request.ConfigurationSource;
import app.net.request.HttpMethod;
import app.prefs.AppPreferences;
import app.report.model.ReportFilter;
import app.report.model.ReportMetric;
import app.report.model.ReportRequest;
import app.report.model.ReportResult;
import app.order.model.AccountSummary;
import app.order.model.AddressValidationResult;
import app.order.model.CardDetails;
import app.order.model.CheckPayment;
import app.order.model.ConfigResponse;
import app.order.model.CustomOrderKeys;
import app.order.model.Order;
import app.order.model.OrderDiscount;
import app.order.model.OrderItem;
import app.order.model.OrderPayment;
import app.order.model.Payment;
import app.order.model.PaymentResponse;
import app.order.model.ProductSearchResult;
import app.order.model.ProductSelection;
import app.order.model.PaymentResult;
import app.order.model.Promotion;
import app.order.model.ScheduleEntry;
import app.search.db.RecentSearchTable;
import app.search.model.RecentSearch;
import app.search.model.SearchErrorInfo;
import app.search.model.SearchResultItem;
import app.search.model.ValueHolder;
import app.sync.model.TimedValue;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import okhttp3.Response;

/**
 * Reads and writes orders, their items, payments, tags and promotions through the content
 * resolver, and sends orders and card payments to the back office with the request classes of
 * app.checkout.api.
 */
public class OrderController extends ContentResolverBase {

    private static final String TAG = OrderController.class.getSimpleName();

    /** One answer of the back office: the status code, the body text and the cookies it set. */
    private static class Reply {
        /**
         * The HTTP status code, kept even when the call failed so callers such as fetchOrder and
         * errorInfo can report it.
         */
        int code;
        /**
         * True for codes 200 to 299, as OkHttp's isSuccessful decides; okJson and most callers
         * read the body only when this holds.
         */
        boolean ok;
        String body;
        /**
         * Starts empty and is only added to, so callers read it without a null check; an answer
         * with no Set-Cookie header leaves it empty.
         */
        List<HttpCookie> cookies = new ArrayList<>();
    }

    public OrderController(Context context) {
        super(context);
    }

    /** Sends the request; null when there is no token (the request builds nothing) or no answer. */
    private Reply send(ConfigurationSource request) throws AuthException {
        // Held outside the try so the finally block can close whatever response was obtained,
        // including on the 401 path.
        Response response = null;
        try {
            response = request.getBody();
            if (response == null) {
                return null;
            }
            // A 401 is raised before the body is read; the finally block still closes the
            // response, and the callers that catch AuthException turn it into status 401.
            if (response.code() == 401) {
                throw new AuthException();
            }
            Reply reply = new Reply();
            reply.code = response.code();
            reply.ok = response.isSuccessful();
            // The body is read in full here, before the finally block closes the response, because
            // an OkHttp body can't be read once the response is closed.
            reply.body = response.body() != null ? response.body().string() : null;
            // A single Set-Cookie header can carry more than one cookie, so each header is parsed
            // and all its cookies are appended in header order.
            for (String header : response.headers("Set-Cookie")) {
                reply.cookies.addAll(HttpCookie.parse(header));
            }
            return reply;
        } catch (IOException e) {
            Log.e(TAG, "request failed", e);
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private JSONObject okJson(Reply reply) {
        // Null for no answer, a non-2xx code, a missing body or text that isn't a JSON object; a
        // parse error is only logged.
        if (reply == null || !reply.ok || reply.body == null) {
            return null;
        }
        try {
            return new JSONObject(reply.body);
        } catch (JSONException e) {
            Log.e(TAG, "bad JSON", e);
            return null;
        }
    }

    // ---- local orders ----

    private List<Order> queryOrders(String selection, String[] args) {
        List<Order> orders = new ArrayList<>();
        // Newest orders first; loadOrder relies on this order when it takes the first match.
        Cursor cursor = queryOrNull(OrdersTable.contentUri, null, selection, args, "orderDate DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                orders.add(Order.fromCursor(cursor));
            }
            cursor.close();
        }
        // Details are loaded only after the order cursor is closed, and each order then costs
        // further queries for its items, payments, tags and, when it has one, its customer.
        for (Order order : orders) {
            loadDetails(order);
        }
        return orders;
    }

    private void loadDetails(Order order) {
        // The same one-element argument array serves the item, payment and tag queries.
        String[] args = {order.getOrderGuid()};
        List<OrderItem> items = new ArrayList<>();
        Cursor cursor = queryOrNull(OrderItemTable.contentUri, null, "orderGuid = ?", args, null);
        if (cursor != null) {
            // The catalog controller is fetched once per order, and only when the item query
            // returned a cursor.
            ProductCatalogController catalog = ServiceLocator.get(ProductCatalogController.class);
            while (cursor.moveToNext()) {
                OrderItem item = OrderItem.fromCursor(cursor);
                // Each item gets its catalog product by both product id and part number; what an
                // item with no catalog match receives depends on the catalog controller.
                item.setProduct(catalog.getProductByIdAndPart(item.getProductId(), item.getPartNumber()));
                items.add(item);
            }
            cursor.close();
        }
        order.setItems(items);
        List<OrderPayment> payments = new ArrayList<>();
        List<CheckPayment> fees = new ArrayList<>();
        List<OrderDiscount> discounts = new ArrayList<>();
        // order_payment's columns come last, so its paymentGuid and creditCardGuid are the ones read
        // (the card table's are null for cash and check payments)
        cursor = queryOrNull(OrdersPaymentView.contentUri, new String[]{"order_payment_credit_card.*", "order_payment.*"},
                "order_payment.orderGuid = ?", args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 1: card, 2: check, 3: discount, as PaymentDetailsFragment reads them.
                int type = cursor.getInt(cursor.getColumnIndexOrThrow("paymentType"));
                if (type == 2) {
                    CheckPayment check = (CheckPayment) Payment.fromCursor(new CheckPayment(), cursor);
                    check.setCheckNumber(cursor.getString(cursor.getColumnIndexOrThrow("checkNumber")));
                    fees.add(check);
                } else if (type == 3) {
                    discounts.add((OrderDiscount) Payment.fromCursor(new OrderDiscount(), cursor));
                } else {
                    payments.add(OrderPayment.fromCursor(cursor));
                }
            }
            cursor.close();
        }
        order.setPayments(payments);
        order.setFees(fees);
        order.setDiscounts(discounts);
        List<Tag> tags = new ArrayList<>();
        // Only the label is read; each tag is rebuilt from it with no other fields set.
        cursor = queryOrNull(TagToOrderTable.CONTENT_URI, new String[]{"tagLabel"}, "orderGuid = ?", args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Tag tag = new Tag();
                tag.setLabel(cursor.getString(0));
                tags.add(tag);
            }
            cursor.close();
        }
        order.setTags(tags);
        // Guest orders have no customer guid and keep a null customer; otherwise the customer is
        // read through a new CustomerController.
        if (order.getCustomerGuid() != null) {
            order.setCustomer(new CustomerController(getContext()).getCustomer(order.getCustomerGuid()));
        }
    }

    public Order loadOrder(String orderGuid) {
        // Takes the first match; should several rows share the guid, the one with the latest
        // orderDate wins because queryOrders sorts newest first.
        List<Order> orders = queryOrders("orderGuid = ?", new String[]{orderGuid});
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** Writes each order with its items, payments and tag links in one batch. */
    public boolean saveOrders(List<Order> orders, boolean markPending) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (Order order : orders) {
            // Only status 0 becomes 2, so an order already waiting as 1 (a POST in postOrder) or 3
            // (a DELETE) keeps that verb instead of turning into a PUT.
            if (markPending && order.getPushStatus() == 0) {
                order.setPushStatus(2);
            }
            String[] args = {order.getOrderGuid()};
            // The child rows are deleted before anything is inserted, so saving an order twice
            // replaces its items, payments and tag links rather than adding them a second time.
            addDeleteOperation(OrderItemTable.contentUri, "orderGuid = ?", args, ops);
            addDeleteOperation(OrderPaymentTable.contentUri, "orderGuid = ?", args, ops);
            addDeleteOperation(TagToOrderTable.CONTENT_URI, "orderGuid = ?", args, ops);
            // getValues is read after the status change above, so the stored row carries the new
            // push status.
            ops.add(ContentProviderOperation.newInsert(OrdersTable.contentUri).withValues(order.getValues()).build());
            for (OrderItem item : order.getItems()) {
                // Items are stamped with the order guid here, so items created without one are
                // still linked to the order.
                item.setOrderGuid(order.getOrderGuid());
            }
            addInsertOperations(OrderItemTable.contentUri, order.getItems(), ops);
            // Card payments, checks and discounts share the payment table; loadDetails splits them
            // again by their paymentType.
            List<Payment> payments = new ArrayList<>();
            payments.addAll(order.getPayments());
            payments.addAll(order.getFees());
            payments.addAll(order.getDiscounts());
            for (Payment payment : payments) {
                payment.setOrderGuid(order.getOrderGuid());
            }
            addInsertOperations(OrderPaymentTable.contentUri, payments, ops);
            for (OrderPayment payment : order.getPayments()) {
                // The card row gets its payment's guid before insertion so the payment view can
                // join it to its payment; payments without card details get no card row.
                if (payment.getCardDetails() != null) {
                    payment.getCardDetails().setPaymentGuid(payment.getPaymentGuid());
                    ops.add(ContentProviderOperation.newInsert(OrderPaymentCreditCardTable.contentUri)
                            .withValues(payment.getCardDetails().getValues()).build());
                }
            }
            for (Tag tag : order.getTags()) {
                ContentValues values = new ContentValues();
                values.put("tagLabel", tag.getLabel());
                values.put("orderGuid", order.getOrderGuid());
                ops.add(ContentProviderOperation.newInsert(TagToOrderTable.CONTENT_URI).withValues(values).build());
            }
        }
        try {
            // All operations of all orders go into one applyBatch call under the orders table's
            // authority. Any exception is logged and reported as false, but the order objects keep
            // the push status and guids set above.
            applyBatch(OrdersTable.contentUri.getAuthority(), ops);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saving orders failed", e);
            return false;
        }
    }

    public boolean createOrders(List<Order> orders, boolean markPending) {
        // Same as saveOrders; creating and updating both go through the delete-and-insert path.
        return saveOrders(orders, markPending);
    }

    /** Saves one order; with checkAll it is marked for push when it was in sync. */
    public boolean saveOrder(Order order, boolean checkAll) {
        List<Order> list = new ArrayList<>();
        list.add(order);
        return saveOrders(list, checkAll);
    }

    /** Gives a stored order the push status (3: deleted by the next order push); false when none is stored. */
    public boolean validateOrder(String orderGuid, int pushStatus) {
        // Existence is checked by loading the whole order with its details, not just its row.
        if (loadOrder(orderGuid) == null) {
            return false;
        }
        updatePushStatus(orderGuid, pushStatus);
        return true;
    }

    public void updatePushStatus(String orderGuid, int pushStatus) {
        ContentValues values = new ContentValues();
        values.put("pushStatus", pushStatus);
        // Changes only the status column; zero matching rows is not reported.
        updateRows(OrdersTable.contentUri, values, "orderGuid = ?", new String[]{orderGuid});
    }

    public void deleteOrdersByGuid(List<String> orderGuids) {
        for (String guid : orderGuids) {
            // One delete call per guid, not one batch, so a failure partway leaves the earlier
            // deletes done.
            deleteRows(OrdersTable.contentUri, "orderGuid = ?", new String[]{guid});
        }
    }

    /** Deletes the order locally. */
    public void deleteOrder(Order order) {
        // The row is removed outright, so unlike push status 3 it leaves nothing for
        // getOrdersPendingPush to send to the back office.
        deleteRows(OrdersTable.contentUri, "orderGuid = ?", new String[]{order.getOrderGuid()});
    }

    public List<Order> getOrdersPendingPush() {
        // Statuses 1, 2 and 3 are the ones postOrder turns into a POST, a PUT and a DELETE; status
        // 0 orders are left out.
        return queryOrders("pushStatus IN (1, 2, 3)", null);
    }

    public boolean hasPendingPushOrders() {
        // Only the guid column is read and no details are loaded, since the answer needs just the
        // row count.
        Cursor cursor = queryOrNull(OrdersTable.contentUri, new String[]{"orderGuid"}, "pushStatus IN (1, 2, 3)", null, null);
        boolean pending = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return pending;
    }

    /**
     * Marks an order from another device as already counted against inventory: its delivered items
     * were adjusted there, and the counts arrive with the inventory sync.
     */
    public void applyInventoryAdjustments(Order order) {
        for (OrderItem item : order.getItems()) {
            // Example: a delivered item of quantity 3 with an adjusted count of 1 is set to 3;
            // undelivered items are left alone. The change stays in memory until the order is
            // saved.
            if (item.isHasBeenDelivered() && item.getInventoryAdjustedCount() != item.getQuantity()) {
                item.setInventoryAdjustedCount(item.getQuantity());
            }
        }
    }

    /**
     * The booleans only ever set flags, never clear them; a null archived leaves each order's
     * archived flag as it is.
     */
    private boolean updateAll(List<Order> orders, boolean delivered, boolean completed, Boolean archived) {
        for (Order order : orders) {
            if (delivered) {
                order.setAllItemsDelivered(true);
                order.setDeliveryStatus(Order.DeliveryStatus.FULLY_DELIVERED);
            }
            if (completed) {
                order.setPaymentStatus(Order.PaymentStatus.COMPLETED);
                order.setOrderStatus(Order.OrderStatus.COMPLETED);
            }
            if (archived != null) {
                order.setArchived(archived);
            }
        }
        // Saved with markPending true, so orders that were in sync (status 0) are queued for a
        // PUT.
        return saveOrders(orders, true);
    }

    public boolean markOrdersDelivered(List<Order> orders) {
        return updateAll(orders, true, false, null);
    }

    public boolean markOrdersCompleted(List<Order> orders) {
        return updateAll(orders, false, true, null);
    }

    /** Archives (true) or unarchives (false) the orders. */
    public boolean setOrdersFlag(List<Order> orders, boolean archived) {
        return updateAll(orders, false, false, archived);
    }

    /** Marks every order placed before the time delivered and completed. */
    public boolean markDeliveredAndCompleted(long olderThanMillis) {
        // Orders dated exactly at the given time are not included, since the comparison is strict.
        return updateAll(queryOrders("orderDate < ?", new String[]{String.valueOf(olderThanMillis)}), true, true, null);
    }

    /** A new pending order for the same customer with the same items, none delivered. */
    public Order copyOrderForReorder(Order order) {
        // The copy gets a fresh random guid, the repository's author guid and the original's
        // custom tax rate.
        Order copy = Order.createPendingOrder(getRepository().getAuthorGuid(), UUID.randomUUID().toString(), order.getCustomTaxRate());
        copy.setCustomerGuid(order.getCustomerGuid());
        copy.setCustomer(order.getCustomer());
        copy.setOrderType(order.getOrderType());
        copy.setOrderFirstName(order.getOrderFirstName());
        copy.setOrderLastName(order.getOrderLastName());
        copy.setAddress(order.getAddress());
        // Only product id, part number, quantity and product are carried over, so delivery and
        // inventory fields of the new items start from a new OrderItem's values.
        for (OrderItem item : order.getItems()) {
            OrderItem newItem = new OrderItem();
            newItem.setProductId(item.getProductId());
            newItem.setPartNumber(item.getPartNumber());
            newItem.setQuantity(item.getQuantity());
            newItem.setProduct(item.getProduct());
            copy.addItem(newItem);
        }
        return copy;
    }

    /** Items of orders placed in [from, to]. */
    public List<OrderItem> getProductSalesBetween(long from, long to) {
        List<OrderItem> items = new ArrayList<>();
        // Both ends are inclusive: from 1000 and to 2000 take orders dated 1000 and 2000. Whole
        // orders with their details are loaded just to collect their items.
        for (Order order : queryOrders("orderDate >= ? AND orderDate <= ?", new String[]{String.valueOf(from), String.valueOf(to)})) {
            items.addAll(order.getItems());
        }
        return items;
    }

    /** Quantities per product id of undelivered items in pending inventory orders (all products). */
    public Map<String, Integer> getProductQuantities(List<?> products) {
        Map<String, Integer> counts = new HashMap<>();
        // The map is keyed by the first column; should two rows share a product id, the later one
        // replaces the earlier count.
        Cursor cursor = queryOrNull(app.db.order.InventoryPendingOrderItemView.contentUri,
                new String[]{"order_item.productId", "SUM(order_item.quantity)"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                counts.put(cursor.getString(0), cursor.getInt(1));
            }
            cursor.close();
        }
        return counts;
    }

    /** The stored payment of the order with the guid. */
    public Payment getPayment(String orderGuid, String paymentGuid) {
        Order order = loadOrder(orderGuid);
        // Null when the order isn't stored; otherwise whatever findAdjustment returns for the
        // guid, cast to Payment.
        return order == null ? null : (Payment) order.findAdjustment(paymentGuid);
    }

    /** The e-mail receipt of the order, filled into the template the home screen downloaded. */
    public String getOrderReceipt(Order order) {
        String template = AppPreferences.getOrderReceiptTemplate(getContext());
        // No receipt can be built before a template has been saved in the preferences.
        if (template == null) {
            return null;
        }
        return new OrderReceiptBuilder().buildReceiptHtml(getContext(), order, getRepository().getConsultant(), template);
    }

    /** Orders for the list screen, filtered by the list's filter entries and sorted by its sort code. */
    public List<Order> getOrders(int sortOrder, List<ScheduleEntry> filters) {
        StringBuilder selection = new StringBuilder("orders.pushStatus != 3"); // filter the deleted orders
        // Arguments are collected in the same order as their placeholders are appended to the
        // selection.
        List<String> args = new ArrayList<>();
        for (ScheduleEntry filter : filters) {
            switch (filter.getPriority()) {
                case 1: // order date range
                    // Both dates are compared in milliseconds, and BETWEEN includes both ends.
                    selection.append(" AND orders.orderDate BETWEEN ? AND ?");
                    args.add(String.valueOf(filter.getStartDate().getTime()));
                    args.add(String.valueOf(filter.getEndDate().getTime()));
                    break;
                case 2:
                    selection.append(" AND orders.paymentStatus = ?");
                    args.add(filter.getTitle());
                    break;
                case 3:
                    selection.append(" AND orders.deliveryStatus = ?");
                    args.add(filter.getTitle());
                    break;
                case 4:
                    selection.append(" AND orders.orderType = ?");
                    args.add(filter.getTitle());
                    break;
                case 5: // any of the tags
                    // Example: tags a and b add IN (?, ?) with the arguments a and b; an empty tag
                    // list yields IN (), which SQLite accepts and which matches no order.
                    selection.append(" AND orders.orderGuid IN (SELECT orderGuid FROM tag_to_order WHERE tagLabel IN (");
                    for (int i = 0; i < filter.getTags().size(); i++) {
                        selection.append(i == 0 ? "?" : ", ?");
                        args.add(filter.getTags().get(i));
                    }
                    selection.append("))");
                    break;
                case 6: // archived orders when active, the others otherwise
                    selection.append(" AND orders.isArchived = ?");
                    args.add(filter.isActive() ? "1" : "0");
                    break;
                case 7:
                    selection.append(" AND orders.customerGuid = ?");
                    args.add(filter.getTitle());
                    break;
                case 8: // orders holding the product
                    selection.append(" AND orders.orderGuid IN (SELECT orderGuid FROM order_item WHERE productId = ?)");
                    args.add(filter.getTitle());
                    break;
                case 12:
                    selection.append(" AND orders.confirmationNumber = ?");
                    args.add(filter.getTitle());
                    break;
                // Filter priorities not listed here add nothing to the selection.
                default:
                    break;
            }
        }
        String sort;
        // Codes 1 and 5 sort by date, 2 and 3 by name ignoring case, and every other code, 4
        // included, by total quantity.
        switch (sortOrder) {
            case 1:
                sort = "orders.orderDate DESC";
                break;
            case 2:
                sort = "orders.orderFirstName COLLATE NOCASE, orders.orderLastName COLLATE NOCASE";
                break;
            case 3:
                sort = "orders.orderLastName COLLATE NOCASE, orders.orderFirstName COLLATE NOCASE";
                break;
            case 5:
                sort = "orders.orderDate ASC";
                break;
            default:
                sort = "totalQuantity DESC";
                break;
        }
        // The order's own customer guid is also selected under the alias orderCustomerGuid, since
        // the customer table's customerGuid column is selected as well; group_concat gives the
        // order's tag labels as one comma-separated string.
        String[] projection = {"orders.*", "orders.customerGuid AS orderCustomerGuid", "totalQuantity", "orderSubTotal",
                "group_concat(DISTINCT tagLabel)", "customer.customerGuid", "firstName", "lastName", "photoUrl", "photoByteArray"};
        List<Order> orders = new ArrayList<>();
        Cursor cursor = queryOrNull(OrderTagCustomerView.contentUri, projection, selection.toString(),
                args.toArray(new String[0]), sort);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                orders.add(Order.fromJoinedCursor(cursor));
            }
            cursor.close();
        }
        return orders;
    }

    private void addMatches(List<SearchResultItem> results, SearchResultItem.SearchItemType type, String sql, String[] args) {
        // The SQL text goes in as the selection of the raw-query URI; column 0 becomes the item's
        // label and column 1 its id.
        Cursor cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, sql, args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                results.add(new SearchResultItem(type, cursor.getString(0), cursor.getString(1), null, false, 0));
            }
            cursor.close();
        }
    }

    /** Customers, order numbers, tags and products of the (archived or other) orders matching the text. */
    public List<SearchResultItem> searchOrders(String text, Boolean archived) {
        List<SearchResultItem> results = new ArrayList<>();
        // The text is not escaped, so a % or _ typed by the user acts as a LIKE wildcard; SQLite's
        // LIKE ignores case for ASCII letters.
        String like = "%" + text + "%";
        // A null archived searches the non-archived orders, the same as false.
        String flag = Boolean.TRUE.equals(archived) ? "1" : "0";
        // Results come in four blocks in this order: customers, order numbers, tags, products.
        // Customer matches are grouped by customerGuid, so guest orders, whose guid is null,
        // collapse into one row in SQLite.
        addMatches(results, SearchResultItem.SearchItemType.CUSTOMER,
                "SELECT orderFirstName || ' ' || orderLastName, customerGuid FROM orders WHERE isArchived = ?"
                        + " AND orderFirstName || ' ' || orderLastName LIKE ? GROUP BY customerGuid", new String[]{flag, like});
        addMatches(results, SearchResultItem.SearchItemType.ORDER_NUMBER,
                "SELECT confirmationNumber, confirmationNumber FROM orders WHERE isArchived = ? AND confirmationNumber LIKE ?",
                new String[]{flag, like});
        addMatches(results, SearchResultItem.SearchItemType.TAG,
                "SELECT DISTINCT tagLabel, tagLabel FROM tag_to_order t JOIN orders o ON o.orderGuid = t.orderGuid"
                        + " WHERE o.isArchived = ? AND tagLabel LIKE ?", new String[]{flag, like});
        // Products match on the catalog display name and are grouped by product id, so each
        // product appears once.
        addMatches(results, SearchResultItem.SearchItemType.PRODUCT,
                "SELECT cp.DisplayName, oi.productId FROM order_item oi JOIN orders o ON o.orderGuid = oi.orderGuid"
                        + " JOIN catalog_product cp ON cp.ProductId = oi.productId WHERE o.isArchived = ?"
                        + " AND cp.DisplayName LIKE ? GROUP BY oi.productId", new String[]{flag, like});
        return results;
    }

    /** Recent order searches (type 3), newest first. */
    public List<RecentSearch> getRecentSearches() {
        List<RecentSearch> searches = new ArrayList<>();
        Cursor cursor = queryOrNull(RecentSearchTable.CONTENT_URI, null, "type = ?", new String[]{"3"}, "lastSearchTime DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                searches.add(RecentSearch.fromCursor(cursor));
            }
            cursor.close();
        }
        return searches;
    }

    /** One row per item sold in the request's dates to its customers: date, customer, part number, product, quantity, total. */
    public ReportResult buildCustomerSalesDetailReport(ReportRequest request) {
        // An empty groupBy makes buildSalesReport use the detail layout: one row per item, its
        // first column formatted as a date, and only quantity summed in the totals line.
        return buildSalesReport(request, "SELECT o.orderDate, o.orderFirstName || ' ' || o.orderLastName, oi.partNumber,"
                + " cp.DisplayName, oi.quantity, oi.total", "", "o.orderDate", R.array.reports_customer_sales_detail_column_titles);
    }

    /** One row per customer of the request: customer, orders, units, total. */
    public ReportResult buildCustomerSalesSummaryReport(ReportRequest request) {
        // ORDER BY 1 sorts by the first selected column, the customer name; COUNT(DISTINCT) counts
        // each order once although it joins one row per item.
        return buildSalesReport(request, "SELECT o.orderFirstName || ' ' || o.orderLastName, COUNT(DISTINCT o.orderGuid),"
                + " SUM(oi.quantity), SUM(oi.total)", " GROUP BY o.customerGuid", "1", R.array.reports_customer_sales_summary_column_titles);
    }

    private ReportResult buildSalesReport(ReportRequest request, String select, String groupBy, String sort, int titlesId) {
        // The catalog is joined through a subquery grouped by ProductId, so an item meets at most
        // one catalog row even when a product has several; the LEFT JOIN keeps items with no
        // catalog entry, their name left null.
        StringBuilder sql = new StringBuilder(select).append(" FROM order_item oi JOIN orders o ON o.orderGuid = oi.orderGuid"
                + " LEFT JOIN (SELECT ProductId, DisplayName FROM catalog_product GROUP BY ProductId) cp ON cp.ProductId = oi.productId"
                + " WHERE o.orderDate BETWEEN ? AND ? AND (");
        List<String> args = new ArrayList<>();
        // A missing start becomes 0 and a missing end Long.MAX_VALUE, so an open range takes every
        // order on that side.
        args.add(String.valueOf(request.getStartDate() == null ? 0 : request.getStartDate().getTime()));
        args.add(String.valueOf(request.getEndDate() == null ? Long.MAX_VALUE : request.getEndDate().getTime()));
        if (request.isIncludeAllCustomers()) {
            // All customers means every order with a customer; guest orders still need the flag
            // below.
            sql.append("o.customerGuid IS NOT NULL");
        } else {
            sql.append("o.customerGuid IN (");
            List<String> guids = request.getCustomerGuids() == null ? new ArrayList<String>() : request.getCustomerGuids();
            // An empty or missing guid list gives IN (), which matches no customer order.
            for (int i = 0; i < guids.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
                args.add(guids.get(i));
            }
            sql.append(")");
        }
        // The parenthesis opened after AND is closed here, so the guest OR stays inside the
        // customer condition and the date range applies to both.
        sql.append(request.isIncludeGuestOrders() ? " OR o.customerGuid IS NULL)" : ")").append(groupBy).append(" ORDER BY ").append(sort);
        List<ReportFilter> rows = new ArrayList<>();
        Cursor cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, sql.toString(), args.toArray(new String[0]), null);
        // Without a cursor the report carries only a no-data message and no rows.
        if (cursor == null) {
            return new ReportResult(request.getReportType(), "no data");
        }
        java.text.NumberFormat currency = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US);
        java.text.DateFormat date = new java.text.SimpleDateFormat("M/d/yy", java.util.Locale.US);
        // The last column is always the money total; it is formatted as US currency and summed
        // apart from the counts.
        int last = cursor.getColumnCount() - 1;
        // the columns summed in the totals line: the detail's quantity, the summary's orders and units
        int firstCount = groupBy.isEmpty() ? last - 1 : 1;
        // One slot per non-total column; the slots below firstCount stay 0.
        long[] counts = new long[last];
        double total = 0;
        while (cursor.moveToNext()) {
            ReportFilter row = new ReportFilter();
            for (int i = 0; i < last; i++) {
                // The detail's first column holds the order time in milliseconds and is shown as
                // M/d/yy; all other cells are read as strings.
                row.addItem(i == 0 && groupBy.isEmpty() ? date.format(new java.util.Date(cursor.getLong(0))) : cursor.getString(i));
                counts[i] += i >= firstCount ? cursor.getLong(i) : 0;
            }
            total += cursor.getDouble(last);
            row.addItem(currency.format(cursor.getDouble(last)));
            rows.add(row);
        }
        cursor.close();
        // The closing totals line, which the exporters expect after the rows.
        ReportFilter totals = new ReportFilter();
        for (int i = 0; i < last; i++) {
            // Example: summary rows (customer A, 2, 5, $40.00) and (customer B, 1, 1, $10.00) give
            // a totals line of the label, 3, 6 and $50.00.
            totals.addItem(i == 0 ? getContext().getString(R.string.reports_totals_label) : i >= firstCount ? String.valueOf(counts[i]) : "");
        }
        totals.addItem(currency.format(total));
        rows.add(totals);
        String[] titles = getContext().getResources().getStringArray(titlesId);
        List<ReportMetric> metrics = new ArrayList<>();
        for (String title : titles) {
            // Each column title gets an equal share of the width, 1/n of it; four titles get 0.25
            // each.
            metrics.add(new ReportMetric(title, 1f / titles.length));
        }
        ReportResult result = new ReportResult(request.getReportType(), metrics, rows);
        // The range is put on the result only when both ends were given.
        if (request.getStartDate() != null && request.getEndDate() != null) {
            result.setStartDate(request.getStartDate());
            result.setEndDate(request.getEndDate());
        }
        return result;
    }

    // ---- promotions ----

    public List<Promotion> getActivePromotions() {
        List<Promotion> promotions = new ArrayList<>();
        // Now in milliseconds, compared inclusively against both stored dates.
        String now = String.valueOf(System.currentTimeMillis());
        Cursor cursor = queryOrNull(PromotionsTable.contentUri, null, "startDate <= ? AND endDate >= ?", new String[]{now, now}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                promotions.add(Promotion.fromCursor(cursor));
            }
            cursor.close();
        }
        return promotions;
    }

    public void saveActivePromotions(List<Promotion> promotions) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null selection deletes every stored promotion before the new list is inserted, so a
        // successful batch leaves only the new list; a failure is only logged.
        addDeleteOperation(PromotionsTable.contentUri, null, null, ops);
        addInsertOperations(PromotionsTable.contentUri, promotions, ops);
        try {
            applyBatch(PromotionsTable.contentUri.getAuthority(), ops);
        } catch (Exception e) {
            Log.e(TAG, "saving promotions failed", e);
        }
    }

    /** GET promotions: [{PromotionId, Name, Type, RetailAmountThreshold, ProductAwarded, ProductAwardedPartNum, StartDate, EndDate}]. */
    public List<Promotion> fetchPromotions() throws AuthException {
        Reply reply = send(new PromotionsRequest(getRepository()));
        // No answer or a non-2xx code gives null, as does a body that isn't a JSON array.
        if (reply == null || !reply.ok) {
            return null;
        }
        List<Promotion> promotions = new ArrayList<>();
        try {
            org.json.JSONArray array = new org.json.JSONArray(reply.body);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Promotion promotion = new Promotion();
                // Missing string fields become empty strings under org.json's optString.
                promotion.setPromotionId(json.optString("PromotionId"));
                promotion.setName(json.optString("Name"));
                promotion.setType(json.optString("Type"));
                promotion.setRetailAmountThreshold(json.optDouble("RetailAmountThreshold", 0));
                promotion.setProductAwarded(new Pair<>(json.optString("ProductAwarded"), json.optString("ProductAwardedPartNum")));
                // Missing dates become 0.
                promotion.setStartDate(json.optLong("StartDate"));
                promotion.setEndDate(json.optLong("EndDate"));
                promotions.add(promotion);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad promotions", e);
            return null;
        }
        return promotions;
    }

    // ---- order sync with the back office ----

    /** Orders changed on the back office since the time, with the deleted guids and the server time. */
    public TimedValue<ProductSearchResult> loadProductSearchResult(long sinceMillis) throws AuthException {
        Reply reply = send(new OrderGetRequest(getRepository(), sinceMillis, getRepository().getAuthorGuid(), null));
        ProductSearchResult result = null;
        if (reply != null && reply.ok) {
            // A stream error is logged and leaves the result null.
            try (JsonReader reader = new JsonReader(new StringReader(reply.body))) {
                result = OrderSyncMapper.readOrderSync(reader, getRepository().getCustomOrderKeys());
            } catch (IOException e) {
                Log.e(TAG, "bad order list", e);
            }
        }
        // Without a result the given time is returned again, so the sync point doesn't move past
        // data that wasn't read.
        return new TimedValue<>(result != null ? result.getTimestamp() : sinceMillis, result);
    }

    public ValueHolder<Order> fetchOrder(String orderGuid) {
        ValueHolder<Order> holder = new ValueHolder<>();
        try {
            Reply reply = send(new OrderGetRequest(getRepository(), 0, null, orderGuid, null));
            if (reply != null) {
                // The status code goes into the position field and success into the flag before
                // the body is read, so both are set even when parsing fails.
                holder.setPosition(reply.code);
                holder.setFlag(reply.ok);
                if (reply.ok) {
                    try (JsonReader reader = new JsonReader(new StringReader(reply.body))) {
                        holder.setValue(OrderItemParser.parseOrder(reader, getRepository().getCustomOrderKeys()));
                    }
                }
            }
        } catch (AuthException e) {
            // A 401 is recorded as the position, not thrown; the flag and value stay unset.
            holder.setPosition(401);
        } catch (IOException e) {
            Log.e(TAG, "bad order", e);
        }
        return holder;
    }

    /** POST (push status 1), DELETE (3) or PUT (otherwise) of the order. */
    public SearchErrorInfo postOrder(Order order) {
        ConfigurationSource request;
        if (order.getPushStatus() == 1) {
            request = new OrderCreateRequest(getRepository(), order, null);
        } else if (order.getPushStatus() == 3) {
            request = new OrderDeleteRequest(getRepository(), order, null);
        } else {
            // Any other status, 0 and 2 included, sends a PUT.
            request = new OrderUpdateRequest(getRepository(), order, null);
        }
        return errorInfo(request);
    }

    /** Sends the items to the back office's cart; the replenishment screen's list ends with its footer's null entry. */
    public SearchErrorInfo postReplenishmentOrder(List<OrderItem> items) {
        List<OrderItem> cart = new ArrayList<>(items);
        // List.remove(Object) drops only the first null; working on a copy leaves the caller's
        // list, footer entry included, unchanged.
        cart.remove(null);
        return errorInfo(new ShoppingCartUpdateRequest(getRepository(), cart, null));
    }

    /** The outcome of one request: success, status code and the error the back office gave. */
    private SearchErrorInfo errorInfo(ConfigurationSource request) {
        SearchErrorInfo info = new SearchErrorInfo();
        try {
            // With no answer the info keeps its defaults; otherwise success, code and the parsed
            // error body are filled in.
            Reply reply = send(request);
            if (reply != null) {
                info.setSuccessful(reply.ok);
                info.setStatusCode(reply.code);
                info.parseErrorResponse(reply.body);
            }
        } catch (AuthException e) {
            // A 401 is reported through the status code only; success is left at its default.
            info.setStatusCode(401);
        }
        return info;
    }

    public CustomOrderKeys getCustomOrderTotalsKeys() throws AuthException {
        // Null on no answer, an error code or a body the key ring mapper rejects; only
        // AuthException reaches the caller.
        JSONObject json = okJson(send(new ConsultantKeysRequest(getRepository(), null)));
        try {
            return json == null ? null : KeyRingMapper.readKeyRing(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Shipping costs for the order's delivery address. */
    public JSONObject fetchOrderJson(String orderGuid) {
        // Null when the order isn't stored locally; the request is built from the loaded order,
        // and a 401 is swallowed into null.
        Order order = loadOrder(orderGuid);
        try {
            return order == null ? null : okJson(send(new ShippingCostsRequest(order)));
        } catch (AuthException e) {
            return null;
        }
    }

    // ---- CDS checkout and card payments ----

    public AddressValidationResult validateDeliveryAddress(String orderGuid) throws AuthException {
        // Null on no answer or a non-2xx code; a malformed body is also reported as null.
        Reply reply = send(new DeliveryAddressRequest(getRepository(), orderGuid));
        if (reply == null || !reply.ok) {
            return null;
        }
        try (JsonReader reader = new JsonReader(new StringReader(reply.body))) {
            return AddressValidationMapper.readAddressValidation(reader);
        } catch (IOException e) {
            return null;
        }
    }

    public PaymentResponse startExpressCheckout(HttpCookie sessionCookie, String orderGuid) throws AuthException {
        // A failed call, a body that isn't JSON or one the mapper rejects all give null; a 401 is
        // thrown.
        JSONObject json = okJson(send(new CheckoutStartRequest(getRepository(), sessionCookie, orderGuid, null)));
        try {
            return json == null ? null : PaymentResponseMapper.readPaymentResponse(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Opens the review page and returns the cookies it sets. */
    public List<HttpCookie> reviewOrderCookies(HttpCookie sessionCookie, String orderGuid) throws AuthException {
        Reply reply = send(new ReviewOrderRequest(getRepository(), sessionCookie, orderGuid, null));
        // All cookies of the answer are returned; null on failure, an empty list when it set none.
        return reply == null || !reply.ok ? null : reply.cookies;
    }

    public Boolean setCdsShippingType(String orderGuid, Order.ShippingType shippingType, HttpCookie cookie,
                                      HttpCookie cdsStateCookie, HttpCookie hcktCookie) throws AuthException {
        // True only for a 2xx answer; the body isn't read.
        Reply reply = send(new ShippingMethodRequest(getRepository(), orderGuid, shippingType, cookie, cdsStateCookie, hcktCookie, null));
        return reply != null && reply.ok;
    }

    public AccountSummary fetchTotalsAndPayments(HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie) throws AuthException {
        // Null on failure or when the mapper rejects the body; a 401 is thrown rather than
        // returned.
        JSONObject json = okJson(send(new TotalsPaymentsRequest(getRepository(), cookie, cdsStateCookie, hcktCookie, null)));
        try {
            return json == null ? null : AccountSummaryMapper.readAccountSummary(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public ConfigResponse fetchEncryptedPaymentSettings(HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie) throws AuthException {
        JSONObject json = okJson(send(new ProtectPaySettingsRequest(getRepository(), cookie, cdsStateCookie, hcktCookie, null)));
        try {
            return json == null ? null : ConfigResponseMapper.readConfigResponse(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public Boolean setCreditCardAmountForCds(OrderPayment payment, HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie) throws AuthException {
        Reply reply = send(new CreditCardAmountRequest(getRepository(), payment, cookie, cdsStateCookie, hcktCookie, null));
        return reply != null && reply.ok;
    }

    /** Approval and the back office's code or message of a payment page. */
    private Pair<Boolean, String> paymentOutcome(Reply reply) {
        JSONObject json = okJson(reply);
        if (json == null) {
            // Without JSON the approval is false and the message is the status code as text, for
            // example "500", or null when there was no answer at all.
            return new Pair<>(false, reply == null ? null : String.valueOf(reply.code));
        }
        // A missing IsPaymentApproved counts as not approved; a missing Code gives null.
        return new Pair<>(json.optBoolean("IsPaymentApproved"), json.optString("Code", null));
    }

    public Pair<Boolean, String> receiveSwipeResponse(HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie,
                                                      String responseCipher, boolean isCreditCard) throws AuthException {
        return paymentOutcome(send(new SwipeResponseRequest(getRepository(), cookie, cdsStateCookie, hcktCookie, responseCipher, isCreditCard, null)));
    }

    public Pair<Boolean, String> processProPayPayment(HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie) throws AuthException {
        return paymentOutcome(send(new PropayBalanceResponseRequest(getRepository(), cookie, cdsStateCookie, hcktCookie, null)));
    }

    public Boolean receiveCdsCardResponse(double amount, HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie) throws AuthException {
        // Only the approval is returned; the code or message is dropped.
        return paymentOutcome(send(new AttachedCardResponseRequest(getRepository(), cookie, amount, cdsStateCookie, hcktCookie, null))).first;
    }

    /** The ProtectPay settings for the payment (CID and settings cipher) and the cookies of the answer. */
    public Pair<ConfigResponse, List<HttpCookie>> login(String orderGuid, String paymentGuid, String customerGuid,
                                                       List<HttpCookie> cookies) throws AuthException {
        Reply reply = send(new CreditCardCipherRequest(getRepository(), orderGuid, paymentGuid, customerGuid, cookies, null));
        JSONObject json = okJson(reply);
        try {
            // Settings and cookies are filled independently: a 2xx answer whose body can't be read
            // still hands back its cookies.
            return new Pair<>(json == null ? null : ConfigResponseMapper.readConfigResponse(json), reply == null ? null : reply.cookies);
        } catch (JSONException e) {
            // Reached only when a JSON object was parsed, so reply is non-null here.
            return new Pair<>(null, reply.cookies);
        }
    }

    /** Tokenizes the card: the response cipher of the token host and its cookies. */
    public Pair<String, List<HttpCookie>> fetchResponseCipherFromProtectPay(ConfigResponse config, OrderPayment payment,
                                                                            String cardNumber, List<HttpCookie> cookies) throws AuthException {
        Reply reply = send(new SprPaymentRequest(getRepository(), config, payment, cardNumber, cookies, null));
        JSONObject json = okJson(reply);
        // The cipher is null when the call failed or the answer has no ResponseCipher; the cookies
        // are null only when there was no answer.
        return new Pair<>(json == null ? null : json.optString("ResponseCipher", null), reply == null ? null : reply.cookies);
    }

    public Pair<Boolean, List<HttpCookie>> postCreditCardPayment(OrderPayment payment, HttpMethod method,
                                                                 List<HttpCookie> cookies) throws AuthException {
        Reply reply = send(new CreditCardPaymentRequest(getRepository(), payment, method, cookies, null));
        // The flag is true only for a 2xx answer; the cookies come back even when it is false, and
        // are null only with no answer.
        return new Pair<>(reply != null && reply.ok, reply == null ? null : reply.cookies);
    }

    /** Processes the stored card payment; the answer carries its state (approved or declined). */
    public ProductSelection processCreditCardPayment(String orderGuid, String paymentGuid) throws AuthException {
        Reply reply = send(new CreditCardPaymentProcessRequest(getRepository(), orderGuid, paymentGuid, null));
        // A selection is always returned; on failure or a bad body its selected product stays
        // unset.
        ProductSelection selection = new ProductSelection();
        if (reply != null && reply.ok) {
            try (JsonReader reader = new JsonReader(new StringReader(reply.body))) {
                selection.setSelectedProduct(CardTransactionMapper.readCardTransaction(reader));
            } catch (IOException e) {
                Log.e(TAG, "bad payment", e);
            }
        }
        return selection;
    }

    /** Signs in to the checkout pages; the session cookie they set. */
    public HttpCookie fetchSessionCookie() throws AuthException {
        Reply reply = send(new MobileLoginRequest(getContext(), getRepository(), null));
        // Only the first cookie of the answer is kept; null when the call failed or set no cookie.
        return reply == null || !reply.ok || reply.cookies.isEmpty() ? null : reply.cookies.get(0);
    }

    /** Whether the bonus page accepts the order for payment. */
    public Boolean checkBonusEligibility(HttpCookie cookie, HttpCookie cdsStateCookie, HttpCookie hcktCookie) throws AuthException {
        Reply reply = send(new BonusRequest(getRepository(), cookie, cdsStateCookie, hcktCookie));
        // True only for a 2xx answer; the page's body isn't inspected.
        return reply != null && reply.ok;
    }

    /** Finishes the CDS checkout of the order; the status of the charge. */
    public PaymentResult finishExpressCheckout(HttpCookie cookie, String orderGuid) throws AuthException {
        JSONObject json = okJson(send(new CheckoutFinishRequest(getRepository(), cookie, orderGuid, null)));
        try {
            // The JSON is read by StatusMapper; a body it rejects gives null, as does a failed
            // call.
            return json == null ? null : StatusMapper.readStatus(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean deletePayment(Payment payment) throws AuthException {
        // True only for a 2xx answer; the local payment row is not touched here.
        Reply reply = send(new CreditCardPaymentDeleteRequest(getRepository(), payment, null));
        return reply != null && reply.ok;
    }

    /**
     * The processing fee added to a card charge: 3.5% for American Express and 3% for the other
     * cards, rounded to cents (the rates the two payment screens' notes give as examples).
     */
    public double calculateCardFee(double amount, CardDetails.CardType cardType) {
        // Any card type other than American Express, null included, gets 3%.
        double rate = cardType == CardDetails.CardType.AMERICAN_EXPRESS ? 0.035 : 0.03;
        // Rounds to cents: 19.99 at 3% is 0.5997, or 59.97 cents, rounded to 60, so 0.60; 100.00
        // on American Express gives 3.50.
        return Math.round(amount * rate * 100) / 100.0;
    }

    /** Luhn check of a card number (digits only). */
    public static boolean isValidLuhn(String number) {
        // Only strings of two or more ASCII digits are checked; spaces, dashes or a single digit
        // give false.
        if (number == null || !number.matches("\\d{2,}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            // Digits are taken from the right, so i = 0 is the rightmost digit.
            int digit = number.charAt(number.length() - 1 - i) - '0';
            // Every second digit from the right is doubled, and a doubled value over 9 loses 9 (16
            // becomes 7).
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        // Example: 59 gives 9 plus 5 doubled to 10, minus 9, which is 1; the sum 10 ends in 0, so
        // 59 passes.
        return sum % 10 == 0;
    }
}
