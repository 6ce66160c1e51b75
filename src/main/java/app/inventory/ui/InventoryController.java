/*
 * Keeps the local inventory_product table in step with scans, cartons and a remote inventory API,
 * and builds reports and recent-search lists from local tables. Each row carries a dirty flag.
 * saveProduct, applyScanEntry and resetInventoryToZero set it, clearDirtyFlags clears it, and
 * writeInventoryToDb deletes only non-dirty rows before bulk inserting the map it is given. When
 * loading or writing, part numbers are refreshed from the catalog row with the latest
 * ExpirationDate. postInventory and fetchInventoryFromApi do nothing unless the repository reports
 * ready, and they turn an HTTP 401 into AuthException. Many methods report JSON count summaries to
 * the action tracker before and after changing the table.
 */
package app.inventory.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.analytics2.DynatraceActionTracker;
import app.auth.model.AuthException;
import app.carton.model.Carton;
import app.carton.model.CartonProduct;
import app.model.Product;
import app.model.ProductRef;
import app.catalog.route.ProductCatalogController;
import app.base.ContentResolverBase;
import app.base.ServiceLocator;
import app.search.db.RecentSearchTable;
import app.search.model.RecentSearch;
import app.util.misc.Triple;
import app.inventory.db.InventoryProductTable;
import app.inventory.mapper.InventoryMapper;
import app.inventory.model.InventoryProduct;
import app.inventory.model.InventoryProductMap;
import app.inventory.request.InventoryGetRequest;
import app.inventory.request.InventoryPostRequest;
import app.order.model.OrderItem;
import app.report.model.ReportFilter;
import app.report.model.ReportMetric;
import app.report.model.ReportRequest;
import app.report.model.ReportResult;

