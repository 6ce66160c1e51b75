package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the back office's order side: orders (incremental like the customer records), the shopping cart
 * of replenishment orders, promotions, the custom-order price keys, and the billing pages of CDS
 * checkout, ProtectPay and card payments. Billing is a paid service: every charge, checkout and
 * balance payment is declined unless {@link #setPaymentsApproved} turned approval on.
 * A CDS checkout ships to the address of the order's customer: the review page opens a checkout
 * state (its session cookie names it) for the order, the shipping method is set on it, and the
 * totals are figured from the order's items at catalog prices, that method's rate and the tax of
 * the address's state.
 */
public class OrderDesk {

    private static final OrderDesk INSTANCE = new OrderDesk();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CustomerRecords.Records orders = new CustomerRecords.Records();
    private final Map<String, JsonArray> carts = new LinkedHashMap<>();
    private final Map<String, JsonObject> keyRings = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** Checkout page sessions: session cookie value to consultant key. */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    /** CDS checkout states by their session cookie value: {Consultant, OrderGuid, ShippingMethod}. */
    private final Map<String, JsonObject> checkouts = new LinkedHashMap<>();
    private final JsonArray promotions = new JsonArray();
    private volatile boolean paymentsApproved;

    private OrderDesk() {
        BackOffice.onReset(this::clear);
        String c = BackOffice.API + "/consultants/{key}";
        BackOffice.route("GET", c + "/orders", call -> CustomerRecords.list(call, orders, "OrderList", "AuthorGuid"));
        BackOffice.route("GET", c + "/orders/{id}", call -> CustomerRecords.one(call, orders, "OrdersV1_OrderNotFound"));
        BackOffice.route("POST", c + "/orders", call -> CustomerRecords.create(call, orders, "OrderGuid"));
        BackOffice.route("PUT", c + "/orders/{id}", call -> CustomerRecords.update(call, orders, "OrdersV1_OrderNotFound"));
        BackOffice.route("DELETE", c + "/orders/{id}", call -> CustomerRecords.delete(call, orders, "OrdersV1_OrderNotFound"));
        BackOffice.route("PUT", BackOffice.API + "/consultants/{id}/shoppingcart", this::putCart);
        BackOffice.route("GET", "/api/v2/consultants/{key}/promotions", this::listPromotions);
        BackOffice.route("GET", c + "/keys", this::keys);
        BackOffice.route("POST", c + "/orders/{order}/creditCardPayments", this::postPayment);
        BackOffice.route("PUT", c + "/orders/{order}/creditCardPayments/{id}", this::putPayment);
        BackOffice.route("PUT", c + "/orders/{order}/creditCardPayments/{id}/process", this::processPayment);
        BackOffice.route("DELETE", c + "/orders/{order}/creditCardPayments/{id}", this::deletePayment);
        BackOffice.route("GET", c + "/orders/{order}/creditCardPayments/{id}/cipher", this::settings);
        BackOffice.route("POST", c + "/orders/{order}/cdscheckout/start", this::startCheckout);
        BackOffice.route("GET", c + "/orders/{order}/cdsCheckout/validateDeliveryAddress", this::validateAddress);
        BackOffice.route("GET", ".*/ShippingCosts.aspx", this::shippingCosts);
        BackOffice.route("GET", ".*/ProtectPay/MobileTotalsAndPayments.aspx", this::totals);
        BackOffice.route("POST", c + "/orders/{order}/cdscheckout/finish", this::finish);
        BackOffice.route("GET", ".*/ProtectPay/MobileProtectPayEncryptedSettings.aspx", this::settings);
        BackOffice.route("POST", ".*/spr.aspx", this::tokenize);
        BackOffice.route("POST", ".*/ProtectPay/ReceiveResponseSwipe.aspx", this::outcome);
        BackOffice.route("GET", ".*/ProtectPay/ReceiveResponseAttachedCard.aspx", this::outcome);
        BackOffice.route("GET", ".*/ProtectPay/ReceiveResponsePropayBalance.aspx", this::outcome);
        BackOffice.route("GET", ".*/ProtectPay/MobileSetCreditCardAmount.aspx", this::setAmount);
        BackOffice.route("GET", ".*/ProtectPay/Setshippingmethod.aspx", this::shippingMethod);
        BackOffice.route("GET", ".*/cds/Bonus.aspx", call -> BackOffice.Reply.status(paymentsApproved ? 200 : 402));
        BackOffice.route("GET", ".*/cds/ReviewOrder.aspx", this::reviewOrder);
        BackOffice.route("GET", ".*/login/MobileAppLogin.aspx", this::login);
    }

    public static OrderDesk get() {
        return INSTANCE;
    }

    private synchronized void clear() {
        orders.clear();
        carts.clear();
        keyRings.clear();
        tokens.clear();
        sessions.clear();
        checkouts.clear();
        while (promotions.size() > 0) {
            promotions.remove(0);
        }
        paymentsApproved = false;
    }

    /** Billing switch for tests: whether charges and checkouts are approved (false: declined). */
    public void setPaymentsApproved(boolean approved) {
        paymentsApproved = approved;
    }

    /** A change made on the back office: stores the order's JSON. */
    public void putOrder(String consultantKey, JsonObject order) {
        orders.put(consultantKey, CustomerRecords.field(order, "OrderGuid"), order);
    }

    public JsonObject order(String consultantKey, String guid) {
        return orders.get(consultantKey, guid);
    }

    public JsonObject payment(String consultantKey, String orderGuid, String paymentGuid) {
        return findPayment(orders.get(consultantKey, orderGuid), paymentGuid);
    }

    /** Publishes a promotion ({PromotionId, Name, Type, RetailAmountThreshold, ProductAwarded, ...}). */
    public synchronized void addPromotion(JsonObject promotion) {
        promotions.add(promotion);
    }

    public synchronized JsonArray cart(String consultantId) {
        return carts.get(consultantId);
    }

    private static String token() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            s.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(62)));
        }
        return s.toString();
    }

    private static boolean authorized(BackOffice.Call call) {
        String key = call.consultantKey();
        return key != null && key.equals(call.params.get("key"));
    }

    private synchronized BackOffice.Reply putCart(BackOffice.Call call) {
        if (call.consultantKey() == null) {
            return BackOffice.Reply.status(401);
        }
        com.google.gson.JsonElement items = com.google.gson.JsonParser.parseString(call.body);
        JsonArray array = items.isJsonArray() ? items.getAsJsonArray() : new JsonArray();
        if (!items.isJsonArray()) {
            array.add(items);
        }
        carts.put(call.params.get("id"), array);
        return BackOffice.Reply.status(200);
    }

    private synchronized BackOffice.Reply listPromotions(BackOffice.Call call) {
        return authorized(call) ? BackOffice.Reply.json(200, promotions) : BackOffice.Reply.status(401);
    }

    /** The consultant's key ring, made on first use: {id, ibcID, keys[{key, version}]}. */
    private synchronized BackOffice.Reply keys(BackOffice.Call call) {
        if (!authorized(call)) {
            return BackOffice.Reply.status(401);
        }
        String key = call.params.get("key");
        JsonObject ring = keyRings.get(key);
        if (ring == null) {
            ring = new JsonObject();
            ring.addProperty("id", key);
            ring.addProperty("ibcID", key);
            JsonArray keys = new JsonArray();
            JsonObject k = new JsonObject();
            k.addProperty("key", token());
            k.addProperty("version", 1);
            keys.add(k);
            ring.add("keys", keys);
            keyRings.put(key, ring);
        }
        return BackOffice.Reply.json(200, ring);
    }

    /** The order's card payment with the guid, or null. */
    private static JsonObject findPayment(JsonObject order, String guid) {
        if (order == null || !order.has("CreditCardPayments")) {
            return null;
        }
        for (com.google.gson.JsonElement p : order.getAsJsonArray("CreditCardPayments")) {
            if (guid.equals(CustomerRecords.field(p.getAsJsonObject(), "PaymentGuid"))) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** Card payments are kept in their order, so the order the app fetches next carries them. */
    private synchronized BackOffice.Reply postPayment(BackOffice.Call call) {
        if (!authorized(call)) {
            return BackOffice.Reply.status(401);
        }
        String key = call.params.get("key");
        JsonObject order = orders.get(key, call.params.get("order"));
        if (order == null) {
            return CustomerRecords.error(404, "OrdersV1_OrderNotFound", "Not found");
        }
        JsonObject payment = CustomerRecords.parse(call.body);
        String id = CustomerRecords.field(payment, "PaymentGuid");
        if (id == null) {
            return CustomerRecords.error(400, "PaymentsV1_MissingPaymentGuid", "PaymentGuid is required");
        }
        if (findPayment(order, id) != null) {
            return CustomerRecords.error(400, "PaymentsV1_DuplicatePayment", "The payment exists");
        }
        payment.addProperty("Status", "NotProcessed");
        order = order.deepCopy();
        if (!order.has("CreditCardPayments")) {
            order.add("CreditCardPayments", new JsonArray());
        }
        order.getAsJsonArray("CreditCardPayments").add(payment);
        orders.put(key, call.params.get("order"), order);
        return BackOffice.Reply.json(201, payment).header("Set-Cookie", "ASP.NET_SessionId=" + token() + "; Path=/");
    }

    /** Replaces the payment's details (its status stays the processor's). */
    private synchronized BackOffice.Reply putPayment(BackOffice.Call call) {
        return changePayment(call, CustomerRecords.parse(call.body), false);
    }

    /** Charges the stored card payment: declined unless approval is on. */
    private synchronized BackOffice.Reply processPayment(BackOffice.Call call) {
        return changePayment(call, null, true);
    }

    private BackOffice.Reply changePayment(BackOffice.Call call, JsonObject details, boolean charge) {
        if (!authorized(call)) {
            return BackOffice.Reply.status(401);
        }
        String key = call.params.get("key");
        JsonObject order = orders.get(key, call.params.get("order"));
        JsonObject stored = findPayment(order, call.params.get("id"));
        if (stored == null) {
            return CustomerRecords.error(404, "PaymentsV1_PaymentNotFound", "Not found");
        }
        order = order.deepCopy();
        JsonObject payment = findPayment(order, call.params.get("id"));
        if (details != null) {
            String status = payment.get("Status").getAsString();
            for (String name : new java.util.ArrayList<>(payment.keySet())) {
                payment.remove(name);
            }
            for (Map.Entry<String, com.google.gson.JsonElement> e : details.entrySet()) {
                payment.add(e.getKey(), e.getValue());
            }
            payment.addProperty("Status", status);
        }
        if (charge) {
            payment.addProperty("Status", paymentsApproved ? "Approved" : "Declined");
            payment.addProperty("TransactionStatus", paymentsApproved ? "Approved" : "Declined");
            payment.addProperty("TransactionId", token());
            if (paymentsApproved) {
                payment.addProperty("ApprovalCode", token().substring(0, 6));
            }
        }
        orders.put(key, call.params.get("order"), order);
        return BackOffice.Reply.json(200, payment);
    }

    private synchronized BackOffice.Reply deletePayment(BackOffice.Call call) {
        if (!authorized(call)) {
            return BackOffice.Reply.status(401);
        }
        String key = call.params.get("key");
        JsonObject order = orders.get(key, call.params.get("order"));
        if (findPayment(order, call.params.get("id")) == null) {
            return CustomerRecords.error(404, "PaymentsV1_PaymentNotFound", "Not found");
        }
        order = order.deepCopy();
        JsonArray kept = new JsonArray();
        for (com.google.gson.JsonElement p : order.getAsJsonArray("CreditCardPayments")) {
            if (!call.params.get("id").equals(CustomerRecords.field(p.getAsJsonObject(), "PaymentGuid"))) {
                kept.add(p);
            }
        }
        order.add("CreditCardPayments", kept);
        orders.put(key, call.params.get("order"), order);
        return BackOffice.Reply.status(204);
    }

    /** ProtectPay settings for tokenizing a card: {IsSuccessful, CID, SettingsCipher}. */
    private synchronized BackOffice.Reply settings(BackOffice.Call call) {
        String cipher = token();
        tokens.put(cipher, "settings");
        JsonObject json = new JsonObject();
        json.addProperty("IsSuccessful", true);
        json.addProperty("ErrorMessage", "");
        json.addProperty("CID", 1);
        json.addProperty("SettingsCipher", cipher);
        return BackOffice.Reply.json(200, json);
    }

    /** Tokenizes a card posted with known settings: {ResponseCipher}. */
    private synchronized BackOffice.Reply tokenize(BackOffice.Call call) {
        Map<String, String> form = call.form();
        if (!"settings".equals(tokens.get(form.get("SettingsCipher")))) {
            return CustomerRecords.error(400, "ProtectPay_InvalidSettings", "Unknown settings");
        }
        String number = form.get("CardNumber");
        if (number == null || !number.matches("\\d{12,19}")) {
            return CustomerRecords.error(400, "ProtectPay_InvalidCard", "Invalid card number");
        }
        String cipher = token();
        tokens.put(cipher, number.substring(number.length() - 4));
        JsonObject json = new JsonObject();
        json.addProperty("ResponseCipher", cipher);
        return BackOffice.Reply.json(200, json);
    }

    /** The outcome of a checkout or payment page: declined unless approval is on. */
    private BackOffice.Reply outcome(BackOffice.Call call) {
        JsonObject json = new JsonObject();
        json.addProperty("Status", paymentsApproved ? "Approved" : "Declined");
        json.addProperty("IsPaymentApproved", paymentsApproved);
        json.addProperty("OrderId", call.params.containsKey("order") ? call.params.get("order") : call.query.get("OrderID"));
        json.addProperty("Code", paymentsApproved ? "0" : "204");
        return BackOffice.Reply.json(200, json);
    }

    private BackOffice.Reply finish(BackOffice.Call call) {
        JsonObject json = new JsonObject();
        json.addProperty("Status", paymentsApproved ? "Success" : "Declined");
        return BackOffice.Reply.json(200, json);
    }

    private BackOffice.Reply setAmount(BackOffice.Call call) {
        String amount = call.query.get("CreditCardAmount");
        try {
            return Double.parseDouble(amount) > 0 ? BackOffice.Reply.status(200) : BackOffice.Reply.status(400);
        } catch (NumberFormatException | NullPointerException e) {
            return BackOffice.Reply.status(400);
        }
    }

    /** Sets the checkout's shipping method: one that ships to the order's address. */
    private synchronized BackOffice.Reply shippingMethod(BackOffice.Call call) {
        JsonObject checkout = checkout(call);
        if (checkout == null) {
            return BackOffice.Reply.status(403);
        }
        String method = call.query.get("shippingmethod");
        JsonObject address = address(checkout.get("Consultant").getAsString(), checkout.get("OrderGuid").getAsString());
        if (address == null || !checkout.get("OrderGuid").getAsString().equals(call.query.get("orderId"))
                || method == null || !rates(address).has(method) || rates(address).get(method).isJsonNull()) {
            return BackOffice.Reply.status(400);
        }
        checkout.addProperty("ShippingMethod", method);
        return BackOffice.Reply.status(200);
    }

    private synchronized BackOffice.Reply login(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null) {
            return BackOffice.Reply.status(401);
        }
        String session = token();
        sessions.put(session, key);
        return BackOffice.Reply.status(200).header("Set-Cookie", "ASP.NET_SessionId=" + session + "; Path=/");
    }

    /** The values of the request's cookies. */
    private static List<String> cookies(BackOffice.Call call) {
        List<String> values = new ArrayList<>();
        String header = call.header("Cookie");
        for (String cookie : header == null ? new String[0] : header.split(";")) {
            int eq = cookie.indexOf('=');
            if (eq > 0) {
                values.add(cookie.substring(eq + 1).trim());
            }
        }
        return values;
    }

    /** The checkout state one of the request's cookies names, or null. */
    private JsonObject checkout(BackOffice.Call call) {
        for (String value : cookies(call)) {
            if (checkouts.containsKey(value)) {
                return checkouts.get(value);
            }
        }
        return null;
    }

    /** The review page of the order (its id without dashes): opens a checkout state for a signed-in session. */
    private synchronized BackOffice.Reply reviewOrder(BackOffice.Call call) {
        String key = null;
        for (String value : cookies(call)) {
            if (key == null) {
                key = sessions.get(value);
            }
        }
        if (key == null) {
            return BackOffice.Reply.status(403);
        }
        for (String guid : orders.of(key).keySet()) {
            if (orders.get(key, guid) != null && guid.replace("-", "").equals(call.query.get("orderId"))) {
                JsonObject checkout = new JsonObject();
                checkout.addProperty("Consultant", key);
                checkout.addProperty("OrderGuid", guid);
                String state = token();
                checkouts.put(state, checkout);
                return BackOffice.Reply.status(200).header("Set-Cookie", "ASP.NET_SessionId=" + state + "; Path=/");
            }
        }
        return BackOffice.Reply.status(404);
    }

    /** Starts the CDS checkout of a stored order whose products are all available for CDS. */
    private synchronized BackOffice.Reply startCheckout(BackOffice.Call call) {
        if (!authorized(call)) {
            return BackOffice.Reply.status(401);
        }
        JsonObject order = orders.get(call.params.get("key"), call.params.get("order"));
        if (order == null) {
            return CustomerRecords.error(404, "OrdersV1_OrderNotFound", "Not found");
        }
        JsonArray unavailable = new JsonArray();
        for (com.google.gson.JsonElement item : order.getAsJsonArray("Items")) {
            JsonObject product = Catalog.get().product(CustomerRecords.field(item.getAsJsonObject(), "Product"));
            if (product == null || !product.has("AvailableForCDS") || !product.get("AvailableForCDS").getAsBoolean()) {
                unavailable.add(CustomerRecords.field(item.getAsJsonObject(), "PartNumber"));
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("IsPaymentApproved", false);
        if (unavailable.size() > 0) {
            json.addProperty("Status", "Failure");
            JsonObject exception = new JsonObject();
            exception.addProperty("Code", "UnavailableItemSKUs");
            JsonObject details = new JsonObject();
            details.add("Skus", unavailable);
            exception.add("Details", details);
            json.add("Exception", exception);
        } else {
            json.addProperty("Status", "Success");
            JsonObject details = new JsonObject();
            details.addProperty("OrderId", call.params.get("order").replace("-", ""));
            json.add("Details", details);
        }
        return BackOffice.Reply.json(200, json);
    }

    /** The delivery address of an order: the primary (else the first) address of the order's customer. */
    private JsonObject address(String key, String orderGuid) {
        JsonObject order = orders.get(key, orderGuid);
        String customerGuid = order == null ? null : CustomerRecords.field(order, "CustomerGuid");
        JsonObject customer = customerGuid == null ? null : CustomerRecords.get().customer(key, customerGuid);
        if (customer == null || !customer.getAsJsonObject("Vitals").has("Addresses")) {
            return null;
        }
        JsonObject address = null;
        for (com.google.gson.JsonElement a : customer.getAsJsonObject("Vitals").getAsJsonArray("Addresses")) {
            boolean primary = "true".equals(CustomerRecords.field(a.getAsJsonObject(), "IsPrimary"));
            address = address == null || primary ? a.getAsJsonObject() : address;
        }
        return address;
    }

    private static String text(JsonObject json, String name) {
        String value = CustomerRecords.field(json, name);
        return value == null ? "" : value.trim().replaceAll("\\s+", " ");
    }

    private static final List<String> OFFSHORE = Arrays.asList("AK", "HI", "PR", "GU", "VI");
    private static final List<String> NO_SALES_TAX = Arrays.asList("AK", "DE", "MT", "NH", "OR");

    /**
     * Shipping rates to an address ({Street, RegionCode}): USPS only to the contiguous states, UPS
     * everywhere but to PO boxes, at a higher rate offshore; null where the carrier doesn't ship.
     */
    private static JsonObject rates(JsonObject address) {
        String region = text(address, "RegionCode").toUpperCase(Locale.US);
        boolean offshore = OFFSHORE.contains(region);
        JsonObject rates = new JsonObject();
        rates.addProperty("USPS", offshore ? null : "5.95");
        rates.addProperty("UPS", text(address, "Street").toLowerCase(Locale.US).replace(".", "").contains("po box")
                ? null : offshore ? "24.95" : "9.95");
        return rates;
    }

    /** The carriers' rates to the address in the query. */
    private BackOffice.Reply shippingCosts(BackOffice.Call call) {
        JsonObject address = new JsonObject();
        address.addProperty("Street", call.query.get("StreetAddress"));
        address.addProperty("RegionCode", call.query.get("Region"));
        if (text(address, "Street").isEmpty() || !text(address, "RegionCode").matches("[A-Za-z]{2}")) {
            return BackOffice.Reply.status(400);
        }
        return BackOffice.Reply.json(200, rates(address));
    }

    /**
     * Checks the order's delivery address: an error when a part is missing or the state or ZIP code
     * is malformed, a warning with the address written out in full when it is only untidy.
     */
    private synchronized BackOffice.Reply validateAddress(BackOffice.Call call) {
        if (!authorized(call)) {
            return BackOffice.Reply.status(401);
        }
        if (orders.get(call.params.get("key"), call.params.get("order")) == null) {
            return CustomerRecords.error(404, "OrdersV1_OrderNotFound", "Not found");
        }
        JsonObject address = address(call.params.get("key"), call.params.get("order"));
        JsonObject json = new JsonObject();
        JsonObject tidy = address == null ? null : address.deepCopy();
        for (String name : new String[] {"Street", "City", "RegionCode", "PostalCode"}) {
            if (tidy != null && !text(tidy, name).isEmpty()) {
                tidy.addProperty(name, name.equals("RegionCode") ? text(tidy, name).toUpperCase(Locale.US) : text(tidy, name));
            } else {
                json.addProperty("Reason", "MissingAddress");
            }
        }
        if (!json.has("Reason") && !(text(tidy, "RegionCode").matches("[A-Z]{2}") && text(tidy, "PostalCode").matches("\\d{5}(-\\d{4})?"))) {
            json.addProperty("Reason", "InvalidAddress");
        }
        if (json.has("Reason")) {
            json.addProperty("Result", "Error");
        } else if (tidy.equals(address)) {
            json.addProperty("Result", "Success");
        } else {
            json.addProperty("Result", "Warning");
            json.add("RecommendedAddress", tidy);
        }
        return BackOffice.Reply.json(200, json);
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /**
     * The checkout's totals: retail of the items at catalog prices, wholesale at half of it, the
     * chosen method's shipping, sales tax of the state on the retail; all of it is charged
     * through ProPay (the consultant has no balance there).
     */
    private synchronized BackOffice.Reply totals(BackOffice.Call call) {
        JsonObject checkout = checkout(call);
        if (checkout == null) {
            return BackOffice.Reply.status(403);
        }
        JsonObject address = address(checkout.get("Consultant").getAsString(), checkout.get("OrderGuid").getAsString());
        JsonObject order = orders.get(checkout.get("Consultant").getAsString(), checkout.get("OrderGuid").getAsString());
        if (address == null || order == null || !checkout.has("ShippingMethod")) {
            return BackOffice.Reply.status(400);
        }
        double retail = 0;
        for (com.google.gson.JsonElement item : order.getAsJsonArray("Items")) {
            JsonObject product = Catalog.get().product(CustomerRecords.field(item.getAsJsonObject(), "Product"));
            if (product != null) {
                retail += product.get("Price").getAsDouble() * item.getAsJsonObject().get("Quantity").getAsInt();
            }
        }
        double discountRate = 0.5;
        double wholesale = cents(retail * (1 - discountRate));
        double shipping = Double.parseDouble(rates(address).get(checkout.get("ShippingMethod").getAsString()).getAsString());
        double taxRate = NO_SALES_TAX.contains(text(address, "RegionCode").toUpperCase(Locale.US)) ? 0 : 0.0825;
        double tax = cents(retail * taxRate);
        double total = cents(wholesale + shipping + tax);
        JsonObject json = new JsonObject();
        json.addProperty("AccountReceivable", 0.0);
        json.addProperty("DiscountRate", discountRate);
        json.addProperty("HasAttachedCard", false);
        json.addProperty("MinimumWholeSale", 0);
        json.addProperty("NonTaxableBonus", 0);
        json.addProperty("ProPayAccountBalance", 0.0);
        json.addProperty("ProPayApplicableCost", total);
        json.addProperty("Section1TaxableBonus", 0.0);
        json.addProperty("Section1TotalCost", total);
        json.addProperty("Section2Retail", cents(retail));
        json.addProperty("ShippingAndHandling", shipping);
        json.addProperty("TaxAmount", tax);
        json.addProperty("TaxableAmount", cents(retail));
        json.addProperty("TaxRate", taxRate);
        json.addProperty("TaxableBonus", 0.0);
        json.addProperty("TotalCost", total);
        json.addProperty("WholeSale", wholesale);
        return BackOffice.Reply.json(200, json);
    }
}
