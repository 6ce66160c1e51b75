/*
 * Builds a one-line display string and a geo map query from an Address2, and checks whether the
 * Google Maps package is installed. Both builders start with the street, then add city and region
 * code only when they are non-empty, each preceded by ", ". A null address gives null from both
 * builders.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import app.customers.model.Address2;

import com.torderio.marykayandroid.application.TordeRioApplication;

/**
 * Helper class to handle customer address related action.
 */
public class CustomerAddressUtils {

    /**
     * Return a single line style formatted address. Format rule:
     * <street>, <city>, <regionCode>
     */
    public static String getAddressLine(Address2 address) {
        if (address != null) {
            StringBuilder addressBuilder = new StringBuilder();
            addressBuilder.append(address.getStreet());
            // Example: street "1 Main St", city "" and region "TX" give "1 Main St, TX".
            if (!TextUtils.isEmpty(address.getCity())) {
                addressBuilder.append(", ").append(address.getCity());
            }
            if (!TextUtils.isEmpty(address.getRegionCode())) {
                addressBuilder.append(", ").append(address.getRegionCode());
            }
            return addressBuilder.toString();
        }
        return null;
    }

    /**
     * Create map Uri based on address.
     *
     * @return uri with format: "geo:0,0?q=<street>, <city>, <regionCode>&z=16"
     */
    public static String getMapsUri(Address2 address) {
        String addressUri = "geo:0,0?q=";
        if (address != null) {
            StringBuilder addressBuilder = new StringBuilder();
            // Joins the parts the same way getAddressLine does before encoding.
            addressBuilder.append(address.getStreet());
            if (!TextUtils.isEmpty(address.getCity())) {
                addressBuilder.append(", ").append(address.getCity());
            }
            if (!TextUtils.isEmpty(address.getRegionCode())) {
                addressBuilder.append(", ").append(address.getRegionCode());
            }

            // Uri.encode percent-encodes the joined address, so its spaces and commas cannot break
            // the query. "&z=16" is added after encoding, so it stays a separate parameter, e.g.
            // "geo:0,0?q=1%20Main%20St%2C%20TX&z=16".
            addressUri += Uri.encode(addressBuilder.toString()) + "&z=16";
            return addressUri;
        }
        return null;
    }

    // Check if google maps app is installed.
    public static boolean isGoogleMapsInstalled() {
        // Uses the application-wide context, so callers need not pass one.
        PackageManager pm = TordeRioApplication.getAppContext().getPackageManager();
        try {
            // Only whether the lookup succeeds matters: getPackageInfo throws
            // NameNotFoundException when the package is absent, and the returned info is
            // discarded.
            pm.getPackageInfo("com.google.android.apps.maps", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
