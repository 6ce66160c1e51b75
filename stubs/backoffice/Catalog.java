/*
 * Building the single instance registers its handlers and a reset step with BackOffice, and every
 * handler answers 401 unless the bearer token maps to a consultant. Data comes in through publish,
 * ship, setCustomerProducts and the inventory POST; a reset brings back version "0" and empty
 * product, category, inventory, carton and customer lists. The product and catalog routes sit
 * under the API base with v1 replaced by v2.
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the back office's product catalog (version, products, category tree, best sellers,
 * customer product lists), each consultant's inventory and the shipped cartons.
 */
public class Catalog {

    private static final Catalog INSTANCE = new Catalog();

    private volatile String version;
    private volatile JsonArray products;
    private volatile JsonArray categories;
    private final Map<String, Map<String, JsonObject>> inventories = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> cartons = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> customerProducts = new ConcurrentHashMap<>();

    private Catalog() {
        BackOffice.onReset(this::clear);
        clear();
        String v1 = BackOffice.API;
        String v2 = v1.replace("v1", "v2");
        BackOffice.route("GET", v2 + "/products/catalog/version", call -> signedIn(call, () ->
                version == null ? BackOffice.Reply.status(404) : new BackOffice.Reply(200, "text/plain; charset=utf-8", version)));
        BackOffice.route("GET", v2 + "/products", call -> signedIn(call, () -> BackOffice.Reply.json(200, products)));
        BackOffice.route("GET", v2 + "/products/catalog", call -> signedIn(call, () -> {
            JsonObject body = new JsonObject();
            body.add("Categories", categories);
            return BackOffice.Reply.json(200, body);
        }));
        BackOffice.route("GET", v2 + "/products/catalog/bestsellers", call -> signedIn(call, this::bestSellers));
        BackOffice.route("GET", v2 + "/consultants/{key}/customers/{customer}/products/{kind}", call -> signedIn(call, () ->
                BackOffice.Reply.json(200, customerProducts.getOrDefault(call.params.get("customer") + "/" + call.params.get("kind"), new JsonArray()))));
        BackOffice.route("GET", v1 + "/consultants/{id}/inventory", call -> signedIn(call, () -> inventory(call.params.get("id"))));
        BackOffice.route("POST", v1 + "/consultants/{id}/inventory", call -> signedIn(call, () -> saveInventory(call)));
        BackOffice.route("GET", v1 + "/orderFulfillment/cartons/{carton}", call -> signedIn(call, () -> {
            JsonObject carton = cartons.get(call.params.get("carton"));
            return carton == null ? new BackOffice.Reply(404, "text/plain; charset=utf-8", "Can't find order " + call.params.get("carton"))
                    : BackOffice.Reply.json(200, carton);
        }));
    }

    public static Catalog get() {
        return INSTANCE;
    }

    private void clear() {
        version = "0";
        products = new JsonArray();
        categories = new JsonArray();
        inventories.clear();
        cartons.clear();
        customerProducts.clear();
    }

    /** Publishes a catalog: its version, the products (JSON objects as the API sends them) and the category tree. */
    public void publish(String version, JsonArray products, JsonArray categories) {
        this.products = products;
        this.categories = categories;
        this.version = version;
    }

    /** The published product with the id, or null. */
    public JsonObject product(String productId) {
        for (JsonElement p : products) {
            if (p.getAsJsonObject().get("ProductId").getAsString().equals(productId)) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** Ships a carton: {CartonNumber, TrackingNumber, Products[{ProductId, PartNumber, Quantity}]}. */
    public void ship(String cartonId, JsonObject carton) {
        cartons.put(cartonId, carton);
    }

    /** Sets a customer's product list of one kind (previouslyPurchased, recommended, reorder, wishlist). */
    public void setCustomerProducts(String customerId, String kind, JsonArray entries) {
        customerProducts.put(customerId + "/" + kind, entries);
    }

    /** The stored inventory of a consultant, one {productId, partNumber, maxLevel, reorderLevel, quantity} per product. */
    public List<JsonObject> inventoryOf(String consultantId) {
        return new ArrayList<>(inventories.computeIfAbsent(consultantId, k -> new ConcurrentHashMap<>()).values());
    }

    private interface Answer {
        BackOffice.Reply get();
    }

    private BackOffice.Reply signedIn(BackOffice.Call call, Answer answer) {
        return call.consultantKey() == null ? BackOffice.Reply.status(401) : answer.get();
    }

    /** Products with a consultant rank, best first. */
    private BackOffice.Reply bestSellers() {
        List<JsonObject> ranked = new ArrayList<>();
        for (JsonElement p : products) {
            if (p.getAsJsonObject().has("ConsultantProductRank")) {
                ranked.add(p.getAsJsonObject());
            }
        }
        ranked.sort((a, b) -> Integer.compare(a.get("ConsultantProductRank").getAsInt(), b.get("ConsultantProductRank").getAsInt()));
        JsonArray body = new JsonArray();
        ranked.forEach(body::add);
        return BackOffice.Reply.json(200, body);
    }

    private BackOffice.Reply inventory(String consultantId) {
        JsonArray list = new JsonArray();
        inventoryOf(consultantId).forEach(list::add);
        JsonObject body = new JsonObject();
        body.add("products", list);
        return BackOffice.Reply.json(200, body);
    }

    /** Stores each posted product over the one with the same product id. */
    private BackOffice.Reply saveInventory(BackOffice.Call call) {
        Map<String, JsonObject> stored = inventories.computeIfAbsent(call.params.get("id"), k -> new ConcurrentHashMap<>());
        for (JsonElement p : JsonParser.parseString(call.body).getAsJsonObject().getAsJsonArray("products")) {
            stored.put(p.getAsJsonObject().get("productId").getAsString(), p.getAsJsonObject());
        }
        return inventory(call.params.get("id"));
    }
}
