/*
 * Routes a deep-link URI to CatalogCategoriesActivity when canHandle2 passes and the path equals
 * /catalog_category_list/ exactly. matches() needs the whole path to match, so a missing trailing
 * slash or an extra segment fails.
 */
package app.catalog.route;

import android.app.Activity;
import android.net.Uri;

import com.torderio.marykayandroid.catalog.ui.CatalogCategoriesActivity;

import app.deeplink.handler.AbstractUriHandler;

import java.util.regex.Pattern;

public class CatalogCategoryRoute extends AbstractUriHandler {

    private static final Pattern pattern = Pattern.compile("/catalog_category_list/");

    @Override
    public boolean canHandle(final Uri uri) {
        return canHandle2(uri) && pattern.matcher(uri.getPath()).matches();
    }

    @Override
    protected Class<? extends Activity> activityClass() {
        return CatalogCategoriesActivity.class;
    }
}
