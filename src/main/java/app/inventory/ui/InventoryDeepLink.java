/*
 * Routes deep-link URIs to InventoryActivity when the inherited canHandle2 check passes and the
 * whole path is exactly "/inventory/", since matches() tests the full string.
 */
package app.inventory.ui;

import android.app.Activity;
import android.net.Uri;

import app.deeplink.handler.AbstractUriHandler;
import com.torderio.marykayandroid.inventory.ui.InventoryActivity;

import java.util.regex.Pattern;

public class InventoryDeepLink extends AbstractUriHandler {

	private static final Pattern INVENTORY_PATTERN = Pattern.compile("/inventory/");

	@Override
	public boolean canHandle(final Uri uri) {
		return canHandle2(uri) && INVENTORY_PATTERN.matcher(uri.getPath()).matches();
	}

	@Override
	protected Class<? extends Activity> activityClass() {
		return InventoryActivity.class;
	}
}
