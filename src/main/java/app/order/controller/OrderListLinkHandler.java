/*
 * Sends deep links to the order list screen when the base canHandle2 check passes and the whole
 * path equals "/orders/". Because matches() spans the full path, "/orders/7" is rejected.
 */
package app.order.controller;

import android.app.Activity;
import android.net.Uri;

import app.deeplink.handler.AbstractUriHandler;

import com.torderio.marykayandroid.orders.ui.OrderListActivity;

import java.util.regex.Pattern;

public class OrderListLinkHandler extends AbstractUriHandler {
    private static final Pattern ORDER_PATH_PATTERN = Pattern.compile("/orders/");

    @Override
    public boolean canHandle(Uri uri) {
        return canHandle2(uri) && ORDER_PATH_PATTERN.matcher(uri.getPath()).matches();
    }

    @Override
    protected Class<? extends Activity> activityClass() {
        return OrderListActivity.class;
    }
}
