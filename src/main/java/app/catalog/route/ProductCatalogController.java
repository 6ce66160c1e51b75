/*
 * Keeps a local copy of a product catalog in content-provider tables and fills it from a remote
 * API fetched with OkHttp. Local reads go through queryOrNull, raw SQL or table URIs, and turn
 * cursor rows into Product, Category or RecentSearch objects. Customer product lists from the API
 * are matched against the locally stored catalog_product rows through getProductByIdAndPart, so
 * the catalog must already be saved for those lookups to find anything. Each list is then stored
 * by saveCustomerPurchases under a numeric product type: 0 for reorder, 1 for previously
 * purchased, 2 for recommended and 3 for wishlist. API methods return null when offline or when a
 * request fails, and the tracked ones throw AuthException on HTTP 401.
 */
package app.catalog.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import app.analytics2.DynatraceActionTracker;
import app.api.product.BestSellersRequest;
import app.api.product.CatalogRequest;
import app.api.product.CatalogVersionRequest;
import app.api.product.PreviouslyPurchasedRequest;
import app.api.product.RecommendedRequest;
import app.api.product.ReorderRequest;
import app.api.product.WishlistRequest;
import app.auth.model.AuthException;
import app.base.ContentResolverBase;
import app.carton.model.Carton;
import app.carton.model.CartonProduct;
import app.catalog.db.CatalogCategoryProductJoin;
import app.catalog.db.CatalogCategoryProductTable;
import app.catalog.db.CatalogCategoryTable;
import app.catalog.db.CatalogProductTable;
import app.catalog.db.CustomerProductsTable;
import app.catalog.db.ProductVersionTable;
import app.model.Category;
import app.model.CustomerProduct;
import app.model.Product;
import app.model.ProductPart;
import app.model.ProductRef;
import app.search.db.RecentSearchTable;
import app.search.model.RecentSearch;
import app.search.model.SearchResultItem;
import app.util.misc.DateUtils2;
import app.util.misc.StringUtils;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits queryOrNull, deleteRows, bulkInsert2, getRepository and getContext from
 * ContentResolverBase, and holds no state of its own beyond what the base keeps.
 */
public class ProductCatalogController extends ContentResolverBase {
	/**
	 * Log tag used by the three tracked API methods when they log a caught exception.
	 */
	private static final String TAG = "d";

	/**
	 * The context goes to the base class and is read back through getContext to load the
	 * unknown-product display name.
	 */
	public ProductCatalogController(Context mContext) {
		super(mContext);
	}

