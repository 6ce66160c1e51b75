/*
 * Looks up a fixed event name for a category string, a view id or a fragment's simple name, and
 * passes it to logEvent. Values with no mapping are dropped without logging anything. trackFilter
 * and trackSearch attach the term as a single string parameter. trackOrder builds a parameter
 * bundle from an Order and adds a per-item array only for purchase events.
 */
package com.torderio.marykayandroid.analytics.firebase;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.IdRes;

import app.model.Product;
import app.order.model.Order;
import app.order.model.OrderItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.retinol.ui.RetinolDownloadFragment;
import com.torderio.marykayandroid.retinol.ui.RetinolReportFragment;
import com.torderio.marykayandroid.retinol.ui.RetinolTalkingFragment;

import java.util.ArrayList;

/**
 * Maps app identifiers to analytics event names. Every call goes through
 * TordeRioApplication.firebaseAnalytics, so TordeRioApplication.onCreate must have run first.
 */
public class AnalyticsEvents {
	/**
	 * Matches the exact, case-sensitive category key: "Body&Sun" logs body_and_sun and
	 * "Discontinued" logs discontinued_expired. Keys outside the ten cases log nothing. A null
	 * category throws NullPointerException, because a Java switch on a String calls hashCode on
	 * it.
	 */
	public static void trackCategory(String category) {
		switch(category) {
			case "SkinCare":
				AnalyticsEvents.logEvent("skin_care");
				break;
			case "Makeup":
				AnalyticsEvents.logEvent("makeup");
				break;
			case "NewProducts":
				AnalyticsEvents.logEvent("new_products");
				break;
			case "MKBestSellers":
				AnalyticsEvents.logEvent("best_sellers");
				break;
			case "Body&Sun":
				AnalyticsEvents.logEvent("body_and_sun");
				break;
			case "Gifts":
				AnalyticsEvents.logEvent("gifts");
				break;
			case "Fragrance":
				AnalyticsEvents.logEvent("fragrance");
				break;
			case "Mens":
				AnalyticsEvents.logEvent("mens");
				break;
			case "Literature":
				AnalyticsEvents.logEvent("literature");
				break;
			case "Discontinued":
				AnalyticsEvents.logEvent("discontinued_expired");
				break;
		}
	}

	/**
	 * Takes the id of the tapped profile section container. The retinol container logs the retinol
	 * start-date event rather than a cust_profile name, and any other id is ignored.
	 */
	public static void trackCustomerProfileSection(@IdRes int section) {
		switch(section) {
			case R.id.details_container:
				AnalyticsEvents.logEvent("cust_profile_details");
				break;
			case R.id.orders_container:
				AnalyticsEvents.logEvent("cust_profile_orders");
				break;
			case R.id.products_container:
				AnalyticsEvents.logEvent("cust_profile_products");
				break;
			case R.id.reminders_container:
				AnalyticsEvents.logEvent("cust_profile_reminders");
				break;
			case R.id.notes_container:
				AnalyticsEvents.logEvent("cust_profile_notes");
				break;
			case R.id.retinol_container:
				AnalyticsEvents.logEvent("add_retinol_start_date");
				break;
		}
	}

	/**
	 * Sends an event with no parameters. It throws NullPointerException if the static analytics
	 * field has not been assigned yet.
	 */
	public static void logEvent(String eventName) {
		TordeRioApplication.firebaseAnalytics.logEvent(eventName, null);
	}

	/**
	 * Used by trackOrder; params may be null, in which case the event carries no parameters, the
	 * same as the one-argument form.
	 */
	public static void logEvent(String eventName, Bundle params) {
		TordeRioApplication.firebaseAnalytics.logEvent(eventName, params);
	}

	/**
	 * Logs a filter event whose only parameter, filter_term, holds the given text.
	 */
	public static void trackFilter(String filter) {
		Bundle params = new Bundle();
		params.putString("filter_term", filter);
		TordeRioApplication.firebaseAnalytics.logEvent("filter", params);
	}

