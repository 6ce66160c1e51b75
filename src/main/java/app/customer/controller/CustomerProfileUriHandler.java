/*
 * Builds and recognizes deep-link URIs for a single customer's profile, whose target is
 * CustomerProfileActivity.
 */
package app.customer.controller;

import android.app.Activity;
import android.net.Uri;

import com.torderio.marykayandroid.customers.ui.CustomerProfileActivity;

import app.deeplink.handler.AbstractUriHandler;

import java.util.regex.Pattern;

public class CustomerProfileUriHandler extends AbstractUriHandler {
    private static final Pattern pathPattern = Pattern.compile("/customer_profile/");

    /**
     * customerGuid goes in as the customer_guid query parameter, encoded by appendQueryParameter.
     * For example, "abc" yields a path of customer_profile/ with the query customer_guid=abc.
     */
    public static Uri createUri(String customerGuid) {
        return AbstractUriHandler.baseUri()
                .appendEncodedPath("customer_profile/")
                .appendQueryParameter("customer_guid", customerGuid)
                .build();
    }

    @Override
    public boolean canHandle(Uri uri) {
        // Only a path of exactly "/customer_profile/" passes; the query takes no part in the
        // match.
        return canHandle2(uri) && pathPattern.matcher(uri.getPath()).matches();
    }

    @Override
    protected Class<? extends Activity> activityClass() {
        return CustomerProfileActivity.class;
    }
}
