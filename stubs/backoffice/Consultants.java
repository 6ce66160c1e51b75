package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the back office's consultant records: profiles, the MyC+ subscription (a paid
 * service: not active unless set), terms acceptance, referrals and the asset files the app loads.
 */
public class Consultants {

    private static final Consultants INSTANCE = new Consultants();

    private final Map<String, JsonObject> profiles = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Set<String> activeSubscriptions = ConcurrentHashMap.newKeySet();
    private final Map<String, String> acceptedTerms = new ConcurrentHashMap<>();
    private final List<JsonObject> referrals = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> assets = new ConcurrentHashMap<>();
    private volatile String termsVersion = "1";

    private Consultants() {
        BackOffice.onReset(this::clear);
        clear();
        String api = BackOffice.API;
        BackOffice.route("GET", api + "/consultants/{key}", this::profile);
        BackOffice.route("GET", api + "/consultants/{number}/subscriptions/mycPlus", this::subscription);
        BackOffice.route("GET", api + "/consultants/{key}/terms/mycPlus", this::terms);
        BackOffice.route("POST", api + "/consultants/{key}/terms/mycPlus", this::acceptTerms);
        BackOffice.route("POST", api + "/consultants/{number}/subscriptions/referrals", this::refer);
        BackOffice.route("GET", api + "/assets/MycPlus", this::assetCatalog);
        BackOffice.route("GET", "/assets/{name}", this::asset);
    }

    public static Consultants get() {
        return INSTANCE;
    }

    private void clear() {
        profiles.clear();
        activeSubscriptions.clear();
        acceptedTerms.clear();
        referrals.clear();
        termsVersion = "1";
        assets.put("terms.html", "<html><body><h1>Terms and conditions</h1></body></html>");
        assets.put("receipt.html", "<html><body>{{order}}</body></html>");
        assets.put("home.jpg", "");
        assets.put("profile.jpg", "");
        add("6f1c2a7e-0d4b-4b7e-9a51-3c2d1e0f9a11", 1001, "US0001001", "Ada", "Lovelace");
    }

    /** Adds a consultant and returns the key sign-in uses for it. */
    public String add(String key, int contactId, String number, String firstName, String lastName) {
        JsonObject p = new JsonObject();
        p.addProperty("ConsultantGuid", key);
        p.addProperty("ContactId", contactId);
        p.addProperty("ConsultantNumber", number);
        p.addProperty("SubsidiaryCode", "US");
        p.addProperty("FirstName", firstName);
        p.addProperty("LastName", lastName);
        p.addProperty("IsValidForEbiz", true);
        p.addProperty("IsEligibleForCDS", false);
        p.addProperty("HasProPayAccount", false);
        p.addProperty("ConsultantLevel", 1);
        p.addProperty("ConsultantStatus", "Active");
        p.addProperty("StartDate", "2020-01-01T00:00:00Z");
        p.addProperty("LastModified", "2020-01-01T00:00:00Z");
        JsonObject photo = new JsonObject();
        photo.addProperty("PhotoUrl", "http://127.0.0.1:" + BackOffice.PORT + "/assets/profile.jpg");
        photo.addProperty("PhotoLastUpdated", "2020-01-01T00:00:00Z");
        p.add("ProfilePhoto", photo);
        JsonObject address = new JsonObject();
        address.addProperty("AddressGuid", java.util.UUID.randomUUID().toString());
        address.addProperty("Street", contactId + " Commerce St");
        address.addProperty("City", "Dallas");
        address.addProperty("RegionCode", "TX");
        address.addProperty("PostalCode", "75201");
        address.addProperty("Country", "US");
        p.add("Address", address);
        profiles.put(key, p);
        return key;
    }

    public String firstKey() {
        synchronized (profiles) {
            return profiles.isEmpty() ? null : profiles.keySet().iterator().next();
        }
    }

    public JsonObject profile(String key) {
        return profiles.get(key);
    }

    /** Billing: a subscription is active only when set here. */
    public void setSubscriptionActive(String consultantNumber, boolean active) {
        if (active) {
            activeSubscriptions.add(consultantNumber);
        } else {
            activeSubscriptions.remove(consultantNumber);
        }
    }

