package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the back office's order side: orders (incremental like the customer records), the shopping cart
 * of replenishment orders, promotions, the custom-order price keys, and the billing pages of CDS
 * checkout, ProtectPay and card payments. Billing is a paid service: every charge, checkout and
 * balance payment is declined unless {@link #setPaymentsApproved} turned approval on.
 */
public class OrderDesk {

    private static final OrderDesk INSTANCE = new OrderDesk();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CustomerRecords.Records orders = new CustomerRecords.Records();
    private final Map<String, JsonArray> carts = new LinkedHashMap<>();
    private final Map<String, JsonObject> keyRings = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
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
        BackOffice.route("POST", c + "/orders/{order}/cdscheckout/start", this::outcome);
        BackOffice.route("POST", c + "/orders/{order}/cdscheckout/finish", this::finish);
        BackOffice.route("GET", ".*/ProtectPay/MobileProtectPayEncryptedSettings.aspx", this::settings);
        BackOffice.route("POST", ".*/spr.aspx", this::tokenize);
        BackOffice.route("POST", ".*/ProtectPay/ReceiveResponseSwipe.aspx", this::outcome);
        BackOffice.route("GET", ".*/ProtectPay/ReceiveResponseAttachedCard.aspx", this::outcome);
        BackOffice.route("GET", ".*/ProtectPay/ReceiveResponsePropayBalance.aspx", this::outcome);
        BackOffice.route("GET", ".*/ProtectPay/MobileSetCreditCardAmount.aspx", this::setAmount);
        BackOffice.route("GET", ".*/ProtectPay/Setshippingmethod.aspx", this::shippingMethod);
        BackOffice.route("GET", ".*/cds/Bonus.aspx", call -> BackOffice.Reply.status(paymentsApproved ? 200 : 402));
        BackOffice.route("GET", ".*/cds/ReviewOrder.aspx", call ->
                BackOffice.Reply.status(200).header("Set-Cookie", "CdsState=" + token() + "; Path=/"));
        BackOffice.route("GET", ".*/login/MobileAppLogin.aspx", call -> call.consultantKey() == null
                ? BackOffice.Reply.status(401)
                : BackOffice.Reply.status(200).header("Set-Cookie", "ASP.NET_SessionId=" + token() + "; Path=/"));
    }

    public static OrderDesk get() {
        return INSTANCE;
    }

    private synchronized void clear() {
        orders.clear();
        carts.clear();
        keyRings.clear();
        tokens.clear();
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

    private BackOffice.Reply shippingMethod(BackOffice.Call call) {
        String method = call.query.get("shippingmethod");
        return "UPS".equals(method) || "USPS".equals(method) ? BackOffice.Reply.status(200) : BackOffice.Reply.status(400);
    }
}