	/**
	 * Returns a cursor for a catalog product search over products that expired
	 * no earlier than one year ago
	 */
	private Cursor querySearchCursor(String search, String recentSearchKey) {
		// recentSearchKey must not be null, because equals is called on it; searchProducts passes
		// an empty string to get a plain search.
		boolean noCostSamples = recentSearchKey.equals("NoCostSamples");

		String noCostClause = "";

		if (noCostSamples) {
			// Narrows results to items that are free for CDS, not paid and priced at zero, which
			// is stricter than the filter in getNoCostSamples.
			noCostClause = " and (cp.CdsFree = 1 and cp.CdsPaid = 0 and cp.Price = 0)";
		}

		// The cutoff is inlined into the SQL as epoch milliseconds, so this comparison assumes
		// ExpirationDate holds the same unit.
		Calendar oneYearAgo = Calendar.getInstance();
		oneYearAgo.add(Calendar.YEAR, -1);
		// The left self-join looks for a row with the same ProductId and a later ExpirationDate;
		// when there is none, cpi.ProductId, aliased "last", is null, which marks cp as the newest
		// version of that product. Rows are sorted with CDS-available items first, then by name.
		String sql = "select "
				+ "cp.DisplayName, cp.DisplayPartNumber, cp.Price, cp.ProductId, cp.ShadeName, cp.PartNumber, cp.AvailableForCDS, cpi.ProductId as last from "
				+ "catalog_product" + " cp " + " left join (select * from catalog_product) " + "cpi on cpi.ProductId = cp.ProductId "
				+ "and cpi.ExpirationDate > cp.ExpirationDate " + "" + "where " + oneYearAgo.getTime().getTime() + " <= cp.ExpirationDate and "
				+ " (cp.DisplayName like ?" + " or cp.DisplayPartNumber like ? or cp.ShadeName like ?"
				+ ") " + noCostClause + " order by cp.AvailableForCDS desc, cp.DisplayName asc";

		// The same substring pattern is bound to all three LIKE placeholders, for example "gloss"
		// becomes "%gloss%"; any % or _ typed by the user also acts as a wildcard.
		String pattern = "%" + search + "%";

		return queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, sql, new String[] { pattern, pattern, pattern }, null);
	}

	/**
	 * Two entries count as the same when both ProductId and PartNumber match; an entry whose
	 * product is null never matches anything, so unresolved entries are never treated as
	 * duplicates.
	 */
	private boolean containsProduct(List<CustomerProduct> products, CustomerProduct aProduct) {
		for (CustomerProduct product : products) {
			if (product.getProduct() != null && aProduct.getProduct() != null
					&& product.getProduct().getProductId().equals(aProduct.getProduct().getProductId())
					&& product.getProduct().getPartNumber().equals(aProduct.getProduct().getPartNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds one category-product join row that links the category's id to the product's id and
	 * part number, and appends it to the shared list for a later bulk insert.
	 */
	private void addCategoryProductValues(List<ContentValues> values, Category category, ProductRef productRef) {
		ProductPart aProduct = new ProductPart();
		aProduct.setId(category.getId());
		aProduct.setProductId(productRef.getProductId());
		aProduct.setPartNumber(productRef.getPartNumber());
		values.add(aProduct.getValues());
	}

	/**
	 * The id "NoCostSamples", in any letter case, is diverted to getNoCostSamples. Other ids
	 * select join rows for that category, ordered by ConsultantProductRank and then DisplayName; a
	 * null cursor yields an empty list.
	 */
	public List<Product> getProductsById(String id) {
		List<Product> results = new ArrayList<Product>();

		if (id.equalsIgnoreCase("NoCostSamples")) {
			return getNoCostSamples();
		}

		Cursor cursor = queryOrNull(
				CatalogCategoryProductJoin.contentUri,
				null,
				"Id = ?", new String[] { id }, "ConsultantProductRank, DisplayName");
		if (cursor != null) {
			results = new ArrayList<Product>();
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				results.add(Product.fromCursor(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return results;
	}

	/**
	 * Returns null when offline, on a non-401 error status, on an IO or JSON failure, or when the
	 * body is the literal text "null". A 401 throws AuthException, which these catch clauses do
	 * not intercept, while the finally block still ends the tracker action.
	 */
	public List<Product> getProductListFromApi(BestSellersRequest.ProductListKind kind) throws AuthException {
		List<Product> productList = null;

		if (!getRepository().isNetworkAvailable()) {
			return productList;
		}

		DynatraceActionTracker tracker = new DynatraceActionTracker("ProductCatalogController");
		tracker.reportValue("Method: ", "getProductListFromApi");
		BestSellersRequest request = new BestSellersRequest(getRepository(), kind, tracker.action);
		tracker.reportValue("Request: ", request.request.toString());

		int responseCode;
		Response response = null;
		try {
			response = request.getBody();

			if (response.isSuccessful()) {
				// The body is read into a string once, because an OkHttp body can only be consumed
				// once; that same string is then sent to the tracker and to the parser.
				String body = response.body().string();
				tracker.reportResponse(response, body);
				// The server can answer with the bare text "null", which JSONArray would reject.
				if (!"null".equals(body)) {
					productList = Product.parseProducts(new JSONArray(body));
				}
			} else {
				responseCode = response.code();
				String errorMessage = "response failed:" + responseCode;

				if (responseCode == 401) {
					throw new AuthException();
				}
			}
		} catch (IOException | JSONException reponseException) {
			Log.e(TAG, "Caught IOException", reponseException);
			tracker.reportValue("Exception: ", reponseException.toString());
		} finally {
			tracker.endAction();
			// string() has already closed a consumed body, so closing it again here is harmless;
			// the call matters on the error paths, where the body was never read.
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}

		return productList;
	}

	/**
	 * Selects products flagged CdsFree and AvailableForCDS, ordered by PartNumber; unlike the
	 * search filter, it does not look at CdsPaid or Price.
	 */
	public List<Product> getNoCostSamples() {
		List<Product> results = new ArrayList<Product>();

		Cursor cursor = queryOrNull(
				CatalogProductTable.contentUri,
				null,
				"CdsFree = ? and AvailableForCDS = ? ", new String[] { "1", "1" },
				"PartNumber");
		if (cursor != null) {
			results = new ArrayList<Product>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				results.add(Product.fromCursor(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return results;
	}

	/**
	 * Turns each search row into a product result item. The final flag is 1 when the row is the
	 * newest version of its product ("last" is null) and 0 otherwise. A row missing any expected
	 * column makes getColumnIndexOrThrow throw IllegalArgumentException, and that row is skipped.
	 */
	public List<SearchResultItem> getSearchResults(String userQuery, String recentSearchKey) {
		List<SearchResultItem> returnList = new ArrayList<SearchResultItem>();
		Cursor cursor = querySearchCursor(userQuery, recentSearchKey);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				try {
					String shadeName, label;
					// reconstruct display name
					shadeName = cursor.getString(cursor.getColumnIndexOrThrow("ShadeName"));
					label = cursor.getString(cursor.getColumnIndexOrThrow("DisplayName")) + ": "
							+ cursor.getString(cursor.getColumnIndexOrThrow("DisplayPartNumber"));
					// A shade stored as the text "null" is treated as absent. With a shade the
					// label reads like "Lip Gloss: Rose 12345", and without one like "Lip Gloss:
					// 12345".
					if (shadeName != null && !"null".equalsIgnoreCase(shadeName)) {
						label = cursor.getString(cursor.getColumnIndexOrThrow("DisplayName")) + ": "
								+ cursor.getString(cursor.getColumnIndexOrThrow("ShadeName")) + " "
								+ cursor.getString(cursor.getColumnIndexOrThrow("DisplayPartNumber"));
					}
					SearchResultItem resultItem = new SearchResultItem(SearchResultItem.SearchItemType.PRODUCT, label,
							cursor.getString(cursor.getColumnIndexOrThrow("ProductId")),
							cursor.getString(cursor.getColumnIndexOrThrow("PartNumber")),
							cursor.getInt(cursor.getColumnIndexOrThrow("AvailableForCDS")) == 1,
							cursor.getString(cursor.getColumnIndexOrThrow("last")) == null ? 1L : 0L);

					returnList.add(resultItem);
				} catch (IllegalArgumentException ignore) {
				}
			}
			cursor.close();
		}

		return returnList;
	}

	/**
	 * In sample mode, product rows must be free and not paid for CDS. Otherwise the joined
	 * category row's id must equal the id of a catalog_category_product row whose ProductId is the
	 * id argument and whose PartNumber is consultantPartNumber. Only the first matching row is
	 * returned, and null when nothing matches.
	 */
	public Product getProductDetail(String productId, String partNumber, boolean recommendedSampleOnly, String id, String consultantPartNumber) {
		String clauseAddition = "";

		if (recommendedSampleOnly) {
			clauseAddition = " and CdsFree = 1 and CdsPaid = 0";
		} else {
			clauseAddition = " and ccp.id = (select id from catalog_category_product where ProductId = ? and PartNumber = ?)";
		}

		String sql = "select cp.* from catalog_product cp " + " left join catalog_category_product ccp on cp.ProductId = ccp.ProductId and cp.PartNumber = ccp.PartNumber " + " where cp.ProductId = ? and cp.PartNumber = ? " + clauseAddition;

		Product result = null;

		String[] selectionArgs;

		// The number of arguments must match the placeholders: two for the sample clause, and four
		// when the subquery adds its own two.
		if (recommendedSampleOnly) {
			selectionArgs = new String[] { productId, partNumber };
		} else {
			selectionArgs = new String[] { productId, partNumber, id, consultantPartNumber };
		}

		Cursor cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, sql, selectionArgs, null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				result = Product.fromCursor(cursor);
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns up to 20 recent product searches and deletes older ones
	 */
	public List<RecentSearch> getRecentSearches() {
		List<RecentSearch> results = new ArrayList<RecentSearch>();

		Cursor cursor = queryOrNull(
				RecentSearchTable.CONTENT_URI,
				null,
				"type = ?", new String[] { Integer.toString(3) }, "lastSearchTime"
						+ " DESC");
		int row = 0;
		int count = 0;
		long lastUsed = 0;
		if (cursor != null) {
			count = cursor.getCount();
			// Rows that fail to parse are skipped through continue without advancing row, so they
			// do not count toward the 20.
			while (cursor.moveToNext() && row < 20) {
				try {
					results.add(RecentSearch.fromCursor(cursor));
				} catch (IllegalArgumentException ignore) {
					continue;
				}

				try {
					// lastUsed ends as the timestamp of the last kept row. For example, with 25
					// rows it ends at the 20th newest, and the strict "<" below deletes only rows
					// older than that, keeping any that share its timestamp.
					lastUsed = cursor.getLong(cursor.getColumnIndexOrThrow("lastSearchTime"));
				} catch (IllegalArgumentException ignore) {
				}
				row++;
			}
			cursor.close();

			// count includes rows that failed to parse, so pruning can run even when fewer than 20
			// results come back.
			if (count > 20) {
				// delete rows past the 20th row (indicated by lastUsed)
				String whereClause = "lastSearchTime" + " < ? AND " + "type" + " = ?";
				String[] whereArgs = { Long.toString(lastUsed), Integer.toString(3) };

				deleteRows(RecentSearchTable.CONTENT_URI, whereClause, whereArgs);
			}
		}

		return results;
	}

	/**
	 * Determines if there are any products in the local copy of the catalog
	 * 
	 * @return true if catalog_product has no rows
	 */
	public boolean isProductCatalogEmpty() {
		// Every row is selected only to read the count. A null cursor is reported as empty.
		String sql = "select * from " + "catalog_product" + ";";

		Cursor cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, sql, null, null);

		boolean isEmpty = true;

		if (cursor != null) {
			int count = cursor.getCount();

			cursor.close();

			isEmpty = (count == 0);
		}

		return isEmpty;
	}

	/**
	 * Resolves any CartonProduct relationships to Product objects
	 * 
	 * @param carton
	 *            Carton
	 */
	public void resolveProductDetails(Carton carton) {
		int quantity = 0;
		if (carton.getStatus() == Carton.CartonStatus.VALID) {
			for (CartonProduct product : carton.getProducts()) {
				quantity = quantity + product.getQuantity();
				String where = "PartNumber" + " = ? or " + "ProductId" + " = ? or " + "DisplayPartNumber" + " = ?";
				String[] whereArgs = new String[] { product.getPartNumber(), product.getPartNumber(), product.getPartNumber() };

				Cursor cursor = queryOrNull(CatalogProductTable.contentUri, null, where, whereArgs, "ExpirationDate" + " DESC");
				if (cursor != null) {
					if (cursor.moveToNext()) {
						product.setOwner(Product.fromCursor(cursor));
					} else {
						// When nothing matches, a placeholder Product with ProductId "-1" and the
						// unknown-product name is attached, and the whole carton is marked
						// shipped.
						Product productJson = new Product();
						productJson.setDisplayName(getContext().getString(R.string.unknown_product_display_name));
						productJson.setProductId(String.valueOf(-1));
						productJson.setDisplayPartNumber(product.getPartNumber());
						product.setOwner(productJson);
						carton.setShipped(true);
					}

					cursor.close();
				} else {
					// A null cursor is handled the same way as no match: the placeholder product
					// is attached and the carton is marked shipped.
					Product productJson = new Product();
					productJson.setDisplayName(getContext().getString(R.string.unknown_product_display_name));
					productJson.setProductId(String.valueOf(-1));
					productJson.setDisplayPartNumber(product.getPartNumber());
					product.setOwner(productJson);
					carton.setShipped(true);
				}

			}
		}
		carton.setCount(quantity);
	}

	/**
	 * Takes a List&lt;Category&gt; and saves to the database
	 * 
	 * @param categories
	 *            List of Category objects to save
	 */
	public void saveProductCatalog(List<Category> categories) {
		List<ContentValues> cats = new ArrayList<ContentValues>();
		List<ContentValues> prefs = new ArrayList<ContentValues>();

		// A null list still reaches both bulk inserts, just with empty arrays.
		if (categories != null) {
			// for each category, gather ContentValues to ultimately perform a bulk
			// insert
			for (Category category : categories) {
				cats.add(category.getValues());

				if (category.getProducts() != null) {
					// Each ProductRef in a category adds one join row, so a product listed under
					// two categories is stored twice, once per category id.
					for (ProductRef productRef : category.getProducts()) {
						addCategoryProductValues(prefs, category, productRef);
					}
				}
			}
		}

		// Save Categories
		bulkInsert2(CatalogCategoryTable.contentUri, cats.toArray(new ContentValues[cats.size()]));

		// Save Category / Product join
		bulkInsert2(CatalogCategoryProductTable.contentUri, prefs.toArray(new ContentValues[prefs.size()]));
	}

	/**
	 * Replaces the stored customer products of one product type
	 * 
	 * @param customerPurchases
	 *            List of CustomerProduct objects to save
	 * @param productType
	 *            product type of the saved rows
	 */
	public void saveCustomerPurchases(String customerGuid, List<CustomerProduct> customerPurchases, int productType) {
		List<ContentValues> prefs = new ArrayList<ContentValues>();

		for (CustomerProduct cp : customerPurchases) {
			if (cp.getProduct() != null) {
				cp.setProductType(productType);

				prefs.add(cp.toContentValues(customerGuid));
			}
		}

		// The delete runs even when prefs is empty, so an empty list clears this customer's rows
		// of that type.
		deleteRows(CustomerProductsTable.contentUri, "customerGuid" + " = ?" + " AND "
				+ "productType" + " = ?", new String[] { customerGuid, String.valueOf(productType) });

		// Save CustomerProducts
		bulkInsert2(CustomerProductsTable.contentUri, prefs.toArray(new ContentValues[prefs.size()]));

	}

	/**
	 * Takes a List&lt;Product&gt; and saves to the database
	 * 
	 * @param products
	 *            List of Product objects to save
	 */
	public void saveProducts(List<Product> products) {
		if (products != null) {
			List<ContentValues> cv = new ArrayList<ContentValues>();

			for (Product product : products) {
				product.setDisplayName(StringUtils.normalize(product.getFullDisplayName()));
				cv.add(product.getValues());
			}

			// Save Products
			bulkInsert2(CatalogProductTable.contentUri, cv.toArray(new ContentValues[cv.size()]));
		}
	}

	/**
	 * Empties the category, category-product, product and product-version tables, with no filter
	 * on any of them.
	 */
	public void clearCatalogTables() {
		deleteRows(CatalogCategoryTable.contentUri, null, null);
		deleteRows(CatalogCategoryProductTable.contentUri, null, null);
		deleteRows(CatalogProductTable.contentUri, null, null);
		deleteRows(ProductVersionTable.contentUri, null, null);
	}

	/**
	 * Each element's nested "Product" object supplies ProductId and PartNumber for a local lookup,
	 * and the results are saved as type 1. Returns null when offline, on a non-success status, on
	 * an IO error, or on an empty or "null" body.
	 */
	public List<CustomerProduct> fetchPreviouslyPurchasedFromApi(String customerGuid) {
		List<CustomerProduct> products = null;

		if (!getRepository().isNetworkAvailable()) {
			return products;
		}

		PreviouslyPurchasedRequest request = new PreviouslyPurchasedRequest(getRepository(), customerGuid);

		int responseCode;
		Response response = null;
		try {
			response = request.getBody();

			String body;

			if (response.isSuccessful()) {
				body = response.body().string();

				if (!TextUtils.isEmpty(body) && !"null".equalsIgnoreCase(body)) {
					JSONArray jarray;
					try {
						// If parsing fails partway through the loop, the save is skipped and the
						// partly filled list is returned. If the JSONArray constructor itself
						// fails, products stays null.
						jarray = new JSONArray(body);
						products = new ArrayList<CustomerProduct>();
						for (int i = 0; i < jarray.length(); i++) {
							JSONObject productObj = ((JSONObject) jarray.getJSONObject(i)).getJSONObject("Product");
							CustomerProduct customerProduct = new CustomerProduct();
							// The lookup returns null for a product absent from the local catalog;
							// that entry is still returned but is not saved.
							customerProduct.setProduct(getProductByIdAndPart(productObj.getString("ProductId"), productObj.getString("PartNumber")));
							products.add(customerProduct);
						}

						saveCustomerPurchases(customerGuid, products, 1);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

			} else {
				responseCode = response.code();
				String errorMessage = "response failed:" + responseCode;
				return null;
			}
		} catch (IOException reponseException) {
			reponseException.printStackTrace();
			return null;
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}

		return products;
	}

	/**
	 * Uses the recommended-products request. Each top-level element holds a "Products" array, and
	 * items repeated across or within groups are added once. The list is saved as type 2.
	 */
	public List<CustomerProduct> fetchPurchasedFromApi(String customerGuid) {
		List<CustomerProduct> products = null;

		if (!getRepository().isNetworkAvailable()) {
			return products;
		}

		RecommendedRequest request = new RecommendedRequest(getRepository(), customerGuid);

		int responseCode;
		Response response = null;
		try {
			response = request.getBody();

			String body;

			if (response.isSuccessful()) {
				body = response.body().string();

				if (!TextUtils.isEmpty(body) && !"null".equalsIgnoreCase(body)) {
					JSONArray jarray;
					try {
						jarray = new JSONArray(body);
						products = new ArrayList<CustomerProduct>();
						for (int i = 0; i < jarray.length(); i++) {
							JSONArray productsArray = ((JSONObject) jarray.getJSONObject(i)).getJSONArray("Products");

							for (int j = 0; j < productsArray.length(); j++) {
								CustomerProduct customerProduct = new CustomerProduct();
								customerProduct.setProduct(getProductByIdAndPart(productsArray.getJSONObject(j).getString("ProductId"), productsArray
										.getJSONObject(j).getString("PartNumber")));
								// Duplicates are decided by ProductId and PartNumber after the
								// local lookup, so items that did not resolve are never merged.
								if (!containsProduct(products, customerProduct)) {
									products.add(customerProduct);
								}
							}
						}

						saveCustomerPurchases(customerGuid, products, 2);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				responseCode = response.code();
				String errorMessage = "response failed:" + responseCode;
				return null;
			}
		} catch (IOException reponseException) {
			reponseException.printStackTrace();
			return null;
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}

		return products;
	}

	/**
	 * Each element carries a nested "Product" and an ISO 8601 "ReorderDate", whose
	 * epoch-millisecond value is stored on the item. The list is saved as type 0.
	 */
	public List<CustomerProduct> fetchReorderFromApi(String customerGuid) {
		List<CustomerProduct> products = null;

		if (!getRepository().isNetworkAvailable()) {
			return products;
		}

		ReorderRequest request = new ReorderRequest(getRepository(), customerGuid);

		int responseCode;
		Response response = null;
		try {
			response = request.getBody();

			String body;

			if (response.isSuccessful()) {
				body = response.body().string();

				if (!TextUtils.isEmpty(body) && !"null".equalsIgnoreCase(body)) {
					JSONArray jarray;
					try {
						// The list is created before the body is parsed, so malformed JSON here
						// returns an empty list rather than null.
						products = new ArrayList<CustomerProduct>();
						jarray = new JSONArray(body);
						for (int i = 0; i < jarray.length(); i++) {

							CustomerProduct customerProduct = new CustomerProduct();
							customerProduct.setProduct(getProductByIdAndPart(jarray.getJSONObject(i).getJSONObject("Product").getString("ProductId"),
									jarray.getJSONObject(i).getJSONObject("Product").getString("PartNumber")));
							Date reorderDate = DateUtils2.parseIso8601(jarray.getJSONObject(i).getString("ReorderDate"));
							customerProduct.setDate(reorderDate.getTime());
							customerProduct.setHasDate(true);
							products.add(customerProduct);
						}

						saveCustomerPurchases(customerGuid, products, 0);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

			} else {
				responseCode = response.code();
				String errorMessage = "response failed:" + responseCode;
				return null;
			}
		} catch (IOException reponseException) {
			reponseException.printStackTrace();
			return null;
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
		return products;
	}

	/**
	 * Uses the wishlist request, whose elements carry ProductId and PartNumber directly. The list
	 * is saved as type 3.
	 */
	public List<CustomerProduct> fetchCustomerSamplesFromApi(String customerGuid) {
		List<CustomerProduct> products = null;

		if (!getRepository().isNetworkAvailable()) {
			return products;
		}

		WishlistRequest request = new WishlistRequest(getRepository(), customerGuid);

		int responseCode;
		Response response = null;
		try {
			response = request.getBody();

			String body;

			if (response.isSuccessful()) {
				body = response.body().string();

				if (!TextUtils.isEmpty(body) && !"null".equalsIgnoreCase(body)) {
					JSONArray jarray;
					try {
						jarray = new JSONArray(body);
						products = new ArrayList<CustomerProduct>();
						for (int i = 0; i < jarray.length(); i++) {
							CustomerProduct customerProduct = new CustomerProduct();
							customerProduct.setProduct(getProductByIdAndPart(jarray.getJSONObject(i).getString("ProductId"), jarray.getJSONObject(i)
									.getString("PartNumber")));

							products.add(customerProduct);
						}

						saveCustomerPurchases(customerGuid, products, 3);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				responseCode = response.code();
				String errorMessage = "response failed:" + responseCode;
				return null;
			}
		} catch (IOException reponseException) {
			reponseException.printStackTrace();
			return null;
		} finally {
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
		return products;
	}

	/**
	 * An empty key applies no no-cost filter. Each row is built by Product.fromCursor, but the
	 * search SQL selects only a subset of catalog_product columns.
	 */
	public List<Product> searchProducts(String userQuery) {
		Cursor cursor = querySearchCursor(userQuery, "");
		List<Product> products = new ArrayList<Product>();

		while (cursor != null && cursor.moveToNext()) {
			products.add(Product.fromCursor(cursor));
		}
		if (cursor != null) {
			cursor.close();
		}
		return products;
	}

	/**
	 * Returns the Product with the latest expiration date for a given product id
	 */
	public Product getLatestProductById(String productId) {
		Product result = null;

		if (!TextUtils.isEmpty(productId)) {
			// The LIMIT is appended to the sort-order string so that only the newest-expiring row
			// is requested.
			Cursor cursor = queryOrNull(CatalogProductTable.contentUri, null, "ProductId" + " = ?", new String[] { productId }, "ExpirationDate" + " desc LIMIT 1");

			if (cursor != null) {
				if (cursor.moveToNext()) {
					result = Product.fromCursor(cursor);
				}
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns null when offline, on a non-401 failure, on an IO or JSON error, or when the body is
	 * "null". Otherwise it parses the "Categories" array of the body object, passing "TOP_LEVEL"
	 * alongside it, and a 401 throws AuthException.
	 */
	public List<Category> fetchProductCatalogFromApi() throws AuthException {
		List<Category> categories = null;
		if (!getRepository().isNetworkAvailable()) {
			return categories;
		}

		DynatraceActionTracker tracker = new DynatraceActionTracker("ProductCatalogController");
		tracker.reportValue("Method: ", "getProductCatalogFromApi");
		CatalogRequest request = new CatalogRequest(getRepository(), tracker.action);
		tracker.reportValue("Request: ", request.request.toString());

		int responseCode;
		Response response = null;
		try {
			response = request.getBody();

			if (response.isSuccessful()) {
				String body = response.body().string();
				tracker.reportResponse(response, body);
				if (!"null".equals(body)) {
					categories = Category.parseCategories("TOP_LEVEL", new JSONObject(body)
							.getJSONArray("Categories"));
				}
			} else {
				responseCode = response.code();
				String errorMessage = "response failed:" + responseCode;

				if (responseCode == 401) {
					throw new AuthException();
				}
			}
		} catch (IOException | JSONException reponseException) {
			Log.e(TAG, "Caught IOException", reponseException);
			tracker.reportValue("Exception: ", reponseException.toString());
		} finally {
			tracker.endAction();
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}

		return categories;
	}

	/**
	 * The body is read and sent to the tracker before the status is checked, so error bodies are
	 * reported too. On success the raw body text is returned as the version, without parsing, and
	 * only IOException is caught here.
	 */
	public String fetchProductCatalogVersionFromApi() throws AuthException {
		String resultVersion = null;
		if (!getRepository().isNetworkAvailable()) {
			return resultVersion;
		}

		DynatraceActionTracker tracker = new DynatraceActionTracker("ProductCatalogController");
		tracker.reportValue("Method: ", "getProductCatalogVersionFromApi");
		CatalogVersionRequest request = new CatalogVersionRequest(getRepository(), tracker.action);
		tracker.reportValue("Request: ", request.request.toString());

		Response response = null;
		try {
			response = request.getBody();
			String body = response.body().string();
			tracker.reportResponse(response, body);
			if (response.isSuccessful()) {
				resultVersion = body;
			} else if (response.code() == 401) {
				throw new AuthException();
			}
		} catch (IOException reponseException) {
			Log.e(TAG, "Exception " + reponseException.getMessage());
			Log.e(TAG, "Caught Exception", reponseException);
			tracker.reportValue("Exception: ", reponseException.toString());
		} finally {
			tracker.endAction();
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}

		return resultVersion;
	}

	/**
	 * Lists the children of parentId by SortOrder. With childTree set, it recurses exactly once
	 * with childTree false, so the tree is at most two levels deep. Returns null, not an empty
	 * list, when the query yields no cursor.
	 */
	public List<Category> getCategoryTree(String parentId, boolean childTree) {
		List<Category> results;

		Cursor cursor = queryOrNull(CatalogCategoryTable.contentUri, null,
				"parentCategoryId" + " = ?", new String[] { parentId }, "SortOrder");
		if (cursor != null) {
			results = new ArrayList<Category>();

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Category result = Category.fromCursor(cursor);
				if (childTree) {
					result.setSubCategories(getCategoryTree(result.getId(), false));
				}
				results.add(result);
				cursor.moveToNext();
			}
			cursor.close();
		} else {
			results = null;
		}

		return results;
	}

	/**
	 * A null part falls back to getProductById. An empty id returns null, and when several rows
	 * match, the first one returned, in no set order, is used.
	 */
	public Product getProductByIdAndPart(String id, String part) {
		if (part == null) {
			return getProductById(id);
		}

		Product product = null;

		if (!TextUtils.isEmpty(id)) {
			Cursor cursor = queryOrNull(CatalogProductTable.contentUri, null, "ProductId" + " = ? AND " + "PartNumber" + " = ?",
					new String[] { id, part }, null);

			if (cursor != null) {
				if (cursor.moveToNext()) {
					product = Product.fromCursor(cursor);
				}
				cursor.close();
			}
		}

		return product;
	}

	/**
	 * Returns a single Product instance for a given product id
	 */
	public Product getProductById(String id) {
		Product product = null;

		if (!TextUtils.isEmpty(id)) {
			Cursor cursor = queryOrNull(CatalogProductTable.contentUri, null, "ProductId" + " = ?", new String[] { id }, null);

			if (cursor != null) {
				if (cursor.moveToNext()) {
					product = Product.fromCursor(cursor);
				}
				cursor.close();
			}
		}

		return product;
	}

}
