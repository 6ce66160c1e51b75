/*
 * Stores, queries and syncs customer records on the device through content-provider URIs, and
 * exchanges them with a remote API over HTTP. Local writes go through the base-class helpers such
 * as queryOrNull, updateRows, deleteRows, bulkInsert2 and applyBatch. Setters stamp rows with a
 * pushStatus, which getCustomersPendingPush and getCustomersPendingPhotoPush later select and
 * postCustomer and postCustomerPhoto send. Reads build a full Customer from its customer row plus
 * its phone, address, date, tag and reminder rows. List and filter queries instead return lighter
 * summary Customers flagged dirty, which the save methods refuse. Search merges customer names,
 * tag labels and products that appear in order history, and most network calls report to an action
 * tracker and close the response body in a finally block.
 */
package app.customer.controller;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.analytics2.DynatraceActionTracker;
import app.auth.model.AuthException;
import app.base.ContentResolverBase;
import app.base.ServiceLocator;
import app.search.db.RecentSearchTable;
import app.search.model.RecentSearch;
import app.search.model.SearchErrorInfo;
import app.search.model.SearchResultItem;
import app.search.model.ValueHolder;
import app.net.request.ConfigurationSource;
import app.util.misc.DateUtils2;
import app.database.customer.CustomerImportantDateTable;
import app.database.customer.CustomerPhoneNumberTable;
import app.database.customer.CustomerPostalAddressTable;
import app.database.customer.CustomerTable;
import app.database.customer.CustomerTagReminderView;
import app.error.InvalidDataException;
import app.consultant.json.CustomerProfileJson;
import app.consultant.json.CustomerSyncJson;
import app.customers.model.Address2;
import app.customers.model.Customer;
import app.customers.model.CustomerListFilter;
import app.customers.model.ImportantDate;
import app.customers.model.PhoneNumber;
import app.customers.model.SearchCriteria;
import app.consultant.request.CreateCustomerRequest;
import app.consultant.request.DeleteCustomerPhotoRequest;
import app.consultant.request.GetCustomersRequest;
import app.consultant.request.SendPersonalEmailRequest;
import app.consultant.request.UpdateCustomerRequest;
import app.consultant.request.UploadCustomerPhotoRequest;
import app.data.note.db.NoteTable;
import app.db.order.OrdersTable;
import app.reminders.data.ReminderRepository;
import app.reminder.db.ReminderTable;
import app.reminder.model.Reminder;
import app.sync.model.TimedValue;
import app.db.tag.tables.TagTable;
import app.db.tag.tables.TagToCustomerJoin;
import app.db.tag.tables.TagToCustomerTable;
import app.db.tag.models.Tag;
import app.tag.store.ChatDao;

import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import okhttp3.Response;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Every query and write goes through the inherited ContentResolverBase helpers, and the Context
 * passed to the constructor is handed to that base class.
 */
public class CustomerController extends ContentResolverBase {

    /**
     * Log tag used by every Log.e call below, so failures from this controller can be filtered by
     * the class's simple name.
     */
    private static final String TAG = CustomerController.class.getSimpleName();


    public CustomerController(Context context) {
        super(context);
    }

