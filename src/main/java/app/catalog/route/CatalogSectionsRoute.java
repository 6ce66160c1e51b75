/*
 * Routes a deep-link URI to CatalogSectionsActivity when canHandle2 passes and the path is exactly
 * /product_catalog/. matches() checks the whole path, so any trailing segment or a missing slash
 * fails.
 */
package app.catalog.route;

import android.app.Activity;
import android.net.Uri;

import com.torderio.marykayandroid.catalog.ui.CatalogSectionsActivity;

import app.deeplink.handler.AbstractUriHandler;

import java.util.regex.Pattern;

public class CatalogSectionsRoute extends AbstractUriHandler {

    private static final Pattern pattern = Pattern.compile("/product_catalog/");

    @Override
    public boolean canHandle(final Uri uri) {
        return canHandle2(uri) && pattern.matcher(uri.getPath()).matches();
    }

    @Override
    protected Class<? extends Activity> activityClass() {
        return CatalogSectionsActivity.class;
    }

}
