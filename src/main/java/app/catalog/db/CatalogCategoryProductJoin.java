/*
 * Describes a read-only view that joins catalog_category_product rows to catalog_product rows and
 * exposes it under its own content URI and directory MIME type. getTableName returns the join text
 * in place of a table name, so a query built on it sees the columns of both tables.
 */
package app.catalog.db;

import android.net.Uri;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import java.util.HashMap;

public class CatalogCategoryProductJoin implements DbTable {
    public static final Uri contentUri = Uri.parse(TordeRioDbProvider.getBaseUri() +
            "/catalog_category_product_catalog_product");
    public static final String contentType = "vnd.android.cursor.dir/" +
            TordeRioDbProvider.getBaseContentType() + ".catalog_category_product_catalog_product";

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public String getGroupBy() {
        return null;
    }

    @Override
    public String getPath() {
        return "catalog_category_product_catalog_product";
    }

    @Override
    public HashMap<String, String> getProjectionMap() {
        return null;
    }

    @Override
    public String getIdColumn() {
        return null;
    }

    @Override
    public String getTableName() {
        // A row pairs only when both ProductId and PartNumber match, so a product with the same
        // ProductId but another PartNumber is left out.
        return "catalog_category_product INNER JOIN catalog_product ON " +
                "catalog_category_product.ProductId = catalog_product.ProductId AND " +
                "catalog_category_product.PartNumber = catalog_product.PartNumber";
    }
}
