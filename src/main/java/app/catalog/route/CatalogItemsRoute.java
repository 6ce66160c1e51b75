/*
 * Routes a deep-link URI to CatalogItemsActivity when canHandle2 accepts it and its path is
 * exactly /catalog_items/. matches() checks the whole path, so /catalog_items without the slash,
 * or /catalog_items/5, is rejected.
 */
package app.catalog.route;

import android.app.Activity;
import android.net.Uri;

import com.torderio.marykayandroid.catalog.ui.CatalogItemsActivity;

import app.deeplink.handler.AbstractUriHandler;

import java.util.regex.Pattern;

public class CatalogItemsRoute extends AbstractUriHandler {

    private static final Pattern pattern = Pattern.compile("/catalog_items/");

    @Override
    public boolean canHandle(final Uri uri) {
        // The pattern is only checked when canHandle2 returns true.
        return canHandle2(uri) && pattern.matcher(uri.getPath()).matches();
    }

    @Override
    protected Class<? extends Activity> activityClass() {
        return CatalogItemsActivity.class;
    }
}
