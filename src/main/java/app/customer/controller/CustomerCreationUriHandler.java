/*
 * Builds deep-link URIs for the customer-creation screen and recognizes incoming ones, naming
 * CustomerCreationActivity to AbstractUriHandler as the screen to open. A URI matches only when
 * canHandle2 from the base class agrees and the path matches exactly.
 */
package app.customer.controller;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.torderio.marykayandroid.customers.ui.CustomerCreationActivity;

import app.deeplink.handler.AbstractUriHandler;

import java.util.regex.Pattern;

public class CustomerCreationUriHandler extends AbstractUriHandler {
    private static final Pattern pathPattern = Pattern.compile("/customer_creation/");

    public static Uri createUri() {
        return createUriWithContactId(null);
    }

    /**
     * A null or empty contactId gives the bare customer_creation/ path. A value such as "42" adds
     * the query contact_id=42.
     */
    public static Uri createUriWithContactId(String contactId) {
        if (!TextUtils.isEmpty(contactId)) {
            return AbstractUriHandler.baseUri()
                    .appendEncodedPath("customer_creation/")
                    .appendQueryParameter("contact_id", contactId)
                    .build();
        }
        return AbstractUriHandler.baseUri()
                .appendEncodedPath("customer_creation/")
                .build();
    }

    @Override
    public boolean canHandle(Uri uri) {
        // matches() needs the whole path, so "/customer_creation" without the trailing slash
        // fails, and query parameters never reach getPath().
        return canHandle2(uri) && pathPattern.matcher(uri.getPath()).matches();
    }

    @Override
    protected Class<? extends Activity> activityClass() {
        return CustomerCreationActivity.class;
    }
}
