package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Firebase Analytics: records the events and the user id, sends nothing. */
public final class FirebaseAnalytics {

    public static final class Event {
        public static final String PURCHASE = "purchase";
    }

    public static final class Param {
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";
        public static final String TAX = "tax";
        public static final String ITEM_BRAND = "item_brand";
        public static final String CURRENCY = "currency";
        public static final String ITEM_ID = "item_id";
        public static final String QUANTITY = "quantity";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
        public static final String ITEMS = "items";
    }

    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private String userId;

    private FirebaseAnalytics() {
    }

    /**
     * The context argument is ignored in this stub, while the real getInstance uses it to set up
     * the SDK.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only keeps the pair in memory; the real logEvent queues the event for upload to Analytics.
     */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params));
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized List<Pair<String, Bundle>> getEvents() {
        return new ArrayList<>(events);
    }
}