	/**
	 * Takes the id of the clicked home-screen button; for example, home_button_reports logs
	 * create_reports. Ids without a case log nothing.
	 */
	public static void trackHomeButton(@IdRes int button) {
		switch (button) {
			case R.id.home_button_catalog:
				AnalyticsEvents.logEvent("catalog");
				break;
			case R.id.home_button_6_things:
				AnalyticsEvents.logEvent("my_6_things");
				break;
			case R.id.home_button_inventory:
				AnalyticsEvents.logEvent("my_inventory");
				break;
			case R.id.home_button_customers:
				AnalyticsEvents.logEvent("customers");
				break;
			case R.id.home_button_notifications:
				AnalyticsEvents.logEvent("notifications");
				break;
			case R.id.home_button_orders:
				AnalyticsEvents.logEvent("orders");
				break;
			case R.id.home_button_reports:
				AnalyticsEvents.logEvent("create_reports");
				break;
			case R.id.home_button_settings:
				AnalyticsEvents.logEvent("settings");
				break;
		}
	}

	/**
	 * Compares screenName to each retinol fragment's simple class name, so "RetinolReportFragment"
	 * logs retiniz_reports. A null or unmatched name logs nothing, since equals with a null
	 * argument returns false. Renaming one of those fragment classes changes which string matches.
	 */
	public static void trackScreen(String screenName) {
		if(RetinolDownloadFragment.class.getSimpleName().equals(screenName)){
			logEvent("retiniz_downloads");
		} else if(com.torderio.marykayandroid.retinol.ui.RetinolReportFragment.class.getSimpleName().equals(screenName)){
			logEvent("retiniz_reports");
		} else if(com.torderio.marykayandroid.retinol.ui.RetinolTalkingFragment.class.getSimpleName().equals(screenName)){
			logEvent("retiniz_disc_guide");
		}
	}

	/**
	 * Logs a search event with the term stored under search_term.
	 */
	public static void trackSearch(String searchTerm) {
		Bundle params = new Bundle();
		params.putString("search_term", searchTerm);
		TordeRioApplication.firebaseAnalytics.logEvent("search", params);
	}

	/**
	 * Builds one event for the given order, using the event name the caller supplies. A null order
	 * returns early and logs nothing.
	 */
	public static void trackOrder(String event, Order order){
	    if(order == null){
	        return;
        }
        Bundle params = new Bundle();

	    // A null guid becomes an empty string, so the transaction id parameter is always present.
	    params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, (order.getOrderGuid() != null) ? order.getOrderGuid() : "");
	    params.putDouble(FirebaseAnalytics.Param.VALUE, order.getEstimatedRetailTotal());
	    params.putDouble(FirebaseAnalytics.Param.TAX, order.getTax());
        params.putString(FirebaseAnalytics.Param.ITEM_BRAND, "ExampleBrand");
        params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");

        // Only purchase events carry the item list; any other event name gets just the order-level
        // fields above. order.getItems() must not return null here.
        if(FirebaseAnalytics.Event.PURCHASE.equals(event)){
            ArrayList<Bundle> items = new ArrayList<>();
            if(!order.getItems().isEmpty()){
                // Null entries are skipped. An item whose product is null is still added, but
                // without category, name and price. For example, an order with two items, one of
                // them null, yields an array of one bundle.
                for(OrderItem i : order.getItems()){
                    if(i == null){
                        continue;
                    }
                    Bundle item = new Bundle();

                    item.putString(FirebaseAnalytics.Param.ITEM_ID, (i.getPartNumber() != null) ? i.getPartNumber() : "");

                    item.putString(FirebaseAnalytics.Param.ITEM_BRAND, "ExampleBrand");
                    item.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
                    item.putLong(FirebaseAnalytics.Param.QUANTITY, i.getQuantity());

                    Product product = i.getProduct();

                    if(product != null){
                        item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, (product.getCategory() != null) ? product.getCategory() : "");
                        item.putString(FirebaseAnalytics.Param.ITEM_NAME, (product.getFullDisplayName() != null) ? product.getFullDisplayName() : "");
                        item.putDouble(FirebaseAnalytics.Param.PRICE, product.getPrice());
                    }

                    items.add(item);
                }
            }
            // An order with no items still gets an empty array under the items key.
            params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items.toArray(new Parcelable[items.size()]));


        }
        logEvent(event, params);
    }
}