    /**
     * Builds a raw SQL string instead of a selection with arguments, so doubling single quotes is
     * what keeps the terms inside their string literals; for example O'Neil becomes O''Neil. The %
     * and _ characters in the terms are not escaped, so they still act as LIKE wildcards.
     */
    private Cursor queryProductSearch(String searchTerms) {
        // escape single quotes since the terms are embedded in a raw query
        String escapedTerms = searchTerms.replace("'", "''");
        // The self-join on cpi matches another catalog row for the same ProductId that expires
        // later, and its ProductId comes back as the seventh column, last, which is null when no
        // later-expiring row exists. The order_item join plus "oi.productId is not null" keeps
        // only products that appear in at least one order item, and "group by" collapses them to
        // one row per product, sorted first by AvailableForCDS descending.
        String query = "select cp.DisplayName, cp.DisplayPartNumber, cp.ProductId, cp.ShadeName, cp.PartNumber, cp.AvailableForCDS, cpi.ProductId as last from catalog_product cp " +
                " left join (select * from catalog_product) cpi on cpi.ProductId = cp.ProductId and cpi.ExpirationDate > cp.ExpirationDate" +
                " left join order_item oi on oi.productId = cp.ProductId" +
                " left join orders ord on ord.orderGuid = oi.orderGuid " +
                " where oi.productId is not null and (cp.DisplayName like '%" + escapedTerms + "%' or cp.DisplayPartNumber like '%" + escapedTerms + "%' or cp.ShadeName like '%" + escapedTerms + "%') " +
                " group by cp.ProductId order by cp.AvailableForCDS desc, cp.DisplayName asc";
        // Returns null rather than throwing when the query cannot run, which is why searchProducts
        // checks the cursor before reading it.
        return queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, query, null, null);
    }

    /**
     * Turns each product row into a PRODUCT SearchResultItem, keeping the SQL ordering. A null
     * cursor yields an empty list.
     */
    private List<SearchResultItem> searchProducts(String searchTerms) {
        List<SearchResultItem> searchResults = new ArrayList<>();
        Cursor cursor = queryProductSearch(searchTerms);
        String item;
        item = "cursor:" + cursor;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException,
                    // and the catch below skips only that row.
                    item = cursor.getString(cursor.getColumnIndexOrThrow("ShadeName"));
                    // Display text is "DisplayName: DisplayPartNumber" by default. With a shade it
                    // becomes "DisplayName: Shade DisplayPartNumber", so DisplayName "Gloss",
                    // shade "Rose" and part "123" give "Gloss: Rose 123". A shade that is null or
                    // the literal text "null" in any case keeps the short form.
                    String content = cursor.getString(cursor.getColumnIndexOrThrow("DisplayName")) + ": " + cursor.getString(cursor.getColumnIndexOrThrow("DisplayPartNumber"));
                    if (!(item == null || "null".equalsIgnoreCase(item))) {
                        content = cursor.getString(cursor.getColumnIndexOrThrow("DisplayName")) + ": " + item + " " + cursor.getString(cursor.getColumnIndexOrThrow("DisplayPartNumber"));
                    }
                    String productId = cursor.getString(cursor.getColumnIndexOrThrow("ProductId"));
                    String partNumber = cursor.getString(cursor.getColumnIndexOrThrow("PartNumber"));
                    // Only a stored value of exactly 1 counts as true; 0, 2 or any other number
                    // maps to false.
                    boolean availableForCDS = cursor.getInt(cursor.getColumnIndexOrThrow("AvailableForCDS")) == 1;
                    // Index 6 is the last column from the self-join. It yields 1 when no catalog
                    // row for the same product expires later than this one, and 0 when such a row
                    // exists.
                    long expiredProduct = cursor.getString(6) == null ? 1 : 0;
                    searchResults.add(new SearchResultItem(SearchResultItem.SearchItemType.PRODUCT, content, productId,
                            partNumber, availableForCDS, expiredProduct));
                } catch (IllegalArgumentException e) {
                    // skip rows with missing columns
                }
            }
            cursor.close();
        }
        return searchResults;
    }

    /**
     * Returns the ChatDao registered in the ServiceLocator. insertCustomerToDb2 uses it to update
     * a customer's tags.
     */
    private ChatDao getProgramService() {
        return ServiceLocator.get(ChatDao.class);
    }

    /**
     * Appends one parenthesised clause per recognised filter to sbClauses, joined with AND, and
     * pushes each placeholder value to clauseArgs in the same order, so that index i of clauseArgs
     * binds the i-th "?". Null lists and null filters add nothing.
     */
    private void appendFilterClauses(List<CustomerListFilter> customerFilters, StringBuffer sbClauses, List<String> clauseArgs) {
        if (customerFilters != null) {
            for (CustomerListFilter filter : customerFilters) {
                if (filter != null) {
                    // Remembers the buffer length before the " AND " separator, so a filter that
                    // adds no clause can be rolled back at the end of the loop body.
                    int mark = sbClauses.length();
                    if (sbClauses.length() > 0) {
                        sbClauses.append(" AND ");
                    }
                    if (filter.getLimit() == 1) {
                        // Filter kind 1 bounds lastOrderDate by the filter's start and end dates,
                        // passed as epoch milliseconds. BETWEEN includes both ends.
                        sbClauses.append("(lastOrderDate BETWEEN ? AND ?)");
                        clauseArgs.add(Long.toString(filter.getStartDate().getTime()));
                        clauseArgs.add(Long.toString(filter.getEndDate().getTime()));
                    } else if (filter.getLimit() == 2) {
                        // Kinds 2 and 3 both compare against the current month from
                        // java.util.Calendar, which counts from 0, so a run in March binds "2".
                        int birthdayMonth = Calendar.getInstance().get(Calendar.MONTH);
                        sbClauses.append("(birthdayMonth = ?)");
                        clauseArgs.add(Integer.toString(birthdayMonth));
                    } else if (filter.getLimit() == 3) {
                        int anniversaryMonth = Calendar.getInstance().get(Calendar.MONTH);
                        sbClauses.append("(anniversaryMonth = ?)");
                        clauseArgs.add(Integer.toString(anniversaryMonth));
                    } else if (filter.getLimit() == 4 && filter.getTags().size() > 0) {
                        String tagLabel;
                        sbClauses.append("tagLabel IN (");
                        for (String tag : filter.getTags()) {
                            sbClauses.append("?,");
                            tagLabel = tag;
                            clauseArgs.add(tagLabel);
                        }
                        // Drops the trailing comma left by the loop, so tags a and b give
                        // "tagLabel IN (?,?)" with arguments a and b.
                        sbClauses.setLength(sbClauses.length() - 1);
                        sbClauses.append(")");
                    } else if (filter.getLimit() == 5) {
                        // Kind 5 writes its 1 or 0 as a literal with no placeholder, so it adds
                        // nothing to clauseArgs.
                        sbClauses.append("isArchived = ");
                        sbClauses.append(filter.isIncludeInactive() ? "1" : "0");
                    }
                    // When a filter was preceded by " AND " but added no clause (an unknown kind,
                    // kind 4 with no tags, or kind 6), only the separator follows the mark, and it
                    // is cut off. When mark is 0 no separator was written, so there is nothing to
                    // trim.
                    if (mark > 0 && sbClauses.length() == mark + " AND ".length()) {
                        sbClauses.setLength(mark);
                    }
                }
            }
        }
    }

    /**
     * Handles only kind 6 filters, which carry a product id as their first tag, and collects each
     * customer whose orders contain that product. Several kind 6 filters append their results one
     * after another, so a customer can appear more than once.
     */
    private List<Customer> findCustomersByProductFilters(List<CustomerListFilter> filters) {
        List<Customer> customersWithProdcuts = new ArrayList<>();
        if (filters != null) {
            for (CustomerListFilter filter : filters) {
                // Unlike appendFilterClauses, this loop does not skip null filters, and getTags()
                // must be non-null here.
                if (filter.getLimit() == 6 && filter.getTags().size() > 0) {
                    // filter by order_item where productId; quotes escaped for the raw query
                    String productId = String.valueOf(filter.getTags().get(0)).replace("'", "''");
                    // Walks from order_item through orders to customer. "c.customerGuid is not
                    // null" drops order items whose order or customer row is missing from the left
                    // joins, and "group by" returns each customer at most once per product.
                    String query = "select c.* from order_item oi" +
                            " left join orders ord on oi.orderGuid = ord.orderGuid" +
                            " left join customer c on c.customerGuid = ord.customerGuid" +
                            " where oi.productId = '" + productId + "' and c.customerGuid is not null" +
                            " group by c.customerGuid";
                    Cursor cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, query, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Customer customer = Customer.fromCursorFull(cursor);
                            if (customer != null) {
                                customersWithProdcuts.add(customer);
                            }
                        }
                        cursor.close();
                    }
                }
            }
        }
        return customersWithProdcuts;
    }

    /**
     * Collects full customers whose pushStatus is 1 or 2, loading each one through getCustomer.
     * Each customer is stamped with the current author guid before it is returned for upload.
     */
    public List<Customer> getCustomersPendingPush() {
        Uri uri = CustomerTable.contentUri;
        String[] projection = {"customer.customerGuid"};
        String[] selectionArgs = new String[2];
        selectionArgs[0] = Integer.toString(1);
        selectionArgs[1] = Integer.toString(2);
        List<Customer> customers = new ArrayList<>();
        Cursor cursor = queryOrNull(uri, projection, "pushStatus IN (?,?)", selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    // getCustomer runs its own child queries per guid, so this list costs several
                    // queries for each pending customer.
                    Customer customer = getCustomer(cursor.getString(cursor.getColumnIndexOrThrow("customerGuid")));
                    customer.setAuthorGuid(getRepository().getAuthorGuid());
                    customers.add(customer);
                } catch (IllegalArgumentException e) {
                    // skip rows with missing columns
                }
            }
            cursor.close();
        }
        return customers;
    }

    /**
     * Returns up to 20 type 1 recent searches, newest first, and trims older type 1 rows once the
     * table holds more than 20 of them.
     */
    public List<RecentSearch> getRecentSearches() {
        List<RecentSearch> recentSearches = new ArrayList<>();
        Cursor cursor = queryOrNull(RecentSearchTable.CONTENT_URI, null,
                "type = ?", new String[]{Integer.toString(1)}, "lastSearchTime DESC");
        if (cursor != null) {
            int recentSearchCount = cursor.getCount();
            long oldestTimestamp = 0;
            int i = 0;
            // moveToNext runs before the count check, so the cursor moves one past the 20th row
            // before the loop stops. A row that fails to parse hits continue before i++, so it
            // does not use up one of the 20 slots.
            while (cursor.moveToNext() && i < 20) {
                try {
                    RecentSearch recentSearch = RecentSearch.fromCursor(cursor);
                    recentSearches.add(recentSearch);
                } catch (IllegalArgumentException ignore) {
                    continue;
                }
                try {
                    // Because rows arrive newest first, this ends holding the lastSearchTime of
                    // the last row kept, which is the oldest one returned.
                    oldestTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastSearchTime"));
                } catch (IllegalArgumentException ignore) {
                }
                i++;
            }
            cursor.close();
            // The cutoff uses a strict less-than, so with 25 rows only those older than the last
            // kept row are removed. Rows that share its exact timestamp survive.
            if (recentSearchCount > 20) {
                // prune this table if we have more stuff than we need
                String lastSearchTime = Long.toString(oldestTimestamp);
                deleteRows(RecentSearchTable.CONTENT_URI, "lastSearchTime < ? AND type = ?", new String[]{lastSearchTime, Integer.toString(1)});
            }
        }
        return recentSearches;
    }

    /**
     * Returns full customers whose retinolStartDate is set and falls within the last 187 days.
     * They are ordered by start date, then last name and first name.
     */
    public List<Customer> getRetinolCustomers() {

        // retinolStartDate is stored in milliseconds, so it is divided by 1000 before the
        // unixepoch conversion to local time. The result is compared as text with the date string,
        // so any time on the cutoff day itself still passes.
        String query = "select * from customer where"
                + " retinolStartDate > 0"
                + " and datetime(retinolStartDate/1000,'unixepoch','localtime') >= date('now','-187 day')"
                + " order by retinolStartDate, lastName asc, firstName asc";

        List<Customer> customers = new ArrayList<>();
        Cursor cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null, query, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Customer customer = Customer.fromCursorFull(cursor);
                if (customer != null) {
                    customers.add(customer);
                }
            }
            cursor.close();
        }
        return customers;
    }

    /**
     * Pairs each reminder from findRetinolReorders with the customer that getCustomer loads for
     * its guid, keeping the reminder order. The customer half is null when no customer row
     * matches.
     */
    public List<Pair<Customer, Reminder>> getCustomerAppointmentPairs() {
        List<Pair<Customer, Reminder>> customerReminderPairs = new ArrayList<>();
        List<Reminder> reminders = ServiceLocator.get(ReminderRepository.class).findRetinolReorders();
        for (Reminder reminder : reminders) {
            Customer customer = getCustomer(reminder.getCustomerGuid());
            Pair<Customer, Reminder> customerReminderPair = new Pair<>(customer, reminder);
            customerReminderPairs.add(customerReminderPair);
        }
        return customerReminderPairs;
    }

    /**
     * Same as getCustomersPendingPush, but it selects pushStatus 4 or 5.
     */
    public List<Customer> getCustomersPendingPhotoPush() {
        Uri uri = CustomerTable.contentUri;
        String[] projection = {"customer.customerGuid"};
        String[] selectionArgs = new String[2];
        selectionArgs[0] = Integer.toString(4);
        selectionArgs[1] = Integer.toString(5);
        List<Customer> customers = new ArrayList<Customer>();
        Cursor cursor = queryOrNull(uri, projection, "pushStatus IN (?,?)", selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    Customer customer = getCustomer(cursor.getString(cursor.getColumnIndexOrThrow("customerGuid")));
                    customer.setAuthorGuid(getRepository().getAuthorGuid());
                    customers.add(customer);
                } catch (IllegalArgumentException e) {
                    // skip rows with missing columns
                }
            }
            cursor.close();
        }
        return customers;
    }

    /**
     * Replaces the given customers and appends their phones, addresses and important dates. The
     * dirty check runs inside the first loop, before applyBatch, so a single dirty customer throws
     * before any row is deleted or inserted.
     */
    public boolean saveCustomersToDb(List<Customer> customers) throws InvalidDataException {
        // create CV[] for the customer record insert
        ContentValues cvs[] = new ContentValues[customers.size()];
        // collect the phone numbers, addresses and dates to insert after the customers
        List<PhoneNumber> phones = new ArrayList<PhoneNumber>(customers.size());
        List<Address2> addresses = new ArrayList<Address2>(customers.size());
        List<ImportantDate> reminders = new ArrayList<ImportantDate>(customers.size());
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        int index = 0;
        for (Customer customer : customers) {
            if (customer.isDirty()) {
                throw new InvalidDataException("Cannot insert thin Customer object to the database!");
            }
            // Only customer rows are queued for deletion by guid. Rows already in the phone,
            // address and date tables are not part of this batch.
            addDeleteOperation(CustomerTable.contentUri, "customerGuid=?",
                    new String[]{customer.getCustomerGuid()}, operations);
            cvs[index] = customer.getValues();
            phones.addAll(customer.getPhones());
            addresses.addAll(customer.getAddresses());
            reminders.addAll(customer.getReminders());
            index++;
        }
        try {
            // The delete batch runs before any insert, so each customer row is removed before
            // bulkInsert2 writes the new copy. If the batch fails, the error is only logged and
            // the inserts still run.
            applyBatch("com.torderio.marykayandroid", operations);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException when deleting from customers table:" + e.getMessage());
        } catch (OperationApplicationException e) {
            Log.e(TAG, "OperationApplicationException when deleting from customers table:" + e.getMessage());
        }
        // An empty customer list reaches this line with a zero-length array.
        bulkInsert2(CustomerTable.contentUri, cvs);
        // Each child table is written only when at least one row was collected, and cvs is reused
        // at the right size for each table.
        if (phones.size() > 0) {
            cvs = new ContentValues[phones.size()];
            index = 0;
            for (PhoneNumber phone : phones) {
                cvs[index++] = phone.getValues();
            }
            bulkInsert2(CustomerPhoneNumberTable.contentUri, cvs);
        }
        if (addresses.size() > 0) {
            cvs = new ContentValues[addresses.size()];
            index = 0;
            for (Address2 address : addresses) {
                cvs[index++] = address.getValues();
            }
            bulkInsert2(CustomerPostalAddressTable.contentUri, cvs);
        }
        if (reminders.size() > 0) {
            cvs = new ContentValues[reminders.size()];
            index = 0;
            for (ImportantDate importantDate : reminders) {
                cvs[index++] = importantDate.getValues();
            }
            bulkInsert2(CustomerImportantDateTable.contentUri, cvs);
        }

        // Returns true whenever no exception was thrown, even if the delete batch failed.
        return true;
    }

    /**
     * Rewrites one customer and its phones, addresses and important dates in a single batch. It
     * returns the batch results, or null when the customer is null or the batch fails.
     */
    public ContentProviderResult[] insertCustomerToDb2(Customer customer) throws InvalidDataException {
        ContentProviderResult[] results = null;
        if (customer != null) {
            if (customer.isDirty()) {
                throw new InvalidDataException("Cannot insert thin Customer object to the database!");
            }
            // remove it first
            deleteCustomerFromDb2(customer);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // add the main customer record to the batch
            ContentValues cv = customer.getValues();
            // The customer insert goes first in the operation list, ahead of its phone, address
            // and date inserts.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CustomerTable.contentUri);
            builder.withValues(cv);
            operations.add(builder.build());
            // add the phones
            List<PhoneNumber> phones = customer.getPhones();
            addInsertOperations(CustomerPhoneNumberTable.contentUri, phones, operations);
            // add the addresses
            List<Address2> addresses = customer.getAddresses();
            addInsertOperations(CustomerPostalAddressTable.contentUri, addresses, operations);
            // add the dates
            List<ImportantDate> importantDates = customer.getReminders();
            addInsertOperations(CustomerImportantDateTable.contentUri, importantDates, operations);

            // Tags are updated through ChatDao before the batch is applied. This update is not
            // part of the batch result.
            getProgramService().updateCustomerTags(customer);

            // try to run this batch
            try {
                results = applyBatch("com.torderio.marykayandroid", operations);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException when inserting to Customer tables:" + e.getMessage());
            } catch (OperationApplicationException e) {
                Log.e(TAG, "OperationApplicationException when inserting to Customer tables:" + e.getMessage());
            }
        }
        return results;
    }

    /**
     * Stores one search term under types 3, 2 and 1, after deleting any earlier entry for the same
     * term under those types. Both sides of the match are uppercased, so "Rose" replaces "ROSE".
     */
    public boolean saveRecentSearch(RecentSearch searchItem) {
        // keep only one instance of a search term per type; delete the existing ones first
        deleteRows(RecentSearchTable.CONTENT_URI, "upper(recentSearchTerm)=? AND type = ?",
                new String[]{searchItem.getTerm().toUpperCase(), Integer.toString(3)});
        deleteRows(RecentSearchTable.CONTENT_URI, "upper(recentSearchTerm)=? AND type = ?",
                new String[]{searchItem.getTerm().toUpperCase(), Integer.toString(1)});
        deleteRows(RecentSearchTable.CONTENT_URI, "upper(recentSearchTerm)=? AND type = ?",
                new String[]{searchItem.getTerm().toUpperCase(), Integer.toString(2)});
        // now we can add this search term for each type
        searchItem.setType(3);
        insertValues(RecentSearchTable.CONTENT_URI, searchItem.getValues());
        searchItem.setType(2);
        insertValues(RecentSearchTable.CONTENT_URI, searchItem.getValues());
        searchItem.setType(1);
        // Only the last insert, the type 1 row, decides the return value; failures of the type 3
        // and type 2 inserts are not reported.
        return insertValues(RecentSearchTable.CONTENT_URI, searchItem.getValues()) != null;
    }

    /**
     * Sends a pending photo change when the user is logged in and photoPushStatus is not 0. Status
     * 2 uploads the photo, and any other nonzero status deletes it. Returns true only on a 2xx
     * response.
     */
    public boolean postCustomerPhoto(Customer customer) throws AuthException {
        boolean success = false;
        if (getRepository().isLoggedIn() && (customer != null) && (customer.getPhotoPushStatus() != 0)) {
            Response response = null;
            DynatraceActionTracker dtTracker = new DynatraceActionTracker("CustomerController");
            dtTracker.reportValue("Additional info: ", "postCustomerPhotoToApi");
            String customerPhotoToJson = "customer.getPhotoPushStatus():" + customer.getPhotoPushStatus();
            ConfigurationSource request = (customer.getPhotoPushStatus() == 2) ?
                    new UploadCustomerPhotoRequest(getRepository(), customer) : new DeleteCustomerPhotoRequest(getRepository(), customer);
            dtTracker.reportValue("Request: ", request.toString());
            try {
                response = request.getBody();
                // The body is read as a string before the status check so the tracker can record
                // it for failed calls too.
                String responseaBody = response.body().string();
                dtTracker.reportResponse(response, responseaBody);
                if (response.isSuccessful()) {
                    success = true;
                } else {
                    String statusString = "response failed:" + response.code();
                    // A 401 throws AuthException out of the try. The finally block still ends the
                    // tracked action and closes the body; other failing codes just return false.
                    if (response.code() == 401) {
                        throw new AuthException();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught java.io.IOException", e);
                dtTracker.reportValue("Exception: ", e.toString());
            } finally {
                dtTracker.endAction();
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }
        return success;
    }

    /**
     * Pushes one customer, using a create request when pushStatus is 1 and an update request
     * otherwise. Returns the parsed status and error details. When the user is not logged in or
     * the customer is null, a fresh SearchErrorInfo is returned without any request.
     */
    public SearchErrorInfo postCustomer(Customer customer) {
        DynatraceActionTracker dtTracker = new DynatraceActionTracker("CustomerController");
        dtTracker.reportValue("Additional info: ", "postCustomerToApi");
        SearchErrorInfo errorInfo = new SearchErrorInfo();
        if (getRepository().isLoggedIn() && customer != null) {
            Response response = null;
            ConfigurationSource request = (customer.getPushStatus() == 1) ?
                    new CreateCustomerRequest(getRepository(), customer) : new UpdateCustomerRequest(getRepository(), customer);
            dtTracker.reportValue("Request: ", request.toString());
            try {
                response = request.getBody();
                String postCustomerResponse = response.body().string();
                dtTracker.reportResponse(response, postCustomerResponse);
                errorInfo.setSuccessful(response.isSuccessful());
                errorInfo.setStatusCode(response.code());
                // The error body is parsed on both success and failure, and applyFromResponse then
                // passes the results to the customer object.
                errorInfo.parseErrorResponse(postCustomerResponse);
                errorInfo.applyFromResponse(customer);
                // When the server reports it cannot find the customer, pushStatus is reset to 1 in
                // memory and in the database. The next push then sends a create request instead of
                // an update.
                if (errorInfo.getErrorId().equals("CustomersV1_CustomerHelper_CantFindCustomer")) {
                    customer.setPushStatus(1);
                    updatePushStatus(customer.getCustomerGuid(), 1);
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught java.io.IOException", e);
                dtTracker.reportValue("Exception: ", e.toString());
            } finally {
                dtTracker.endAction();
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }
        return errorInfo;
    }

    /**
     * Sends a personal email to the given recipient maps and returns true on a 2xx response. The
     * body is never read, and a 401 throws AuthException after the finally block closes it.
     */
    public boolean postCustomersBatch(String subject, String customMessage, ArrayList<Map> toAddressList) throws AuthException {
        boolean success = false;
        if (getRepository().isLoggedIn() && (toAddressList != null)) {
            Response response = null;
            ConfigurationSource request = new SendPersonalEmailRequest(getRepository(), subject, customMessage, toAddressList);
            try {
                response = request.getBody();
                if (response.isSuccessful()) {
                    success = true;
                } else {
                    if (response.code() == 401) {
                        throw new AuthException();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught java.io.IOException", e);
            } finally {
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }
        return success;
    }

    /**
     * Flags or unflags one customer as archived and sets pushStatus to 2, so
     * getCustomersPendingPush picks up the change. Returns false for an empty guid or when no row
     * matches.
     */
    public boolean setArchived(String customerGuid, boolean archived) {
        boolean success = false;
        if (!TextUtils.isEmpty(customerGuid)) {
            ContentValues args = new ContentValues();
            args.put("isArchived", archived ? 1 : 0);
            args.put("pushStatus", 2);
            args.put("lastModifiedTime", System.currentTimeMillis());
            args.put("authorGuid", getRepository().getAuthorGuid());
            int rowcount = updateRows(CustomerTable.contentUri, args, "customerGuid = ?", new String[]{customerGuid});
            if (rowcount > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Changes only the opt-in flag. pushStatus and lastModifiedTime are left alone, so this change
     * is not queued for upload.
     */
    public boolean setEasyShipOptedIn(String customerGuid, boolean easyShipOptedIn) {
        boolean success = false;
        if (!TextUtils.isEmpty(customerGuid)) {
            ContentValues args = new ContentValues();
            args.put("isEasyShipOptedIn", easyShipOptedIn ? 1 : 0);
            int rowcount = updateRows(CustomerTable.contentUri, args, "customerGuid=?", new String[]{customerGuid});
            if (rowcount > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Archives or unarchives many customers in one UPDATE and queues them with pushStatus 2.
     * Returns true if at least one row changed. A null or empty list returns false.
     */
    public boolean setArchivedForCustomers(List<Customer> customers, boolean archived) {
        boolean success = false;
        if (customers != null && customers.size() > 0) {
            ContentValues args = new ContentValues();
            args.put("isArchived", archived ? 1 : 0);
            args.put("pushStatus", 2);
            args.put("lastModifiedTime", System.currentTimeMillis());
            args.put("authorGuid", getRepository().getAuthorGuid());
            // Builds one placeholder per customer, so three customers give "customerGuid IN
            // (?,?,?)" and the trailing comma is trimmed after the loop.
            StringBuilder where = new StringBuilder("customerGuid IN (");
            String selectionArgs[] = new String[customers.size()];
            int i = 0;
            for (Customer cust : customers) {
                where.append("?,");
                selectionArgs[i++] = cust.getCustomerGuid();
            }
            where.setLength(where.length() - 1);
            where.append(")");
            int rowcount = updateRows(CustomerTable.contentUri, args, where.toString(), selectionArgs);
            if (rowcount > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Writes photoPushStatus and photoLastModifiedTime, leaving pushStatus and lastModifiedTime
     * untouched. Returns false for an empty guid or no matching row.
     */
    public boolean updatePhotoPushStatus(String customerGuid, int status) {
        boolean success = false;
        if (!TextUtils.isEmpty(customerGuid)) {
            ContentValues args = new ContentValues();
            args.put("photoPushStatus", status);
            args.put("authorGuid", getRepository().getAuthorGuid());
            args.put("photoLastModifiedTime", System.currentTimeMillis());
            int rowcount = updateRows(CustomerTable.contentUri, args, "customerGuid=?", new String[]{customerGuid});
            if (rowcount > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Records a new push state with the current time and author. postCustomer calls this to fall
     * back to status 1.
     */
    public boolean updatePushStatus(String customerGuid, int status) {
        boolean success = false;
        if (!TextUtils.isEmpty(customerGuid)) {
            ContentValues args = new ContentValues();
            args.put("pushStatus", status);
            args.put("lastModifiedTime", System.currentTimeMillis());
            args.put("authorGuid", getRepository().getAuthorGuid());
            int rowcount = updateRows(CustomerTable.contentUri, args, "customerGuid=?", new String[]{customerGuid});
            if (rowcount > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Returns true as soon as one customer row has a pushStatus other than 0. Only the first
     * cursor row is checked, and a null cursor reports false.
     */
    public boolean hasUnpushedCustomers() {
        boolean unpushed = false;

        Uri uri = CustomerTable.contentUri;
        String[] projection = {"pushStatus"};
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(0);
        Cursor cursor = queryOrNull(uri, projection, "pushStatus != ?", selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                unpushed = true;
            }
            cursor.close();
        }
        return unpushed;
    }

    /**
     * Removes the customer row, the customer's orders with pushStatus 1, its notes and its tag
     * links. Only the customer row count decides the result, so the result is true only if that
     * row existed.
     */
    public boolean deleteCustomerFromDb2(Customer customer) {
        boolean success = false;
        if (customer != null) {
            int count = deleteRows(CustomerTable.contentUri, "customerGuid=?",
                    new String[]{customer.getCustomerGuid()});
            deleteRows(OrdersTable.contentUri, "customerGuid =? and pushStatus= 1",
                    new String[]{customer.getCustomerGuid()});
            deleteRows(NoteTable.CONTENT_URI, "customerGuid =? ",
                    new String[]{customer.getCustomerGuid()});
            deleteRows(TagToCustomerTable.CONTENT_URI, "customerGuid =? ",
                    new String[]{customer.getCustomerGuid()});
            success = count > 0;
        }
        return success;
    }

    /**
     * Deletes only the customer row, without its orders, notes or tags. Returns false for a null
     * or empty guid or when nothing matched.
     */
    public boolean deleteCustomer(String customerGuid) {
        if (TextUtils.isEmpty(customerGuid)) {
            return false;
        }
        boolean success = false;
        int numCustomersDeleted = deleteRows(CustomerTable.contentUri, "customerGuid=?",
                new String[]{customerGuid});
        if (numCustomersDeleted > 0) {
            success = true;
        }
        return success;
    }

    /**
     * Deletes every guid even after one fails and returns false if any of them failed. An empty
     * list returns true, and a null list returns false.
     */
    public boolean deleteCustomers(List<String> customerGuids) {
        if (customerGuids == null) {
            return false;
        }
        boolean success = true;
        for (String customerGuid : customerGuids) {
            if (!deleteCustomer(customerGuid)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Tags the customer with the retinol set first, then stores the start date with pushStatus 2, then syncs the reminder
     * to the new date. pushStatus 2 queues the customer for getCustomersPendingPush and makes
     * postCustomer send the update request.
     */
    public void setRetinolStartDate(String customerGuid, long retinolStartDate) {
        // No guid check is made here. With an empty or unknown guid the UPDATE matches no rows,
        // but the analytics event, tag call and reminder sync still run.
        AnalyticsEvents.logEvent("retinol_program");

        ServiceLocator.get(ChatDao.class).retinolSetTagForCustomer(customerGuid);

        ContentValues values = new ContentValues();
        values.put("retinolStartDate", retinolStartDate);
        values.put("pushStatus", 2);
        updateRows(CustomerTable.contentUri,
                values,
                "customerGuid=?",
                new String[]{customerGuid});

        ServiceLocator.get(ReminderRepository.class).syncCustomerReminder(customerGuid, retinolStartDate);
    }

    /**
     * Maps each customer guid to one postal address, read from the address table. A primary
     * address wins over other rows, and among non-primary rows the last one read is kept. It
     * returns an empty map when filtering is requested with a null or empty list.
     */
    public Hashtable<String, Address2> getCustomerProductsMap(boolean isNotFiltered, List<String> customerGuids) {
        Hashtable<String, Address2> customerProductsMap = new Hashtable<>();
        if (isNotFiltered || (customerGuids != null && customerGuids.size() > 0)) {
            Uri uri = CustomerPostalAddressTable.contentUri;
            String selection = null;
            String[] selectionArgs = null;
            // With 1000 or more guids no selection is built, so every address row is read and the
            // map also holds customers outside the list.
            if (!isNotFiltered && customerGuids.size() < 1000) {
                selectionArgs = new String[customerGuids.size()];
                StringBuilder sbSelection = new StringBuilder("customerGuid IN (");
                int i = 0;
                for (String name : customerGuids) {
                    sbSelection.append("?");
                    selectionArgs[i++] = name;
                    if (i < customerGuids.size()) {
                        sbSelection.append(",");
                    }
                }
                selection = sbSelection.append(")").toString();
            }
            Cursor cursor = queryRows(uri,
                    null,
                    selection,
                    selectionArgs,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Address2 customerProduct = Address2.fromCursor(cursor);
                    // A stored entry is replaced unless it is primary. For rows A non-primary, B
                    // primary and C non-primary, A is stored, B replaces it, and C is ignored.
                    if (customerProductsMap.get(customerProduct.getCustomerGuid()) == null || !customerProductsMap.get(customerProduct.getCustomerGuid()).isPrimary()) {
                        customerProductsMap.put(customerProduct.getCustomerGuid(), customerProduct);
                    }
                }
                cursor.close();
            }
        }
        return customerProductsMap;
    }

    /**
     * Returns the number of rows in the tag and reminder view with no selection, or 0 when the
     * query fails.
     */
    public int getCustomerCount() {
        int count = 0;
        Cursor cursor = queryOrNull(CustomerTagReminderView.contentUri, null, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Fetches one customer's profile from the API. The holder's flag carries success, its position
     * carries the HTTP status code, and its value carries the parsed profile.
     */
    public ValueHolder<Customer> fetchCustomerDetails(String customerGuid) {
        ValueHolder<Customer> valueHolder = new ValueHolder<Customer>();
        DynatraceActionTracker dtTracker = new DynatraceActionTracker("CustomerController");
        dtTracker.reportValue("Additional info: ", "getCustomerDetailsFromApi");
        // Passing 0 as the since time, together with the author guid and the customer guid,
        // requests this single customer.
        GetCustomersRequest request = new GetCustomersRequest(getRepository(), 0, getRepository().getAuthorGuid(), customerGuid);
        dtTracker.reportValue("Request: ", request.toString());
        Response response = null;
        try {
            response = request.getBody();
            String customerDetailsGson = response.body().string();
            dtTracker.reportResponse(response, customerDetailsGson);
            valueHolder.setFlag(response.isSuccessful());
            valueHolder.setPosition(response.code());
            // A parse failure is only logged, so the holder can report success with no value set.
            if (response.isSuccessful()) {
                try {
                    StringReader reader = new StringReader(customerDetailsGson);
                    com.google.gson.stream.JsonReader jsonReader = new com.google.gson.stream.JsonReader(reader);
                    valueHolder.setValue(CustomerProfileJson.parseProfile(jsonReader));
                    jsonReader.close();
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error parsing Customer details:" + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Caught java.io.IOException", e);
            dtTracker.reportValue("Exception: ", e.toString());
        } finally {
            dtTracker.endAction();
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        return valueHolder;
    }

    public boolean isEmailAddressTaken(String emailAddress) {
        boolean taken = false;
        Uri uri = CustomerTable.contentUri;
        String selectionClause = " lower(emailAddress) = lower(?)";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = emailAddress;
        Cursor cursor = queryOrNull(uri, null, selectionClause, selectionArgs, null);
        if (cursor != null) {
            taken = (cursor.getCount() != 0);
            cursor.close();
        }
        return taken;
    }

    /**
     * Loads one full customer and attaches its phones, addresses, important dates and tags, each
     * from its own table by guid. Returns null when no customer row matches.
     */
    public Customer getCustomer(String customerGuid) {
        Customer customer = null;
        Uri uri = CustomerTable.contentUri;
        String[] customerSelectionArgs = new String[1];
        customerSelectionArgs[0] = customerGuid;
        Cursor cursor = queryOrNull(uri, null, "customerGuid = ?", customerSelectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                customer = Customer.fromCursorFull(cursor);
                // add the phone numbers; if we have them
                Cursor phoneCursor = queryOrNull(CustomerPhoneNumberTable.contentUri, null,
                        "customerGuid = ?", customerSelectionArgs, null);
                // A failed child query leaves that list as Customer.fromCursorFull set it. An
                // empty result sets an empty list.
                if (phoneCursor != null) {
                    List<PhoneNumber> phones = new ArrayList<>();
                    while (phoneCursor.moveToNext()) {
                        phones.add(PhoneNumber.fromCursor(phoneCursor));
                    }
                    phoneCursor.close();
                    customer.setPhones(phones);
                }
                // add the addresses
                Cursor addressCursor = queryOrNull(CustomerPostalAddressTable.contentUri, null,
                        "customerGuid = ?", customerSelectionArgs, null);
                if (addressCursor != null) {
                    List<Address2> addresses = new ArrayList<>();
                    while (addressCursor.moveToNext()) {
                        addresses.add(Address2.fromCursor(addressCursor));
                    }
                    addressCursor.close();
                    customer.setAddresses(addresses);
                }
                // add the dates
                Cursor importantDatesCursor = queryOrNull(CustomerImportantDateTable.contentUri,
                        null, "customerGuid = ?", customerSelectionArgs, null);
                if (importantDatesCursor != null) {
                    List<ImportantDate> reminders = new ArrayList<>();
                    while (importantDatesCursor.moveToNext()) {
                        reminders.add(ImportantDate.fromCursor(importantDatesCursor));
                    }
                    importantDatesCursor.close();
                    customer.setReminders(reminders);
                }
                // Tags are read from the tag-to-customer join and sorted case-insensitively by
                // label.
                Cursor importantTagsCursor = queryOrNull(TagToCustomerJoin.CONTENT_URI,
                        null, "customerGuid = ?", customerSelectionArgs, "upper(label) ASC");
                if (importantTagsCursor != null) {
                    List<Tag> tags = new ArrayList<>();
                    while (importantTagsCursor.moveToNext()) {
                        tags.add(Tag.fromCursor(importantTagsCursor));
                    }
                    importantTagsCursor.close();
                    customer.setTags(tags);
                }
                int sortOrder = 0;

                // count the open reminders due between the start of today and a week from now
                uri = ReminderTable.CONTENT_URI;
                String selectionClause = "customerGuid = ? AND isComplete = ? AND dueDate BETWEEN ? AND ?";
                // The constant holds seconds, so it is multiplied by 1000: 604800 seconds become
                // 604,800,000 milliseconds added to now. The window therefore runs from the start
                // of today to this moment next week.
                final long SECONDS_IN_WEEK = 60 * 60 * 24 * 7;
                long weekOutMillis = System.currentTimeMillis() + (SECONDS_IN_WEEK * 1000);
                String[] selectionArgs = new String[]{customerGuid, Integer.toString(0), DateUtils2.getStartOfTodayMillis(), Long.toString(weekOutMillis)};
                Cursor reminderCursor = queryOrNull(uri, null, selectionClause, selectionArgs, null);
                if (reminderCursor != null) {
                    sortOrder = 0;
                    while (reminderCursor.moveToNext()) sortOrder++;
                    reminderCursor.close();
                    customer.setSortPosition(sortOrder);
                }

            }
            cursor.close();
        }
        return customer;
    }

    /**
     * Fetches customers changed since sinceMillis and returns the parsed criteria with the new
     * since time taken from the response. On any failure, or when the user is logged out, it
     * returns the original time with an empty criteria.
     */
    public TimedValue<SearchCriteria> fetchCustomerList(long sinceMillis) throws AuthException {
        SearchCriteria searchCriteria = null;
        DynatraceActionTracker dtTracker = new DynatraceActionTracker("CustomerController");
        dtTracker.reportValue("Additional info: ", "getCustomerListFromApi");
        if (getRepository().isLoggedIn()) {
            Response response = null;
            GetCustomersRequest request = new GetCustomersRequest(getRepository(), sinceMillis, getRepository().getAuthorGuid());
            dtTracker.reportValue("Request: ", request.toString());
            try {
                response = request.getBody();
                String customerListGSON = response.body().string();
                dtTracker.reportResponse(response, customerListGSON);
                if (response.isSuccessful()) {
                    try {
                        StringReader reader = new StringReader(customerListGSON);
                        com.google.gson.stream.JsonReader jsonReader = new com.google.gson.stream.JsonReader(reader);
                        searchCriteria = CustomerSyncJson.readCustomerSync(jsonReader);
                        jsonReader.close();
                        reader.close();
                        // The since time only advances after a successful parse, so a failed sync
                        // is retried from the same point.
                        sinceMillis = searchCriteria.getSinceMillis();
                    } catch (IOException e) {
                        Log.e(TAG, "Error parsing customer list:" + e.getMessage(), e);
                    }
                } else {
                    String statusString = "response failed:" + response.code();
                    // A 401 throws AuthException past the empty-criteria fallback below, after the
                    // finally block closes the body.
                    if (response.code() == 401) {
                        throw new AuthException();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught java.io.IOException", e);
                dtTracker.reportValue("Exception: ", e.toString());
            } finally {
                dtTracker.endAction();
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        }
        // This fallback gives callers non-null, empty type and tag lists instead of null.
        if (searchCriteria == null) {
            searchCriteria = new SearchCriteria();
            searchCriteria.setTypes(new ArrayList<>());
            searchCriteria.setTags(new ArrayList<>());
        }
        return new TimedValue<>(sinceMillis, searchCriteria);
    }

    /**
     * Returns summary customers for the list screen. Product filters (kind 6) are tried first, and
     * if they match anyone those customers are returned alone, unsorted and without the other
     * filters.
     */
    public List<Customer> getCustomersByFilters(int currentSortOrder, List<CustomerListFilter> filters) {
        List<Customer> customers = new ArrayList<>();

        List<Customer> customerWithProductFilters = findCustomersByProductFilters(filters);
        customers.addAll(customerWithProductFilters);
        if (!customers.isEmpty()) {
            return customers;
        }
        Uri uri = CustomerTagReminderView.contentUri;
        // set up the sort order
        String sortOrder = getSortOrder(currentSortOrder);

        StringBuffer sbClauses = new StringBuffer();
        List<String> clauseArgs = new ArrayList<>();
        appendFilterClauses(filters, sbClauses, clauseArgs);
        String selectionClause = null;
        String[] selectionArgs = null;
        int clauseLength = sbClauses.length();
        int numClauses = clauseArgs.size();
        // With no clauses both selection and arguments stay null, so every row in the view is
        // returned. A kind 5 clause alone gives a selection with a zero-length argument array.
        if (clauseLength > 0) {
            selectionClause = sbClauses.toString();
            selectionArgs = new String[numClauses];
            int i = 0;
            for (String arg : clauseArgs) {
                selectionArgs[i++] = arg;
            }
        }
        // The view is queried through a projection that ends in two group_concat columns. They
        // combine each customer's distinct tag labels and reminder guids into single
        // comma-separated strings.
        Cursor cursor = queryOrNull(uri,
                new String[]{
                        "customer.customerGuid",
                        "customer.firstName",
                        "customer.lastName",
                        "customer.lastModifiedTime",
                        "customer.lastOrderDate",
                        "customer.profileDate",
                        "customer.birthdayDay",
                        "customer.birthdayMonth",
                        "customer.birthdayDateGuid",
                        "customer.anniversaryDate",
                        "customer.productsLastUpdateTime",
                        "customer.anniversaryDay",
                        "customer.anniversaryMonth",
                        "customer.anniversaryYear",
                        "customer.anniversaryDateGuid",
                        "customer.photoUrl",
                        "customer.photoByteArray",
                        "customer.emailAddress",
                        "customer_phone_number.number",
                        "group_concat(DISTINCT tagLabel)",
                        "group_concat(DISTINCT reminderGuid)"
                },
                selectionClause, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    Customer candidate = Customer.fromCursorSummary(cursor);
                    // summary rows are marked dirty so they are not saved as full customers
                    candidate.setDirty(true);
                    customers.add(candidate);
                } catch (IllegalArgumentException e) {
                    // skip rows with missing columns
                }
            }
            cursor.close();
            // The same as calling getCustomerCount only in spirit; this string is built but not
            // used further.
            String customerList = "customerList.size():" + customers.size();
        }
        return customers;
    }

    /**
     * Reads the full customer row and returns its productsLastUpdateTime value. Returns 0 when no
     * row matches or the query fails.
     */
    public long getCustomerLifetimeValue(String customerGuid) {
        long customerLifetimeValue = 0;
        Cursor cursor = queryOrNull(CustomerTable.contentUri, null, "customerGuid = ?", new String[]{customerGuid}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                Customer customer = Customer.fromCursorFull(cursor);
                customerLifetimeValue = customer.getProductsLastUpdateTime();
            }
            cursor.close();
        }
        return customerLifetimeValue;
    }

    /**
     * Returns matching customers, then tags, then products, in that order. Tags are searched only
     * when the customer query produced a cursor, and products are always searched with the
     * original terms.
     */
    public List<SearchResultItem> searchCustomersAndTags(String searchTerms, boolean findAll, boolean isArchived) {
        List<SearchResultItem> searchResults = new ArrayList<>();

        // Spaces become wildcards, so "ann smi" becomes "%ANN%SMI%" and matches the full name "Ann
        // Smith". SQLite's default LIKE ignores case for ASCII letters, so the uppercasing does
        // not narrow the match.
        String searchPattern = searchTerms.replace(" ", "%").toUpperCase();
        StringBuilder selection = new StringBuilder("firstName || ' ' || lastName LIKE ?");
        String[] selectionArgs;
        // When findAll is true, archived and active customers are both returned and isArchived is
        // ignored.
        if (!findAll) {
            selection.append(" AND isArchived=?");
            selectionArgs = new String[2];
        } else {
            selectionArgs = new String[1];
        }
        selectionArgs[0] = "%" + searchPattern + "%";
        if (!findAll) {
            selectionArgs[1] = isArchived ? "1" : "0";
        }

        String sortOrder = "upper(lastName) ASC, upper(firstName) ASC";
        Cursor cursor = queryOrNull(
                CustomerTable.contentUri,
                null,
                selection.toString(),
                selectionArgs,
                sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Customer customer = Customer.fromCursorFull(cursor);
                // convert customer to resultItem
                SearchResultItem searchItem = new SearchResultItem(SearchResultItem.SearchItemType.CUSTOMER, customer.getFullName(), customer.getCustomerGuid(), null, false, 0);
                searchResults.add(searchItem);
            }
            cursor.close();
            // and now search for TAGs
            String[] selectionArgs2 = {"%" + searchPattern + "%"};
            cursor = queryOrNull(TagTable.CONTENT_URI, null, "label LIKE ?", selectionArgs2, "upper(label) ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Tag tag = Tag.fromCursor(cursor);
                    // The tag label serves as both the display text and the identifier of the
                    // result item.
                    searchResults.add(new SearchResultItem(SearchResultItem.SearchItemType.TAG, tag.getLabel(), tag.getLabel(), null, false, 0));
                }
                cursor.close();
            }
        }
        List<SearchResultItem> categorySearch = searchProducts(searchTerms);
        searchResults.addAll(categorySearch);
        return searchResults;
    }

    @NonNull
    private String getSortOrder(int currentSortOrder) {
        String sortOrder;
        switch (currentSortOrder) {
            case 2:
                sortOrder = "upper(firstName) ASC, upper(lastName) ASC";
                break;
            case 3:
                // "lastOrderDate = 0" sorts as 0 for customers with an order date and 1 for those
                // without. Customers who never ordered therefore sort last in both directions.
                sortOrder = "lastOrderDate = 0, lastOrderDate ASC, firstName ASC, lastName ASC";
                break;
            case 4:
                sortOrder = "lastOrderDate = 0, lastOrderDate DESC, firstName ASC, lastName ASC";
                break;
            case 5:
                sortOrder = "profileDate ASC";
                break;
            case 6:
                sortOrder = "profileDate DESC";
                break;
            default:
            case 1:
                sortOrder = "upper(lastName) ASC, upper(firstName) ASC";
                break;
        }
        return sortOrder;
    }

}
