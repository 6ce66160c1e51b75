/*
 * Recognizes deep-link URIs for the customer list and names CustomerListActivity as their target;
 * it builds no URIs itself.
 */
package app.customer.controller;

import android.app.Activity;
import android.net.Uri;

import com.torderio.marykayandroid.customers.ui.CustomerListActivity;

import app.deeplink.handler.AbstractUriHandler;

import java.util.regex.Pattern;

public class CustomerListUriHandler extends AbstractUriHandler {
    private static final Pattern pathPattern = Pattern.compile("/customers/");

    @Override
    public boolean canHandle(Uri uri) {
        // The path must equal "/customers/" exactly, trailing slash included, and canHandle2 must
        // also agree.
        return canHandle2(uri) && pathPattern.matcher(uri.getPath()).matches();
    }

    @Override
    protected Class<? extends Activity> activityClass() {
        return CustomerListActivity.class;
    }
}