import com.google.gson.JsonObject;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import okhttp3.Response;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryController extends ContentResolverBase {

    private static final String logTag = "a";
    /**
     * US currency formatter shared by all instances; only formatCurrency uses it.
     */
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

    public InventoryController(Context context) {
        super(context);
    }

    /**
     * Sorts each product into one of three buckets by the sign of its quantity, and counts dirty
     * flags separately. The three buckets therefore always add up to count. Example: quantities 5,
     * -2 and 0, with the first two dirty, give
     * {"count":3,"positive":1,"negative":1,"zero":1,"dirty":2}. The inventory is dereferenced at
     * once, so it must not be null.
     */
    public static String describeInventory(InventoryProductMap inventory) {
        int countPositive = 0;
        int countNegative = 0;
        int countZero = 0;
        int countDirty = 0;

        for (InventoryProduct item : inventory.getProducts()) {
            if (item.getQuantity() > 0) countPositive++;
            else if (item.getQuantity() < 0) countNegative++;
            else countZero++;
            if (item.isDirty()) countDirty++;
        }

        JsonObject summary = new JsonObject();
        summary.addProperty("count", inventory.getProducts().size());
        summary.addProperty("positive", countPositive);
        summary.addProperty("negative", countNegative);
        summary.addProperty("zero", countZero);
        summary.addProperty("dirty", countDirty);

        return summary.toString();
    }

    /**
     * Same sign buckets as describeInventory, but over carton lines and with no dirty count.
     */
    public static String describeApiInventory(Carton inventory) {
        int countPositive = 0;
        int countNegative = 0;
        int countZero = 0;

        for (CartonProduct item : inventory.getProducts()) {
            if (item.getQuantity() > 0) countPositive++;
            else if (item.getQuantity() < 0) countNegative++;
            else countZero++;
        }

        JsonObject summary = new JsonObject();
        summary.addProperty("count", inventory.getProducts().size());
        summary.addProperty("positive", countPositive);
        summary.addProperty("negative", countNegative);
        summary.addProperty("zero", countZero);

        return summary.toString();
    }

    /**
     * Returns the product IDs, one per ref, in input order. queryProductsByKeys uses them as the
     * bind arguments for buildProductIdClause, which emits one placeholder per ref, so the two
     * counts match.
     */
    public static List<String> extractKeys(List<ProductRef> products) {
        List<String> keys = new ArrayList<String>();
        List<String> productIds = new ArrayList<String>();
        List<String> partNumbers = new ArrayList<String>();
        for (ProductRef product : products) {
            productIds.add(product.getProductId());
            partNumbers.add(product.getPartNumber());
        }
        keys.addAll(productIds);
        keys.addAll(partNumbers);
        return productIds;
    }

    /**
     * Folds one scanned item into a product. A null scan gives null. A missing DB product is
     * created from the scan's product ID and part number. A given DB product is changed in place
     * and returned. Delivered items subtract, others add: DB quantity 10 with a scan of 3 gives 7
     * if delivered and 13 if not. The result is always marked dirty, so writeInventoryToDb's
     * delete of non-dirty rows does not drop it.
     */
    private InventoryProduct applyScanEntry(InventoryProduct productInDb, OrderItem productInScan) {
        InventoryProduct inventoryProduct = null;
        if (productInScan == null) {
            return null;
        }
        if (productInDb == null) {
            productInDb = new InventoryProduct(productInScan.getProductId(), productInScan.getPartNumber());
            inventoryProduct = productInDb;
        } else {
            inventoryProduct = productInDb;
        }

        int quantity = productInDb.getQuantity();
        if (productInScan.isHasBeenDelivered()) {
            quantity = quantity - productInScan.getQuantity();
        } else {
            quantity = quantity + productInScan.getQuantity();
        }
        inventoryProduct.setQuantity(quantity);
        inventoryProduct.setDirty(true);

        return inventoryProduct;
    }

    /**
     * The double goes through String.valueOf so that BigDecimal sees its shortest decimal form,
     * not its exact binary value. Example: 2.675 becomes "2.675", rounds half-up to 2.68 and
     * prints as "$2.68". new BigDecimal(2.675) would be 2.67499… and would round to 2.67.
     */
    private synchronized String formatCurrency( double value ) {
        BigDecimal bd = new BigDecimal( String.valueOf( value ) );
        bd = bd.setScale( 2, BigDecimal.ROUND_HALF_UP );
        return currencyFormat.format( bd );
    }

    /**
     * Looks up the catalog controller from the service locator on every call; it is not cached.
     */
    private ProductCatalogController getCatalogDao() {
        return ServiceLocator.get(ProductCatalogController.class);
    }
    
    /**
     * Builds "inventory_product.inventoryProductId IN (?,?,?)" for three refs, with one
     * placeholder per ref; setLength then trims the trailing comma. A null or empty list gives an
     * empty string.
     */
    private String buildProductIdClause(List<ProductRef> products) {
        StringBuffer where = new StringBuffer();
        if (products != null && !products.isEmpty()) {
            where.append("inventory_product.inventoryProductId IN (");
            for (ProductRef product : products) {
                where.append("?,");
            }
            where.setLength(where.length() - 1);
            where.append(")");
        }
        return where.toString();
    }

    /**
     * Gives the same JSON shape as describeInventory, but reads every stored row. If queryOrNull
     * returns null, every count is zero.
     */
    public String getDbInventorySummary() {
        Cursor cursor = queryOrNull(InventoryProductTable.CONTENT_URI, null, null, null, null);

        int countPositive = 0;
        int countNegative = 0;
        int countZero = 0;
        int countDirty = 0;

        int totalLines = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                InventoryProduct inventoryRecord = InventoryProduct.fromCursor(cursor);

                totalLines++;
                if (inventoryRecord.isDirty()) countDirty++;
                if (inventoryRecord.getQuantity() > 0) countPositive++;           
                else if (inventoryRecord.getQuantity() < 0) countNegative++;           
                else if (inventoryRecord.getQuantity() == 0) countZero++;
            }
            cursor.close();
        }

        JsonObject summary = new JsonObject();
        summary.addProperty("count", totalLines);
        summary.addProperty("positive", countPositive);
        summary.addProperty("negative", countNegative);
        summary.addProperty("zero", countZero);
        summary.addProperty("dirty", countDirty);

        return summary.toString();
    }
    
    public boolean saveRecentSearch(RecentSearch searchRec) {
        boolean recInsert = false;

        // Always delete any matching record before inserting the new version.
        deleteRows(RecentSearchTable.CONTENT_URI, "upper(recentSearchTerm)=? AND type = ?", new String[]{searchRec.getTerm().toUpperCase(), Integer.toString(4)});

        // A non-null URI from the provider is the only sign that the insert worked. The deletion
        // above runs whether or not it works.
        Uri responseUri = insertValues(RecentSearchTable.CONTENT_URI, searchRec.getValues());

        if (responseUri != null) {
            recInsert = true;
        }
        return recInsert;
    }

    // Returns the products whose dirty flag is set
    public List<InventoryProduct> getDirtyProducts() {
        final String selection = "inventoryDirty = ?";
        final String[] selectionArgs = new String[]{"1"};
        // A null cursor gives an empty list, not null.
        Cursor cursor = queryOrNull(InventoryProductTable.CONTENT_URI, null, selection, selectionArgs, null);
        List<InventoryProduct> result = new ArrayList<InventoryProduct>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                InventoryProduct product = InventoryProduct.fromCursor(cursor);
                result.add(product);
            }
            cursor.close();
        }
        return result;
    }
    
    /**
     * Reads every stored row into a map and skips rows with an empty product ID. A non-empty part
     * number from the latest catalog entry replaces the stored one, but only in the returned
     * objects; the table is not updated here.
     */
    public InventoryProductMap loadInventoryFromDb() {
        Cursor cursor = queryOrNull(InventoryProductTable.CONTENT_URI, null, null, null, null);
        InventoryProductMap inventory = new InventoryProductMap();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                InventoryProduct iProduct = InventoryProduct.fromCursor(cursor);
                if (!TextUtils.isEmpty(iProduct.getProductId())) {
                    Product product = getCatalogDao().getLatestProductById(iProduct.getProductId());
                    if (product != null && !TextUtils.isEmpty(product.getPartNumber())){
                        iProduct.setPartNumber(product.getPartNumber());
                    }
                    inventory.addProduct(iProduct);
                }
            }
            cursor.close();
        }
        return inventory;
    }

    /**
     * Returns true only for a successful HTTP status. It returns false when the repository is not
     * ready, for any other non-401 status, and after a caught IOException or JSONException. A 401
     * is thrown as AuthException.
     */
    public boolean postInventory(InventoryProductMap inventory) throws AuthException {
        if (getRepository().isReady()) {
            DynatraceActionTracker dtAction = new DynatraceActionTracker("InventoryController");
            dtAction.reportValue("Method: ", "postInventoryToApi");

            Response response = null;

            try {
                InventoryPostRequest request = new InventoryPostRequest(getRepository(),inventory, dtAction);
                dtAction.reportValue("Additional info: ", request.request.toString());
                DynatraceActionTracker.reportWithInfo("PostInventoryToApi X " + describeInventory(inventory),"","");
                response = request.getBody();
                // The whole body is read before the status is checked, so the tracker gets the
                // response text on success and on failure.
                String responseBodyString = response.body().string();
                dtAction.reportResponse(response, responseBodyString);

                if (!response.isSuccessful()) {
                    String errMsg = "response is not successful..." + response.code();
                    // A 401 leaves this method as AuthException; the finally block still ends the
                    // tracked action and closes the body.
                    if (response.code() == 401) {
                        throw new AuthException();
                    }
                    return false;
                }
                return true;
            } catch (IOException ex) {
                Log.e(logTag, "Caught java.io.IOException", ex);
                dtAction.reportValue("Exception: ", ex.toString());
            } catch (JSONException ex) {
                Log.e(logTag, "Caught org.json.JSONException", ex);
                dtAction.reportValue("Exception: ", ex.toString());
            } finally {
                // Runs on every exit path, including return true and the AuthException throw.
                dtAction.endAction();
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }

            // Reached only after one of the two catch blocks.
            return false;
        }
        return false;
    }
    
    public void resetInventoryToZero() {
        ContentValues updatedProduct = new ContentValues();

        // Reset into dirty state too...
        updatedProduct.put("inventoryQuantity", Integer.valueOf(0));
        updatedProduct.put("inventoryDirty", Integer.valueOf(1));

        // A null selection updates every row, so afterwards the whole table is dirty at quantity
        // 0.
        updateRows(InventoryProductTable.CONTENT_URI, updatedProduct, null, null);
    }
    
    /**
     * Loads the full inventory, applies each scanned item whose product ID is non-empty, and
     * writes the whole map back. A null or empty list leaves the table untouched. Each updated
     * product is put back into the map, so a later scan of the same ID starts from the updated
     * quantity. Example: stored quantity 5 and two undelivered scans of 2 give 7, then 9.
     */
    public void applyScanEntries(List<OrderItem> scannedItems) {
        final InventoryProductMap inventory = loadInventoryFromDb();

        //for each new product in scan
        if (scannedItems != null && scannedItems.size() > 0) {
            for (OrderItem productInScan : scannedItems) {
                String productId = productInScan.getProductId();
                if (TextUtils.isEmpty(productId)) {
                    //do nothing
                } else {
                    InventoryProduct productInDb = inventory.getProduct(productId);
                    InventoryProduct productUpdated = applyScanEntry(productInDb, productInScan);
                    if (productUpdated != null) {
                        inventory.addProduct(productUpdated);
                    }
                }
            }

            writeInventoryToDb(inventory, "InventoryController");
        }
    }

    /**
     * Reports the incoming map and the current table before writing, so the tracker shows both
     * states.
     */
    public void writeInventoryToDb(InventoryProductMap inventory, String componentName) {
        // Debug logging:
        DynatraceActionTracker.reportWithInfo("updateInventoryDatabase 1 X " + describeInventory(inventory), "This is what will be put","");
        DynatraceActionTracker.reportWithInfo("updateInventoryDatabase 2 X " + getDbInventorySummary(), "This is what in DB","");

        // A null or empty map is only reported; nothing is deleted, so an empty result never wipes
        // the table.
        if (inventory == null || inventory.getProducts().isEmpty()) {
            DynatraceActionTracker.reportWithInfo("InventoryController"," updateInventoryDatabase(): From: " + componentName,"Attempt to delete inventory. Empty inventory.");
        } else {
            // Drop all rows that are not dirty, then insert the given inventory
            deleteRows(InventoryProductTable.CONTENT_URI, "inventoryDirty != ?", new String[]{"1"});
            // Non-dirty rows are gone by this point, so a stored product missing from the map
            // survives only if it is dirty. Part numbers in the caller's objects are overwritten
            // from the catalog while the insert values are built.
            List<ContentValues> toBeInserted = new ArrayList<ContentValues> ();
            for (InventoryProduct product : inventory.getProducts()) {
                boolean allowInsert = false;
                if (TextUtils.isEmpty(product.getProductId())) {
                    //do nothing
                } else {
                    allowInsert = true; // re-insert existing product in database
                    Product pInCatalog = getCatalogDao().getLatestProductById(product.getProductId());
                    if (pInCatalog != null && !TextUtils.isEmpty(pInCatalog.getPartNumber())) {
                        product.setPartNumber(pInCatalog.getPartNumber());
                    }
                }
                if (allowInsert) {
                    toBeInserted.add(product.getValues());
                }
            }
            // Copies the collected values into an array for bulkInsert2; products with empty IDs
            // never got this far.
            ContentValues[] valusArray = new ContentValues[toBeInserted.size()];
            int pos=0;
            for (ContentValues val : toBeInserted) {
                valusArray[pos] = val;
                pos++;
            }
            // The bulk insert must follow the delete above; otherwise the old non-dirty rows would
            // remain alongside the new ones.
            bulkInsert2(InventoryProductTable.CONTENT_URI, valusArray);

            DynatraceActionTracker.reportWithInfo("updateInventoryDatabase 3 X " + getDbInventorySummary(), "This is what in DB after update", "");
        }
    }

    // Marks a single product dirty and writes it back to the database
    public boolean saveProduct(InventoryProduct product) {
        product.setDirty(true);
        // Dirty is set before getValues() is taken, so the stored row carries the flag. Success
        // means the provider returned a non-null URI.
        Uri writeNotification = insertValues(InventoryProductTable.CONTENT_URI, product.getValues());
        boolean success = (writeNotification != null);
        return success;
    }
    
    // Adds the quantities of a scanned package to the inventory in the DB
    public boolean addPackageToInventory(Carton packageFromScan) {
        // Once a save fails, this stays false and the guard below skips saving every later line.
        // The loop still runs to the end, and the method returns false.
        boolean allSuccess = true;

        // The table summary is taken before any line is applied, so it can be compared with the
        // after summary.
        final String before = getDbInventorySummary();
        DynatraceActionTracker.reportWithInfo("AddPackageToInventory X " + before, "Before Scan", "Inventory state in DB: " + before);

        final String msg = describeApiInventory(packageFromScan);
        DynatraceActionTracker.reportWithInfo("AddPackageToInventory X " + msg, "AddPackageToInventory", "Inventory from API: " + msg);

        // Update existing products and add new ones with available info
        for (int i=0; i<packageFromScan.getProducts().size(); i++) {
            Product product = packageFromScan.getProducts().get(i).getOwner();
            // Lines whose owner product ID equals "-1" are skipped entirely.
            if (!product.getProductId().equalsIgnoreCase(String.valueOf(-1))) {
                // A null part number makes this a lookup by product ID only, through
                // getInventoryProduct.
                InventoryProduct productToSave = getInventoryProductByNumber(product.getProductId(), null);
                if (productToSave != null) {
                    // An existing row gets the carton quantity added: stored 4 plus a carton line
                    // of 3 saves 7. A new product starts from the carton quantity alone.
                    int quantity = productToSave.getQuantity();
                    quantity = quantity + packageFromScan.getProducts().get(i).getQuantity();
                    productToSave.setQuantity(quantity);
                } else {
                    productToSave = new InventoryProduct(product.getProductId(), product.getPartNumber());
                    productToSave.setQuantity(packageFromScan.getProducts().get(i).getQuantity());
                }
                if (allSuccess) {
                    boolean success = saveProduct(productToSave);
                    allSuccess = allSuccess && success;
                }
            }
        }

        final String after = getDbInventorySummary();
        DynatraceActionTracker.reportWithInfo("AddPackageToInventory X " + after, "After Scan", "Inventory state in DB: " + after);
        return allSuccess;
    }

    public boolean hasDirtyRecords() {
        boolean result = false;
        String selection = "inventoryDirty = ?";
        String[] selectionArgs = new String[]{ Integer.toString(1) };
        // Only the flag column is projected, and only the first row is needed. The method answers
        // true when at least one dirty row exists; a null cursor gives false.
        Cursor cursor = queryOrNull(InventoryProductTable.CONTENT_URI, new String[]{"inventoryDirty"}, selection, selectionArgs, null);
        if (cursor != null) {
            result = cursor.moveToNext();
            cursor.close();
        }
        return result;
    }

    public void clearDirtyFlags() {
        DynatraceActionTracker.reportWithInfo("InventoryController", "clearDirtyFlagsInDb()", "");
        // Clear dirty flag
        String selection = "inventoryDirty = ?";
        String[] selectionArgs = new String[]{ "1" };
        ContentValues values = new ContentValues();
        values.put("inventoryDirty", Integer.valueOf(0));
        // Sets the flag to 0 only on rows where it is 1. The next writeInventoryToDb therefore
        // deletes these rows before it inserts.
        updateRows(InventoryProductTable.CONTENT_URI, values, selection, selectionArgs);
    }

    public void deleteInventoryProduct(String productId) {
        DynatraceActionTracker.reportWithInfo("InventoryController", "deleteInventoryFromDb()", "productId = " + productId);
        deleteRows(InventoryProductTable.CONTENT_URI, "inventoryProductId = ?", new String[]{ productId });
    }

    // Builds the inventory report from the local database
    public ReportResult buildInventoryReport(ReportRequest request) {
        ReportResult result;
        Cursor cursor;

        // Joins each inventory row to the catalog row that has the greatest ExpirationDate for its
        // ProductId. It keeps only quantities above zero and sorts by DisplayName. A product whose
        // latest ExpirationDate appears on two catalog rows gives two report rows.
        final String sql = "SELECT * from inventory_product inv " +
                "INNER JOIN (" +
                "SELECT ct.* from catalog_product as ct " +
                "inner join (select max(ExpirationDate) as Date, catalog_product.ProductId from catalog_product group by catalog_product.ProductId) as ctt " +
                "on ct.ProductId = ctt.ProductId and ct.ExpirationDate = ctt.Date" +
                ") pr " +
                "ON pr.ProductId = inv.inventoryProductId " + "where inventoryQuantity > 0 order by DisplayName asc";


        try {
            // Any exception from the query becomes a ReportResult that carries only the exception
            // message.
            cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, sql, null, null);
        } catch (Exception ex) {
            return new ReportResult(request.getReportType(), ex.getMessage());
        }

        List<ReportFilter> rows = new ArrayList<ReportFilter>();

        int quantityTotal = 0;
        double valueWholesaleTotal = 0;
        double valuePriceTotal = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ReportFilter row = new ReportFilter();
                try {
                    // Row cells in order: part number, name, quantity, wholesale value, retail
                    // value.
                    final String partNumber = cursor.getString(cursor.getColumnIndexOrThrow("DisplayPartNumber"));
                    row.addItem(partNumber);

                    String productName = cursor.getString(cursor.getColumnIndexOrThrow("DisplayName"));
                    String shadeName = cursor.getString(cursor.getColumnIndexOrThrow("ShadeName"));
                    if (!TextUtils.isEmpty(shadeName)) {
                        // The shade is trimmed and appended, so "Lipstick" with shade " Red "
                        // becomes "Lipstick - Red".
                        productName += " - " + shadeName.trim();
                    }
                    row.addItem(productName);

                    final int val = cursor.getInt(cursor.getColumnIndexOrThrow("inventoryQuantity"));
                    quantityTotal += val;
                    row.addItem(Integer.toString(val));

                    // Retail is unit Price times quantity: price 20.00 and quantity 3 give 60.00
                    // retail and 30.00 wholesale. Totals add up the unrounded doubles, and
                    // rounding happens only when formatting.
                    double retail = cursor.getDouble(cursor.getColumnIndexOrThrow("Price")) * val;
                    // Wholesale value is half the retail value
                    double wholesale = retail / 2.0;
                    valueWholesaleTotal += wholesale;
                    row.addItem(formatCurrency(wholesale));

                    valuePriceTotal += retail;
                    row.addItem(formatCurrency(retail));
                } catch (IllegalArgumentException ex) { /* This shouldn't be possible, but better safe than sorry */  }
                // A row is added even when a column lookup threw, so it keeps only the cells added
                // before the failure.
                rows.add(row);
            }
            cursor.close();
        }

        // Summary row
        ReportFilter row = new ReportFilter();
        // The blank first cell keeps the totals under the right columns. The quantity total uses
        // the default locale's grouping; in a US locale, 1234 prints as "1,234".
        row.addItem("");
        row.addItem(getContext().getString(R.string.reports_totals_label));
        row.addItem(NumberFormat.getInstance().format(quantityTotal));
        row.addItem(formatCurrency(valueWholesaleTotal));
        row.addItem(formatCurrency(valuePriceTotal));
        rows.add(row);

        // One metric is made per title; a missing or unreadable width falls back to 0.5. The
        // TypedArray is recycled once the widths are read.
        TypedArray widths = getContext().getResources().obtainTypedArray(R.array.reports_inventory_detail_column_widths);
        String[] titles = getContext().getResources().getStringArray(R.array.reports_inventory_detail_column_titles);
        List<ReportMetric> metrics = new ArrayList<ReportMetric>();
        for( int i = 0; i < titles.length; i++) {
            metrics.add(new ReportMetric(titles[i], widths.getFloat(i, 0.5f)));
        }
        widths.recycle();

        SimpleDateFormat date = new SimpleDateFormat("M/d/yy");
        result = new ReportResult(request.getReportType(), metrics, rows);

        // Start and end dates are copied only when both are set.
        if(request.getStartDate() != null && request.getEndDate() != null) {
            result.setStartDate(request.getStartDate());
            result.setEndDate(request.getEndDate());
        }

        return result;

    }

    /**
     * Returns (inventory, success, status code as text). Not ready, IOException and JSONException
     * all give (empty map, FALSE, ""). A non-success status other than 401 or 404 gives an empty
     * map, FALSE and the code; a 500 gives (empty, FALSE, "500"). Success and 404 both parse the
     * body, give TRUE and the code, so a 404 body must be valid JSON or it lands in the
     * JSONException path.
     */
    public Triple<InventoryProductMap, Boolean, String> fetchInventoryFromApi() throws AuthException {
        if (getRepository().isReady()) {
            DynatraceActionTracker dtAction = new DynatraceActionTracker("InventoryController");
            dtAction.reportValue("Method: ", "getInventoryFromApi");

            InventoryGetRequest request = new InventoryGetRequest(getRepository(), dtAction.action);
            dtAction.reportValue("Request: ", request.request.toString());

            Response response = null;

            try {
                response = request.getBody();
                String responseBodyString = response.body().string();

                dtAction.reportResponse(response, responseBodyString);
                String errMsg="";
                // A 404 response is parsed like a successful one
                if (!response.isSuccessful() && response.code() != 404) {
                    errMsg = "response is not successful..." + response.code();
                    if (response.code() == 401) {
                        // A 401 is thrown as AuthException; the finally block still runs.
                        throw new AuthException();
                    }
                    return new Triple<InventoryProductMap, Boolean, String>(new InventoryProductMap(), Boolean.FALSE, String.valueOf(response.code()));
                }
                errMsg = "response is successful..." + response.code();

                JSONObject root = new JSONObject(responseBodyString);
                InventoryProductMap resultMap = InventoryMapper.fromJson(root);
                final String messageToDtReport = describeInventory(resultMap);
                DynatraceActionTracker.reportWithInfo("GetInventoryFromApi X " + messageToDtReport, "", "");

                return new Triple<InventoryProductMap, Boolean, String>(resultMap, Boolean.TRUE, String.valueOf(response.code()));

            } catch (IOException ex) {
                Log.e(logTag, "Caught java.io.IOException", ex);
                dtAction.reportValue("Exception: ", ex.toString());
            } catch (JSONException ex) {
                Log.e(logTag, "Caught org.json.JSONException", ex);
                dtAction.reportValue("Exception: ", ex.toString());
            } finally {
                // Runs on every exit, including the returns inside the try and the AuthException
                // throw.
                dtAction.endAction();
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
            return new Triple<InventoryProductMap, Boolean, String>(new InventoryProductMap(), Boolean.FALSE, "");
        }
        return new Triple<InventoryProductMap, Boolean, String>(new InventoryProductMap(), Boolean.FALSE, "");

}

    /**
     * An empty or null ID gives null without querying. Otherwise it returns the first matching
     * row, or null if none matches.
     */
    public InventoryProduct getInventoryProduct(String productId) {

        String logMessage = "getInventoryProductFromDb() " + productId;
        InventoryProduct inventoryProduct = null;
        if (!TextUtils.isEmpty(productId)) {
            String selection = "inventory_product.inventoryProductId = ?";
            String[] selectionArgs = new String[]{ productId };
            Cursor cursor = queryOrNull(InventoryProductTable.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    inventoryProduct = InventoryProduct.fromCursor(cursor);
                }
                cursor.close();
            }
        }
        String resultMessage = "Inventory Product:" + inventoryProduct;
        return inventoryProduct;
    }

    /**
     * A null part number falls back to the ID-only lookup. Otherwise both ID and part number must
     * match, and the first matching row is returned.
     */
    public InventoryProduct getInventoryProductByNumber(String productId, String partNumber) {

        String logMessage = "getInventoryProductFromDb() " + productId;
        if (partNumber == null) {
            return getInventoryProduct(productId);

        }
        InventoryProduct inventoryProduct = null;
        if (!TextUtils.isEmpty(productId)) {
            String selection = "inventory_product.inventoryProductId = ? and inventory_product.inventoryPartNumber = ? ";
            String[] selectionArgs = new String[]{ productId, partNumber };
            Cursor cursor = queryOrNull(InventoryProductTable.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    inventoryProduct = InventoryProduct.fromCursor(cursor);
                }
                cursor.close();
            }
        }
        String resultMessage = "Inventory Product:" + inventoryProduct;
        return inventoryProduct;
    }
    
    /**
     * Returns products keyed by product ID; a later row with the same ID replaces an earlier one.
     * A null or empty list gives an empty map without querying.
     */
    public Map<String, InventoryProduct> queryProductsByKeys(List<ProductRef> productRefs) {
        Map<String, InventoryProduct> resultMap = new HashMap<String, InventoryProduct> ();
        if (productRefs == null || productRefs.isEmpty()) {
            // do nothing
        } else {
            List<String> selectionArgs = new ArrayList<String>();
            // One bind argument per ref matches the one placeholder per ref that
            // buildProductIdClause emits.
            selectionArgs.addAll(extractKeys(productRefs));
            String selection = buildProductIdClause(productRefs);

            String[] values = selectionArgs.toArray(new String[selectionArgs.size()]);
            Cursor cursor = queryOrNull(InventoryProductTable.CONTENT_URI, null, selection, values, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    InventoryProduct inventoryProduct = InventoryProduct.fromCursor(cursor);
                    resultMap.put(inventoryProduct.getProductId(), inventoryProduct);
                }
                cursor.close();
            }
        }
        String resultMessage = "Inventory Products found:" + resultMap.size();
        return resultMap;        
    }
    
    public List<Product> getRecentCatalogProducts() {
        // Uses the same latest-catalog join as the report, further limited to catalog rows whose
        // latest ExpirationDate is no earlier than one calendar year ago. The inner join drops
        // catalog products that have no inventory row.
        String sql = "SELECT * from inventory_product inv " +
                "INNER JOIN (" +
                "SELECT ct.* from catalog_product as ct  inner join (select max(ExpirationDate) as Date, catalog_product.ProductId from catalog_product group by catalog_product.ProductId) as ctt " +
                "on ct.ProductId = ctt.ProductId and ct.ExpirationDate = ctt.Date and ";
        Calendar now = Calendar.getInstance();
        now.add(Calendar.YEAR, -1);
        // The cutoff is concatenated into the SQL as epoch milliseconds, so ExpirationDate is
        // compared as a millisecond value.
        sql = sql + String.valueOf(now.getTime().getTime()) + " <= ct.ExpirationDate";
        sql = sql + ") pr " +
                "ON pr.ProductId = inv.inventoryProductId";

        Cursor cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, sql, null, null);
        List<Product> result = new ArrayList<Product>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(Product.fromCursor(cursor));
            }
            cursor.close();
        }
        return result;
    }
    
    public Map<String, InventoryProduct> getReorderLevelProducts() {
        Map<String, InventoryProduct>  prodcuts = new HashMap<String, InventoryProduct> ();
        Cursor cursor;
        // Uses the same one-year latest-catalog join and keeps only rows with a reorder level of 0
        // or more. Results are keyed by product ID, later duplicates overwrite earlier ones, and
        // null products are skipped.
        String sql = "SELECT * from inventory_product inv " +
                    "INNER JOIN (" +
                        "SELECT ct.* from catalog_product as ct  inner join (select max(ExpirationDate) as Date, catalog_product.ProductId from catalog_product group by catalog_product.ProductId) as ctt " +
                        "on ct.ProductId = ctt.ProductId and ct.ExpirationDate = ctt.Date and ";
        Calendar now = Calendar.getInstance();
        now.add(Calendar.YEAR, -1);
        sql = sql + String.valueOf(now.getTime().getTime()) + " <= ct.ExpirationDate";
                    sql = sql +  ") pr " +
                    "ON pr.ProductId = inv.inventoryProductId" +
                    " where inv.inventoryReorderLevel >= 0";
        cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, sql, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                InventoryProduct aProduct = InventoryProduct.fromCursor(cursor);
                if (aProduct != null) {
                    prodcuts.put(aProduct.getProductId(), aProduct);
                }
            }
            cursor.close();
        }
        return prodcuts;
    }
    
    public List<RecentSearch> getRecentSearches() {
        final int maxResults = 20;
        List<RecentSearch> result = new ArrayList<RecentSearch>();
        // Reads type-4 searches newest first, because trimming below relies on this order.
        Cursor cursor = queryOrNull(RecentSearchTable.CONTENT_URI, null, "type = ?", new String[] {Integer.toString(4)}, "lastSearchTime DESC");

        if (cursor != null) {
            // Add the most recent queries but don't exceed the max threshold...
            int numRowsPresent = cursor.getCount();
            int row = 0;
            long lastTimestamp = 0;
            // At most 20 searches are returned. A row whose read throws is not counted, so a later
            // row can fill its place.
            while (cursor.moveToNext() && row < maxResults) {
                try {
                    result.add(RecentSearch.fromCursor(cursor));
                    row++;

                    // We will eventually need to delete any rows older than the last one
                    // retained.
                    lastTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastSearchTime"));
                } catch (IllegalArgumentException ex) { /* This shouldn't be possible, but better safe than sorry */ }
            }
            cursor.close();

            // Example: with 25 rows stored, 20 are returned and rows strictly older than the 20th
            // timestamp are deleted. Rows that share the 20th timestamp are kept, so more than 20
            // can remain.
            if (numRowsPresent > maxResults) {
                // Delete the rows older than the most recent, oldest result...
                final String where = "lastSearchTime < ? AND type = ?";
                final String[] whereArgs = new String[] { Long.toString(lastTimestamp), Integer.toString(4)};
                deleteRows(RecentSearchTable.CONTENT_URI, where, whereArgs);
            }
        }
        return result;
    }
}