    /** Publishes a new terms version, which every consultant then has to accept. */
    public void publishTerms(String version) {
        termsVersion = version;
    }

    public List<JsonObject> referrals() {
        synchronized (referrals) {
            return new ArrayList<>(referrals);
        }
    }

    private String numberOf(String key) {
        JsonObject p = profiles.get(key);
        return p == null ? null : p.get("ConsultantNumber").getAsString();
    }

    private BackOffice.Reply profile(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null) {
            return BackOffice.Reply.status(401);
        }
        if (!key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(403);
        }
        return BackOffice.Reply.json(200, profiles.get(key));
    }

    private BackOffice.Reply subscription(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null) {
            return BackOffice.Reply.status(401);
        }
        if (!call.params.get("number").equals(numberOf(key))) {
            return BackOffice.Reply.status(403);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("HasActiveSubscription", activeSubscriptions.contains(call.params.get("number")));
        return BackOffice.Reply.json(200, reply);
    }

    // TermsVersion names the version waiting for acceptance; it is empty once the consultant has
    // accepted the current one.
    private BackOffice.Reply terms(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null) {
            return BackOffice.Reply.status(401);
        }
        if (!key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(403);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("TermsVersion", termsVersion.equals(acceptedTerms.get(key)) ? "" : termsVersion);
        return BackOffice.Reply.json(200, reply);
    }

    private BackOffice.Reply acceptTerms(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null) {
            return BackOffice.Reply.status(401);
        }
        if (!key.equals(call.params.get("key"))) {
            return BackOffice.Reply.status(403);
        }
        acceptedTerms.put(key, termsVersion);
        return BackOffice.Reply.status(204);
    }

    private BackOffice.Reply refer(BackOffice.Call call) {
        String key = call.consultantKey();
        if (key == null) {
            return BackOffice.Reply.status(401);
        }
        if (!call.params.get("number").equals(numberOf(key))) {
            return BackOffice.Reply.status(403);
        }
        JsonObject referral;
        try {
            referral = JsonParser.parseString(call.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return BackOffice.Reply.status(400);
        }
        if (!referral.has("RefereeEmailAddress") || referral.get("RefereeEmailAddress").getAsString().isEmpty()) {
            return BackOffice.Reply.status(400);
        }
        referral.addProperty("ConsultantNumber", call.params.get("number"));
        referrals.add(referral);
        return BackOffice.Reply.status(201);
    }

    private BackOffice.Reply assetCatalog(BackOffice.Call call) {
        if (call.consultantKey() == null) {
            return BackOffice.Reply.status(401);
        }
        String base = "http://127.0.0.1:" + BackOffice.PORT + "/assets/";
        JsonArray all = new JsonArray();
        all.add(asset("terms", base + "terms.html"));
        all.add(asset("order_receipt_template", base + "receipt.html"));
        JsonArray images = new JsonArray();
        for (String size : new String[]{"med", "lrg", "xlrg"}) {
            images.add(group(size, asset("home", base + "home.jpg")));
        }
        JsonArray reply = new JsonArray();
        reply.add(group("all", all));
        reply.addAll(images);
        return BackOffice.Reply.json(200, reply);
    }

    private static JsonObject asset(String id, String url) {
        JsonObject a = new JsonObject();
        a.addProperty("Id", id);
        a.addProperty("Url", url);
        a.addProperty("LastModified", "2020-01-01T00:00:00Z");
        return a;
    }

    private static JsonObject group(String size, com.google.gson.JsonElement assets) {
        JsonObject g = new JsonObject();
        g.addProperty("DeviceScreenSize", size);
        if (assets.isJsonArray()) {
            g.add("Assets", assets);
        } else {
            JsonArray one = new JsonArray();
            one.add(assets);
            g.add("Assets", one);
        }
        return g;
    }

    private BackOffice.Reply asset(BackOffice.Call call) {
        String content = assets.get(call.params.get("name"));
        return content == null ? BackOffice.Reply.status(404)
                : new BackOffice.Reply(200, call.params.get("name").endsWith(".html")
                        ? "text/html; charset=utf-8" : "application/octet-stream", content);
    }
}
