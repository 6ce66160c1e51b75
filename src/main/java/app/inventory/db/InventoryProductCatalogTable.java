/*
 * Exposes inventory rows joined to their catalog rows as one queryable source for the app's
 * content provider, under its own URI and directory MIME type; the provider gets the join
 * expression in place of a table name, with no id column, projection map or grouping.
 */
package app.inventory.db;

import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import java.util.HashMap;

/**
 * Joins inventory products with their catalog products.
 *
 */
public class InventoryProductCatalogTable implements DbTable {
	public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/inventory_product_catalog_product");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" +  TordeRioDbProvider.getBaseContentType() + ".inventory_product_catalog_product";

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public String getTableName() {
		// Inner join: an inventory row with no catalog row whose ProductId equals its
		// inventoryProductId is left out of the results.
		return "inventory_product INNER JOIN catalog_product ON inventory_product.inventoryProductId = catalog_product.ProductId";
	}

	@Override
	public String getIdColumn() {
		return null;
	}

	@Override
	public HashMap<String, String> getProjectionMap() {
		return null;
	}

	@Override
	public String getGroupBy() {
		return null;
	}

	@Override
	public String getPath() {
		return "inventory_product_catalog_product";
	}
}
