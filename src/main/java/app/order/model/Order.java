/*
 * Holds one order and converts it between database rows and the figures and statuses the app
 * shows. fromCursor and fromJoinedCursor build an Order column by column, skipping any column the
 * query lacks, and getValues writes it back under the same column names, so the readers and the
 * writer must stay in step. Several getters may recompute or default their value and store it in
 * the field: order status, delivery status, order source, estimated retail total and gift message.
 * calculateTotals derives every money figure from the items and the custom discount, adjustment
 * and tax fields, where -1 means unset. Payment status, balance due and the estimated total all
 * build on calculateTotals.
 */
package app.order.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.customers.model.Address2;
import app.customers.model.Customer;
import app.db.tag.models.Tag;
import app.sync.clock.Clock;
import app.util.misc.MathUtils;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Model class representing an order.
 */
public class Order implements ContentValuesProvider, Clock {

    /**
     * Month/day/year pattern built once with the application's locale. Being static, the one
     * instance is shared by all callers.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", TordeRioApplication.getLocale());

    private String orderGuid;
    private String customerGuid;
    private String confirmationNumber;
    /**
     * Public, but getEstimatedRetailTotal may overwrite it with a value recomputed from the items,
     * so a direct read of the field can be older than what the getter returns.
     */
    public double estimatedRetailTotal;
    private double grandTotal;
    /**
     * tax, shipping, discountRate and discountAmount start at -1 and, in this class, are only
     * copied to and from storage. calculateTotals never reads them; it works from the custom
     * fields below.
     */
    private double tax = -1;
    private double shipping = -1;
    private long orderDate;
    private String authorGuid;
    private OrderType orderType;
    private boolean archived;
    private boolean gift;
    private String giftMessage;
    /**
     * Returned by getTimestamp for the Clock interface and written to the lastModified column by
     * getValues.
     */
    private long lastModified;
    private long lastModifiedDetails = 0;
    private OrderStatus orderStatus;
    private DeliveryStatus deliveryStatus;
    private PaymentStatus paymentStatus;
    private OrderSource orderSource;
    private String orderLastName;
    private String orderFirstName;
    private String orderNote;
    private String cdsOrderId;
    private DeliveryPreference deliveryPreference;
    private String deliveryPreferenceIfOtherDetails;
    private String customerComment;
    private String remark;
    private Address2 address;
    private double discountRate = -1;
    private double discountAmount = -1;
    /**
     * Fees, payments and discounts start null and are created empty on the first get.
     * findAdjustment iterates all three lists with the type OrderAdjustment, so each element type
     * must be assignable to it.
     */
    private List<CheckPayment> fees;
    private List<OrderPayment> payments;
    /**
     * Created on demand by addItem or getItems. setItems may store null, and the next getItems
     * then replaces it with an empty list.
     */
    private List<OrderItem> items;
    private List<OrderDiscount> discounts;
    /**
     * Filled by setTagLabels from the comma-joined label column, which also turns each label into
     * a Tag in tags.
     */
    private List<String> tagLabels;
    private List<Tag> tags;
    private List<FollowUp> followUps;
    private String note;
    /**
     * Both factory methods set this to 1. Otherwise it is only carried to and from the pushStatus
     * column.
     */
    private int pushStatus;
    /**
     * Stored flag read from the cursor. hasUnprocessedPayment() returns it only while
     * manualPricing is on; otherwise that method scans the payments and ignores this field.
     */
    private boolean hasUnprocessedPayment;
    /**
     * calculateTotals uses this as the retail base only when the order has no items and is not a
     * new PWS order. A negative value is then treated as 0.
     */
    private double orderSubTotal;
    private long syncTime;
    /**
     * Taken from the cursor as stored. getUnitCount computes its count from the items separately
     * and does not read this.
     */
    private int totalQuantity = 0;
    /**
     * Not read from a cursor and not written by getValues, so it lasts only as long as this
     * instance. When true it stops getDeliveryStatus, getEstimatedRetailTotal and
     * hasUnprocessedPayment from deriving their values, and they return the stored fields instead.
     */
    private boolean manualPricing = false;
    /**
     * The custom discount, adjustment and tax fields use -1 to mean unset. calculateTotals tests
     * each one with > -1 and takes a default branch when the test fails, so 0 is a real zero, not
     * an absent value.
     */
    private double customDiscountRate = -1;
    private double customDiscountAmount = -1;
    private double customAdjustment = -1;
    private double customTaxRate = -1;
    private double customTaxAmount = -1;
    /**
     * Set by createSalesTicket, or by fromJoinedCursor when the joined row has a customer guid.
     * getDisplayName prefers this customer's full name.
     */
    private Customer customer;

    /**
     * Allows creating an <code>Order</code> class using a <code>Cursor</code>. Chooses not to null check database values.
     * Columns missing from the cursor are skipped.
     *
     * @param cursor The <code>Cursor</code> with plenty of values to use to construct an <code>Order</code> stored in the
     *               proper namespace.
     *
     * @return a new <code>Order</code> instance with as much information as it could glean from the database, and pass up.
     */
    public static Order fromCursor(final Cursor cursor) {
        Order order = new Order();

        try {
            // Each column sits in its own try block. getColumnIndexOrThrow throws
            // IllegalArgumentException for a column the query did not select, so a missing column
            // skips only that one field and the rest still load. A field whose column is absent
            // keeps its default, for example -1 for tax.
            order.ignoreTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomerGuid(cursor.getString(cursor.getColumnIndexOrThrow("customerGuid")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderGuid(cursor.getString(cursor.getColumnIndexOrThrow("orderGuid")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            // Text that is null or matches no type becomes INVENTORY through OrderType.fromString.
            // That makes the order derive its status in getOrderStatus and getDeliveryStatus.
            order.setOrderType(cursor.getString(cursor.getColumnIndexOrThrow("orderType")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setConfirmationNumber(cursor.getString(cursor.getColumnIndexOrThrow("confirmationNumber")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setEstimatedRetailTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("estimatedRetailTotal")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setGrandTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("grandTotal")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setDiscountRate(cursor.getDouble(cursor.getColumnIndexOrThrow("discountRate")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setDiscountAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("discountAmount")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setTax(cursor.getDouble(cursor.getColumnIndexOrThrow("tax")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setShipping(cursor.getDouble(cursor.getColumnIndexOrThrow("shipping")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setAuthorGuid(cursor.getString(cursor.getColumnIndexOrThrow("authorGuid")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderDate(cursor.getLong(cursor.getColumnIndexOrThrow("orderDate")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            // Stored as an int. Only exactly 1 reads as true; 0 and every other number read as
            // false. isGift and hasUnprocessedPayment use the same rule.
            order.setArchived(cursor.getInt(cursor.getColumnIndexOrThrow("isArchived")) == 1);
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setGift(cursor.getInt(cursor.getColumnIndexOrThrow("isGift")) == 1);
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setGiftMessage(cursor.getString(cursor.getColumnIndexOrThrow("giftMessage")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setLastModified(cursor.getLong(cursor.getColumnIndexOrThrow("lastModified")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setLastModifiedDetails(cursor.getLong(cursor.getColumnIndexOrThrow("lastModifiedDetails")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            // Order status is stored by numeric code, while the other statuses are stored as text.
            // An unknown code becomes COMPLETED.
            order.setOrderStatus(cursor.getInt(cursor.getColumnIndexOrThrow("orderStatus")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            // Text that matches nothing falls back to NOT_DELIVERED. Payment status and order
            // source below fall back to NA and SALES_TICKET the same way.
            order.setDeliveryStatus(cursor.getString(cursor.getColumnIndexOrThrow("deliveryStatus")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setPaymentStatus(cursor.getString(cursor.getColumnIndexOrThrow("paymentStatus")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderSource(cursor.getString(cursor.getColumnIndexOrThrow("orderSource")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            // The column is looked up by the literal aggregate expression. The query must
            // therefore select group_concat(DISTINCT tagLabel) without an alias, or no tags load.
            order.setTagLabels(cursor.getString(cursor.getColumnIndexOrThrow("group_concat(DISTINCT tagLabel)")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderFirstName(cursor.getString(cursor.getColumnIndexOrThrow("orderFirstName")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderLastName(cursor.getString(cursor.getColumnIndexOrThrow("orderLastName")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderNote(cursor.getString(cursor.getColumnIndexOrThrow("orderNote")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCdsOrderId(cursor.getString(cursor.getColumnIndexOrThrow("cdsOrderId")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setTotalQuantity(cursor.getInt(cursor.getColumnIndexOrThrow("totalQuantity")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            // Text that matches nothing leaves deliveryPreference null, because
            // DeliveryPreference.fromString has no fallback constant.
            order.setDeliveryPreference(cursor.getString(cursor.getColumnIndexOrThrow("deliveryPreference")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setDeliveryPreferenceIfOtherDetails(cursor.getString(cursor.getColumnIndexOrThrow("deliveryPreferenceIfOtherDetails")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomerComment(cursor.getString(cursor.getColumnIndexOrThrow("customerComment")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderSubTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("orderSubTotal")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setPushStatus(cursor.getInt(cursor.getColumnIndexOrThrow("pushStatus")));
        } catch (IllegalArgumentException illegalArgument) {
        }

        // follow ups
        List<FollowUp> followUps = new ArrayList<>();
        // Up to three follow-ups are held in fixed pairs of units and value columns. A slot is
        // added only when its units text is non-empty, and its value defaults to 0 when its column
        // is absent. An empty slot does not stop later slots from loading, so positions can shift:
        // units only in slots two and three give a two-element list.
        String followUpOneUnits = "";
        try {
            followUpOneUnits = cursor.getString(cursor.getColumnIndexOrThrow("followUpOneUnits"));
        } catch (IllegalArgumentException illegalArgument) {
        }
        int followUpOneValue = 0;
        try {
            followUpOneValue = cursor.getInt(cursor.getColumnIndexOrThrow("followUpOneValue"));
        } catch (IllegalArgumentException illegalArgument) {
        }
        if (!TextUtils.isEmpty(followUpOneUnits)) {
            followUps.add(new FollowUp(followUpOneUnits, followUpOneValue));
        }
        String followUpTwoUnits = "";
        try {
            followUpTwoUnits = cursor.getString(cursor.getColumnIndexOrThrow("followUpTwoUnits"));
        } catch (IllegalArgumentException illegalArgument) {
        }
        int followUpTwoValue = 0;
        try {
            followUpTwoValue = cursor.getInt(cursor.getColumnIndexOrThrow("followUpTwoValue"));
        } catch (IllegalArgumentException illegalArgument) {
        }
        if (!TextUtils.isEmpty(followUpTwoUnits)) {
            followUps.add(new FollowUp(followUpTwoUnits, followUpTwoValue));
        }
        String followUpThreeUnits = "";
        try {
            followUpThreeUnits = cursor.getString(cursor.getColumnIndexOrThrow("followUpThreeUnits"));
        } catch (IllegalArgumentException illegalArgument) {
        }
        int followUpThreeValue = 0;
        try {
            followUpThreeValue = cursor.getInt(cursor.getColumnIndexOrThrow("followUpThreeValue"));
        } catch (IllegalArgumentException illegalArgument) {
        }
        if (!TextUtils.isEmpty(followUpThreeUnits)) {
            followUps.add(new FollowUp(followUpThreeUnits, followUpThreeValue));
        }
        // A list, possibly empty, is always set here, so cursor-built orders never rely on
        // getFollowUps creating one.
        order.setFollowUps(followUps);

        // address
        Address2 address = new Address2();
        // The address is built only when the row has a non-empty addressGuid. Otherwise the
        // order's address is set to null, so a row with no address yields no Address2 object at
        // all rather than an empty one.
        try {
            address.setAddressGuid(cursor.getString(cursor.getColumnIndexOrThrow("addressGuid")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        if (!TextUtils.isEmpty(address.getAddressGuid())) {
            try {
                address.setAddressee(cursor.getString(cursor.getColumnIndexOrThrow("addressee")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setStreet(cursor.getString(cursor.getColumnIndexOrThrow("street")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setUnitNumber(cursor.getString(cursor.getColumnIndexOrThrow("unitNumber")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setCity(cursor.getString(cursor.getColumnIndexOrThrow("city")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setRegionCode(cursor.getString(cursor.getColumnIndexOrThrow("regionCode")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow("postalCode")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("country")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setPhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow("phoneNumber")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
            } catch (IllegalArgumentException illegalArgument) {
            }
        } else {
            address = null;
        }
        order.setAddress(address);

        try {
            order.setHasUnprocessedPayment(cursor.getInt(cursor.getColumnIndexOrThrow("hasUnprocessedPayment")) == 1);
        } catch (IllegalArgumentException illegalArgument) {
        }

        try {
            // A missing custom column leaves the -1 default, which calculateTotals reads as unset.
            // A stored -1 reads back the same way, so unset survives a save and reload.
            order.setCustomDiscountAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("customDiscountAmount")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomDiscountRate(cursor.getDouble(cursor.getColumnIndexOrThrow("customDiscountRate")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomAdjustment(cursor.getDouble(cursor.getColumnIndexOrThrow("customAdjustment")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomTaxRate(cursor.getDouble(cursor.getColumnIndexOrThrow("customTaxRate")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomTaxAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("customTaxAmount")));
        } catch (IllegalArgumentException illegalArgument) {
        }

        return order;
    }

    /**
     * Allows creating an <code>Order</code> class using a <code>Cursor</code>. Chooses not to null check database values.
     * Variant of {@link #fromCursor(Cursor)} for queries that name the customer column <code>orderCustomerGuid</code>.
     * Columns missing from the cursor are skipped.
     *
     * @param cursor The <code>Cursor</code> with plenty of values to use to construct an <code>Order</code>
     *               stored in the proper namespace.
     *
     * @return a new <code>Order</code> instance with as much information as it could glean from the database, and pass up.
     */
    public static Order fromJoinedCursor(final Cursor cursor) {
        // Unlike fromCursor, this reads no _id, gift, gift message, order note, CDS order id,
        // delivery preference, details, customer comment, push status or follow-up columns. Those
        // fields keep their defaults, and getFollowUps will later create an empty list.
        Order order = new Order();

        try {
            // The customer guid is read from orderCustomerGuid rather than customerGuid.
            order.setCustomerGuid(cursor.getString(cursor.getColumnIndexOrThrow("orderCustomerGuid")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderGuid(cursor.getString(cursor.getColumnIndexOrThrow("orderGuid")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderType(cursor.getString(cursor.getColumnIndexOrThrow("orderType")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setConfirmationNumber(cursor.getString(cursor.getColumnIndexOrThrow("confirmationNumber")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setEstimatedRetailTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("estimatedRetailTotal")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setGrandTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("grandTotal")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setTax(cursor.getDouble(cursor.getColumnIndexOrThrow("tax")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setShipping(cursor.getDouble(cursor.getColumnIndexOrThrow("shipping")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setDiscountRate(cursor.getDouble(cursor.getColumnIndexOrThrow("discountRate")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setDiscountAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("discountAmount")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setAuthorGuid(cursor.getString(cursor.getColumnIndexOrThrow("authorGuid")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderDate(cursor.getLong(cursor.getColumnIndexOrThrow("orderDate")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setArchived(cursor.getInt(cursor.getColumnIndexOrThrow("isArchived")) == 1);
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setLastModified(cursor.getLong(cursor.getColumnIndexOrThrow("lastModified")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setLastModifiedDetails(cursor.getLong(cursor.getColumnIndexOrThrow("lastModifiedDetails")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderStatus(cursor.getInt(cursor.getColumnIndexOrThrow("orderStatus")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setDeliveryStatus(cursor.getString(cursor.getColumnIndexOrThrow("deliveryStatus")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setPaymentStatus(cursor.getString(cursor.getColumnIndexOrThrow("paymentStatus")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderSource(cursor.getString(cursor.getColumnIndexOrThrow("orderSource")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setTagLabels(cursor.getString(cursor.getColumnIndexOrThrow("group_concat(DISTINCT tagLabel)")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderFirstName(cursor.getString(cursor.getColumnIndexOrThrow("orderFirstName")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderLastName(cursor.getString(cursor.getColumnIndexOrThrow("orderLastName")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setTotalQuantity(cursor.getInt(cursor.getColumnIndexOrThrow("totalQuantity")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setOrderSubTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("orderSubTotal")));
        } catch (IllegalArgumentException illegalArgument) {
        }

        // address
        Address2 address = new Address2();
        try {
            address.setAddressGuid(cursor.getString(cursor.getColumnIndexOrThrow("addressGuid")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        if (!TextUtils.isEmpty(address.getAddressGuid())) {
            try {
                address.setAddressee(cursor.getString(cursor.getColumnIndexOrThrow("addressee")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setStreet(cursor.getString(cursor.getColumnIndexOrThrow("street")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setUnitNumber(cursor.getString(cursor.getColumnIndexOrThrow("unitNumber")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setCity(cursor.getString(cursor.getColumnIndexOrThrow("city")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setRegionCode(cursor.getString(cursor.getColumnIndexOrThrow("regionCode")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow("postalCode")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("country")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setPhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow("phoneNumber")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
            } catch (IllegalArgumentException illegalArgument) {
            }
            try {
                address.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
            } catch (IllegalArgumentException illegalArgument) {
            }
        } else {
            address = null;
        }
        order.setAddress(address);

        // customer
        Customer customer = Customer.fromCursorBasic(cursor);
        // The customer is parsed from the same row and attached only when its guid is non-empty.
        // Otherwise getCustomer stays null and getDisplayName falls back to the order's own first
        // and last names.
        if (!TextUtils.isEmpty(customer.getCustomerGuid())) {
            order.setCustomer(customer);
        }

        try {
            order.setHasUnprocessedPayment(cursor.getInt(cursor.getColumnIndexOrThrow("hasUnprocessedPayment")) == 1);
        } catch (IllegalArgumentException illegalArgument) {
        }

        try {
            order.setCustomDiscountAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("customDiscountAmount")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomDiscountRate(cursor.getDouble(cursor.getColumnIndexOrThrow("customDiscountRate")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomAdjustment(cursor.getDouble(cursor.getColumnIndexOrThrow("customAdjustment")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomTaxRate(cursor.getDouble(cursor.getColumnIndexOrThrow("customTaxRate")));
        } catch (IllegalArgumentException illegalArgument) {
        }
        try {
            order.setCustomTaxAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("customTaxAmount")));
        } catch (IllegalArgumentException illegalArgument) {
        }

        return order;
    }

    /**
     * Maps a sort option code to its label resource: 1 is newest first, 2 is first name, 3 is last
     * name and 5 is oldest first. Any other code, including 4 and 0, gives the biggest-to-smallest
     * size label.
     */
    public static String getSortOptionName(Context context, int sortOption) {
        switch (sortOption) {
            case 1:
                return context.getResources().getString(R.string.order_sort_option_order_newest_to_oldest);
            case 3:
                return context.getResources().getString(R.string.order_sort_option_last_name);
            case 2:
                return context.getResources().getString(R.string.order_sort_option_first_name);
            case 5:
                return context.getResources().getString(R.string.order_sort_option_order_oldest_to_newest);
            default:
                return context.getResources().getString(R.string.order_sort_option_order_size_biggest_to_smallest);
        }
    }

    /**
     * Builds an order for a known customer, dated now, pending, not delivered, with payment NA and
     * source SALES_TICKET. customer must be non-null and getAddresses must return a list, because
     * both are dereferenced without checks. When the customer has addresses, the first one becomes
     * the order address.
     */
    public static Order createSalesTicket(Customer customer, String authorGuid, Order.OrderType orderType, String orderGuid, double customTaxRate) {
        Order order = new Order();

        if (!customer.getAddresses().isEmpty()) {
            order.setAddress(customer.getAddresses().get(0));
        }

        order.setOrderGuid(orderGuid);
        order.setCustomer(customer);
        order.setCustomerGuid(customer.getCustomerGuid());
        order.setOrderDate(System.currentTimeMillis());
        order.setAuthorGuid(authorGuid);
        order.setOrderSource(OrderSource.SALES_TICKET);
        order.setOrderType(orderType);
        order.setOrderStatus(OrderStatus.PENDING.getCode());
        order.setDeliveryStatus(DeliveryStatus.NOT_DELIVERED.value);
        order.setPaymentStatus(PaymentStatus.NA.value);
        order.setOrderFirstName(customer.getFirstName());
        order.setOrderLastName(customer.getLastName());
        order.setPushStatus(1);
        // customTaxRate is the only custom field set here. calculateTotals therefore takes tax
        // from this rate, while discount and adjustment stay unset at -1.
        order.setCustomTaxRate(customTaxRate);

        return order;
    }

    /**
     * Uses the same defaults as createSalesTicket but sets no customer, names, address or order
     * type. With orderType null, getOrderStatus returns the stored PENDING, and calculateTotals
     * treats the order as neither PWS nor inventory.
     */
    public static Order createPendingOrder(String authorGuid, String orderGuid, double customTaxRate) {
        Order order = new Order();
        order.setOrderGuid(orderGuid);
        order.setOrderDate(System.currentTimeMillis());
        order.setAuthorGuid(authorGuid);
        order.setOrderSource(OrderSource.SALES_TICKET);
        order.setOrderStatus(OrderStatus.PENDING.getCode());
        order.setDeliveryStatus(DeliveryStatus.NOT_DELIVERED.value);
        order.setPaymentStatus(PaymentStatus.NA.value);
        order.setPushStatus(1);
        order.setCustomTaxRate(customTaxRate);
        return order;
    }

    public void addItem(OrderItem orderItem) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // The item is stamped with this order's current guid. Set the order guid before adding
        // items, because a later setOrderGuid does not update items already in the list.
        orderItem.setOrderGuid(getOrderGuid());
        items.add(orderItem);
    }

    /**
     * Removes only the first item whose product id equals productId and whose part number equals
     * variantId. equals is called on each item's product id, so an item with a null product id
     * throws before a match is found.
     */
    public void removeItem(String productId, String variantId) {
        Iterator<OrderItem> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            OrderItem item = iterator.next();
            if (item.getProductId().equals(productId) && item.getPartNumber().equals(variantId)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Returns the name of the first item whose product is loaded and has a non-empty full display
     * name, skipping items without one. An order with no such item gives an empty string.
     */
    public String getPrimaryProductName() {
        for (OrderItem orderItem : getItems()) {
            if (orderItem.getProduct() != null && !TextUtils.isEmpty(orderItem.getProduct().getFullDisplayName())) {
                return orderItem.getProduct().getFullDisplayName();
            }
        }
        return "";
    }

    public OrderStatus getOrderStatus() {
        // Inventory orders derive their status from their delivery and payment status.
        if (orderType != Order.OrderType.INVENTORY) {
            return orderStatus;
        }

        // Both conditions must hold for COMPLETED; for example, fully delivered with payment
        // PARTIAL stays PENDING. The result is written back to the field, so a status stored on an
        // inventory order is never returned as it was stored.
        if (getDeliveryStatus() == DeliveryStatus.FULLY_DELIVERED && getPaymentStatus() == PaymentStatus.COMPLETED) {
            orderStatus = OrderStatus.COMPLETED;
        } else {
            orderStatus = OrderStatus.PENDING;
        }
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    /**
     * An unknown code becomes COMPLETED through fromCode.
     */
    public void setOrderStatus(int orderStatusCode) {
        this.orderStatus = OrderStatus.fromCode(orderStatusCode);
    }

    /**
     * Matches the stored text, which is Complete, not Completed. Text that is null or matches
     * nothing becomes COMPLETED.
     */
    public void setOrderStatus(String orderStatusString) {
        this.orderStatus = OrderStatus.fromString(orderStatusString);
    }

    /**
     * For a non-manual inventory order with items, the status is derived from each item's
     * delivered flag and stored, replacing whatever was set before. Example with three items: two
     * delivered gives PARTIALLY_DELIVERED, all three gives FULLY_DELIVERED, none gives
     * NOT_DELIVERED.
     */
    public DeliveryStatus getDeliveryStatus() {
        if (!isManualPricing() && getOrderType() == OrderType.INVENTORY && getItems() != null && getItems().size() > 0) {
            int notDeliveredCount = 0;
            int deliveredCount = 0;
            for (OrderItem item : getItems()) {
                if (item.isHasBeenDelivered()) {
                    deliveredCount++;
                } else {
                    notDeliveredCount++;
                }
            }

            if (deliveredCount == getItems().size()) {
                deliveryStatus = DeliveryStatus.FULLY_DELIVERED;
            } else if (notDeliveredCount == getItems().size()) {
                deliveryStatus = DeliveryStatus.NOT_DELIVERED;
            } else {
                deliveryStatus = DeliveryStatus.PARTIALLY_DELIVERED;
            }
        }
        // Any other order with no status gets NOT_DELIVERED, which is also stored. As a result
        // this getter never returns null, and getValues can call toString on it.
        if (deliveryStatus == null) {
            deliveryStatus = DeliveryStatus.NOT_DELIVERED;
        }
        return deliveryStatus;
    }

    public void setDeliveryStatus(DeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(PaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     * A null source is replaced with SALES_TICKET and stored, so callers and getValues never see
     * null.
     */
    public OrderSource getOrderSource() {
        if (orderSource == null) {
            orderSource = OrderSource.SALES_TICKET;
        }
        return orderSource;
    }

    /**
     * Text that is null or matches nothing gives NA.
     */
    public void setPaymentStatus(String paymentStatusString) {
        this.paymentStatus = PaymentStatus.fromString(paymentStatusString);
    }

    /**
     * Text that is null or matches nothing gives SALES_TICKET.
     */
    public void setOrderSource(String orderSourceString) {
        this.orderSource = OrderSource.fromString(orderSourceString);
    }

    public void setOrderSource(OrderSource orderSource) {
        this.orderSource = orderSource;
    }

    public void setDeliveryStatus(String deliveryStatusString) {
        setDeliveryStatus(DeliveryStatus.fromString(deliveryStatusString));
    }

    /**
     * Sums the item quantities; for example, items of 2 and 3 give 5. The stored totalQuantity
     * field is not consulted.
     */
    public int getUnitCount() {
        int count = 0;
        for (OrderItem orderItem : getItems()) {
            count += orderItem.getQuantity();
        }
        return count;
    }

    /**
     * The value is recomputed only while pricing is automatic, the order is not PWS and
     * getOrderStatus reports PENDING; otherwise the stored value is returned. The new value is
     * calculateTotals' discount slot, which holds the rounded sum of item totals. Items totalling
     * 10.00 and 5.25 give 15.25, and no items give 0. The PWS test also prevents a loop, because
     * calculateTotals calls back here only for PWS orders.
     */
    public double getEstimatedRetailTotal() {
        if (!isManualPricing() && getOrderType() != OrderType.PWS && getOrderStatus() == OrderStatus.PENDING) {
            OrderTotals totals = calculateTotals();
            estimatedRetailTotal = totals.getDiscount();
        }
        return estimatedRetailTotal;
    }

    public void setEstimatedRetailTotal(double estimatedRetailTotal) {
        this.estimatedRetailTotal = estimatedRetailTotal;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public double getTax() {
        return tax;
    }

    public double getShipping() {
        return shipping;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isGift() {
        return gift;
    }

    public String getCustomerComment() {
        return customerComment;
    }

    /**
     * Retrieves the gift message.
     *
     * @return The gift message, or an empty String if it is empty or "null".
     */
    public String getGiftMessage() {
        // The empty string is written back to the field, so getValues stores an empty string in
        // place of null or the text null. The comparison ignores case, so NULL is cleared as well.
        if (TextUtils.isEmpty(giftMessage) || giftMessage.toLowerCase().equals("null")) {
            giftMessage = "";
        }
        return giftMessage;
    }

    /**
     * Sets the gift message of this order.
     *
     * @param giftMessage The gift message text.
     */
    public void setGiftMessage(String giftMessage) {
        this.giftMessage = giftMessage;
    }

    public long getLastModifiedDetails() {
        return lastModifiedDetails;
    }

    public void setLastModifiedDetails(long lastModifiedDetails) {
        this.lastModifiedDetails = lastModifiedDetails;
    }

    public long getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(long orderDate) {
        this.orderDate = orderDate;
    }

    public String getAuthorGuid() {
        return authorGuid;
    }

    public String getOrderLastName() {
        return orderLastName;
    }

    public void setOrderLastName(String orderLastName) {
        this.orderLastName = orderLastName;
    }

    public String getOrderFirstName() {
        return orderFirstName;
    }

    public void setOrderFirstName(String orderFirstName) {
        this.orderFirstName = orderFirstName;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public String getCdsOrderId() {
        return cdsOrderId;
    }

    public DeliveryPreference getDeliveryPreference() {
        return deliveryPreference;
    }

    public void setDeliveryPreference(DeliveryPreference deliveryPreference) {
        this.deliveryPreference = deliveryPreference;
    }

    public String getDeliveryPreferenceIfOtherDetails() {
        return deliveryPreferenceIfOtherDetails;
    }

    public void setDeliveryPreferenceIfOtherDetails(String deliveryPreferenceIfOtherDetails) {
        this.deliveryPreferenceIfOtherDetails = deliveryPreferenceIfOtherDetails;
    }

    public void setCustomerComment(String customerComment) {
        this.customerComment = customerComment;
    }

    public void setDeliveryPreference(String deliveryPreference) {
        this.deliveryPreference = DeliveryPreference.fromString(deliveryPreference);
    }

    public void setOrderType(String orderTypeString) {
        this.orderType = OrderType.fromString(orderTypeString);
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    /**
     * Iterates through the {@link FollowUp} items to determine if they contain a two-day, a two-week
     * and a two-month {@link FollowUp}.
     *
     * @return {@code true} if this list of {@link FollowUp} items contains a full schedule. {@code false} if it does not.
     */
    public boolean hasFullFollowUpSchedule() {
        // Exactly three entries are required, and only entries with value 2 count. Example: 2
        // days, 2 weeks and 3 months fails, and so do 2 days twice with 2 weeks, because no months
        // entry is found.
        if (getFollowUps().size() != 3) {
            return false;
        }

        boolean hasDaysFollowUp = false;
        boolean hasWeeksFollowUp = false;
        boolean hasMonthsFollowUp = false;

        for (FollowUp followUp : getFollowUps()) {
            if (followUp.getValue() == 2) {
                if (followUp.getUnit() == FollowUp.FollowUpUnit.DAYS) {
                    hasDaysFollowUp = true;
                } else if (followUp.getUnit() == FollowUp.FollowUpUnit.WEEKS) {
                    hasWeeksFollowUp = true;
                } else if (followUp.getUnit() == FollowUp.FollowUpUnit.MONTHS) {
                    hasMonthsFollowUp = true;
                }
            }
        }
        return hasDaysFollowUp && hasWeeksFollowUp && hasMonthsFollowUp;
    }

    public void setOrderGuid(String orderGuid) {
        this.orderGuid = orderGuid;
    }

    public void setCustomerGuid(String customerGuid) {
        this.customerGuid = customerGuid;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setShipping(double shipping) {
        this.shipping = shipping;
    }

    public void setShippingDummy(double shippingType) {
    }


    public void setAuthorGuid(String authorGuid) {
        this.authorGuid = authorGuid;
    }

    public void setGift(boolean gift) {
        this.gift = gift;
    }

    public int getTotalQuantity() {
        return totalQuantity;
    }

    public void setTotalQuantity(int quantity) {
        this.totalQuantity = quantity;
    }

    public void setCdsOrderId(String cdsOrderId) {
        this.cdsOrderId = cdsOrderId;
    }

    public Address2 getAddress() {
        return address;
    }

    public void setAddress(Address2 address) {
        this.address = address;
    }

    public double getOrderSubTotal() {
        return orderSubTotal;
    }

    public void setOrderSubTotal(double orderSubTotal) {
        this.orderSubTotal = orderSubTotal;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPushStatus(int pushStatus) {
        this.pushStatus = pushStatus;
    }

    public double getCustomAdjustment() {
        return customAdjustment;
    }

    /**
     * Every discount and every fee counts at its amount, but payments count only when APPROVED.
     * Example: a 5.00 discount, a 1.00 fee, an approved 10.00 payment and a declined 20.00 payment
     * give 16.00.
     */
    public double getAmountPaid() {
        double amountPaid = 0;
        for (OrderDiscount discount : getDiscounts()) {
            amountPaid += discount.getAmount();
        }
        for (CheckPayment fee : getFees()) {
            amountPaid += fee.getAmount();
        }
        for (OrderPayment orderPayment : getPayments()) {
            if (orderPayment.getState() == OrderPayment.PaymentState.APPROVED) {
                amountPaid += orderPayment.getAmount();
            }
        }
        return amountPaid;
    }

    /**
     * Takes calculateTotals' final total, held in its subtotal slot, minus getAmountPaid, floored
     * at zero. A 19.49 total with 25.00 paid gives 0, not -5.51.
     */
    public double getBalanceDue() {
        double balanceDue = calculateTotals().getSubtotal() - getAmountPaid();
        if (balanceDue < 0) {
            balanceDue = 0;
        }
        return balanceDue;
    }

    /**
     * Counts units of qualifying, non-excluded products and splits out the category Literature by
     * exact, case-sensitive match. Items whose product is not loaded are not counted. With any
     * literature the result is all counted units minus 1; otherwise it is non-literature units
     * minus 2. Examples: 3 literature and 2 others give 4, 5 others give 3, 1 other gives -1.
     */
    public int getPackageCount() {
        int literatureCount = 0;
        int nonLiteratureCount = 0;

        for (OrderItem orderItem : getItems()) {
            if (orderItem.getProduct() != null) {
                if (orderItem.getProduct().isQualifying()) {
                    if (!orderItem.getProduct().isExcluded()) {
                        if ("Literature".equals(orderItem.getProduct().getCategory())) {
                            literatureCount += orderItem.getQuantity();
                        } else {
                            nonLiteratureCount += orderItem.getQuantity();
                        }
                    }
                }
            }
        }

        if (literatureCount > 0) {
            return literatureCount + nonLiteratureCount - 1;
        } else {
            return nonLiteratureCount - 2;
        }
    }

    public double getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(double discountRate) {
        this.discountRate = discountRate;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getNote() {
        return note;
    }

    /**
     * This getter and the other list getters create an empty list when the field is null and store
     * it. A caller can therefore add to the returned list and change the order.
     */
    public List<OrderPayment> getPayments() {
        if (payments == null) {
            payments = new ArrayList<>();
        }
        return payments;
    }

    public void setPayments(List<OrderPayment> payments) {
        this.payments = payments;
    }

    public List<OrderItem> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
    }

    /**
     * Sets every item's delivered flag. For a non-manual inventory order with items, the next
     * getDeliveryStatus then returns FULLY_DELIVERED or NOT_DELIVERED.
     */
    public void setAllItemsDelivered(boolean delivered) {
        for (OrderItem item : getItems()) {
            item.setHasBeenDelivered(delivered);
        }
    }

    public List<OrderDiscount> getDiscounts() {
        if (discounts == null) {
            discounts = new ArrayList<>();
        }
        return discounts;
    }

    public void setDiscounts(List<OrderDiscount> discounts) {
        this.discounts = discounts;
    }

    public void setTagLabels(String tagLabelsString) {
        if (!TextUtils.isEmpty(tagLabelsString)) {
            // Splits on commas together with any spaces around them, so a , b , c gives three
            // labels. An empty or null string leaves tagLabels unchanged. Arrays.asList returns a
            // fixed-size list, so labels cannot be added to or removed from it.
            this.tagLabels = Arrays.asList(tagLabelsString.split("\\s*,\\s*"));
        }
        // Each label becomes a new Tag appended to tags. tags is not cleared first, so repeated
        // calls add to it. Every tag takes the current time as its sync id, so tags made within
        // one millisecond share the same id.
        if (tagLabels != null && tagLabels.size() > 0) {
            if (tags == null) {
                tags = new ArrayList<>();
            }
            Tag tag;
            for (String tagLabelString : tagLabels) {
                tag = new Tag();
                tag.setLabel(tagLabelString);
                tag.setSyncId(System.currentTimeMillis());
                tags.add(tag);
            }
        }
    }

    public List<Tag> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getOrderGuid() {
        return orderGuid;
    }

    public String getCustomerGuid() {
        return customerGuid;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public List<FollowUp> getFollowUps() {
        if (followUps == null) {
            followUps = new ArrayList<>();
        }
        return followUps;
    }

    public void setFollowUps(List<FollowUp> followUps) {
        this.followUps = followUps;
    }

    public int getPushStatus() {
        return pushStatus;
    }

    /**
     * Does nothing; the creation timestamp is not kept for orders.
     *
     * @param creationTimestamp The creation timestamp of the order.
     */
    public void ignoreTimestamp(long creationTimestamp) {
    }

    /**
     * For Clock the timestamp is the last-modified time, not the order date or the sync time.
     */
    @Override
    public long getTimestamp() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * Writes the order under the same column names the cursor factories read. The getters called
     * here can change state: estimated total, order status and delivery status may be recomputed
     * and stored, and gift message and order source may be defaulted. orderType and paymentStatus
     * must be non-null, and orderStatus too for non-inventory orders, because toString or getCode
     * is called on them directly.
     */
    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put("orderGuid", getOrderGuid());
        values.put("customerGuid", getCustomerGuid());
        values.put("confirmationNumber", getConfirmationNumber());
        values.put("estimatedRetailTotal", getEstimatedRetailTotal());
        values.put("grandTotal", getGrandTotal());
        values.put("tax", getTax());
        values.put("shipping", getShipping());
        values.put("discountRate", getDiscountRate());
        values.put("discountAmount", getDiscountAmount());
        values.put("orderDate", getOrderDate());
        values.put("authorGuid", getAuthorGuid());
        values.put("orderType", getOrderType().toString());
        values.put("isArchived", (isArchived() ? 1 : 0));
        values.put("isGift", (isGift() ? 1 : 0));
        values.put("giftMessage", getGiftMessage());
        values.put("lastModified", getTimestamp());
        values.put("lastModifiedDetails", getLastModifiedDetails());
        // Written as the numeric code, matching the getInt read in both factories.
        values.put("orderStatus", getOrderStatus().getCode());
        values.put("deliveryStatus", getDeliveryStatus().toString());
        values.put("paymentStatus", getPaymentStatus().toString());
        values.put("orderSource", getOrderSource().toString());
        values.put("orderFirstName", getOrderFirstName());
        values.put("orderLastName", getOrderLastName());
        values.put("orderNote", getOrderNote());
        values.put("cdsOrderId", getCdsOrderId());

        // A null delivery preference, null details and a null comment are stored as empty strings.
        // An empty preference string matches no constant in DeliveryPreference.fromString, so it
        // reads back as null.
        if (getDeliveryPreference() == null) {
            values.put("deliveryPreference", "");
        } else {
            values.put("deliveryPreference", getDeliveryPreference().toString());
        }

        if (getDeliveryPreferenceIfOtherDetails() == null) {
            values.put("deliveryPreferenceIfOtherDetails", "");
        } else {
            values.put("deliveryPreferenceIfOtherDetails", getDeliveryPreferenceIfOtherDetails());
        }

        if (getCustomerComment() == null) {
            values.put("customerComment", "");
        } else {
            values.put("customerComment", getCustomerComment());
        }

        // follow ups
        values.put("followUpOneUnits", getFollowUps().size() > 0 ? getFollowUps().get(0).getUnit().toString() : "");
        // Slots past the end of the list are written as empty units and 0, which fromCursor skips
        // when reading. Units are written with the FollowUpUnit's toString, and entries after the
        // third are not stored.
        values.put("followUpOneValue", getFollowUps().size() > 0 ? getFollowUps().get(0).getValue() : 0);
        values.put("followUpTwoUnits", getFollowUps().size() > 1 ? getFollowUps().get(1).getUnit().toString() : "");
        values.put("followUpTwoValue", getFollowUps().size() > 1 ? getFollowUps().get(1).getValue() : 0);
        values.put("followUpThreeUnits", getFollowUps().size() > 2 ? getFollowUps().get(2).getUnit().toString() : "");
        values.put("followUpThreeValue", getFollowUps().size() > 2 ? getFollowUps().get(2).getValue() : 0);

        // address
        if (getAddress() != null) {
            // Address columns are written only when an address is present. Without one the values
            // hold no address keys at all, rather than null values.
            values.put("addressGuid", getAddress().getAddressGuid());
            values.put("addressee", getAddress().getAddressee());
            values.put("street", getAddress().getStreet());
            values.put("unitNumber", getAddress().getUnitNumber());
            values.put("city", getAddress().getCity());
            values.put("regionCode", getAddress().getRegionCode());
            values.put("postalCode", getAddress().getPostalCode());
            values.put("country", getAddress().getCountry());
            values.put("phoneNumber", getAddress().getPhoneNumber());
            values.put("latitude", getAddress().getLatitude());
            values.put("longitude", getAddress().getLongitude());
        }

        values.put("pushStatus", getPushStatus());

        // Written through the method rather than the field, so under automatic pricing it reflects
        // the current payments.
        values.put("hasUnprocessedPayment", hasUnprocessedPayment() ? 1 : 0);

        // Unset custom fields go out as -1, which both factories read back as unset.
        values.put("customDiscountAmount", getCustomDiscountAmount());
        values.put("customDiscountRate", getCustomDiscountRate());
        values.put("customAdjustment", getCustomAdjustment());
        values.put("customTaxRate", getCustomTaxRate());
        values.put("customTaxAmount", getCustomTaxAmount());

        return values;
    }

    /**
     * Searches for any unprocessed payments. With manual pricing the stored flag is returned instead.
     *
     * @return <code>true</code> if any payments are in the {@link OrderPayment.PaymentState#NOT_PROCESSED} state, or <code>false</code> if none are here.
     */
    public boolean hasUnprocessedPayment() {
        if (isManualPricing()) {
            return hasUnprocessedPayment;
        } else {
            // This local variable shadows the field, so the scan never changes the stored flag.
            boolean hasUnprocessedPayment = false;

            for (OrderPayment payment : getPayments()) {
                if (payment.getState() == OrderPayment.PaymentState.NOT_PROCESSED) {
                    hasUnprocessedPayment = true;
                }
            }
            return hasUnprocessedPayment;
        }
    }

    public void setHasUnprocessedPayment(boolean hasUnprocessedPayment) {
        this.hasUnprocessedPayment = hasUnprocessedPayment;
    }

    /**
     * Returns true as soon as one payment is DECLINED, whatever the states of the others.
     */
    public boolean hasDeclinedPayment() {
        for (OrderPayment payment : getPayments()) {
            if (payment.getState() == OrderPayment.PaymentState.DECLINED) {
                return true;
            }
        }
        return false;
    }

    public double getCustomDiscountRate() {
        return customDiscountRate;
    }

    public double getCustomDiscountAmount() {
        return customDiscountAmount;
    }

    public boolean isManualPricing() {
        return manualPricing;
    }

    public void setManualPricing(boolean manualPricing) {
        this.manualPricing = manualPricing;
    }

    public double getCustomTaxRate() {
        return customTaxRate;
    }

    public void setCustomTaxRate(double customTaxRate) {
        this.customTaxRate = customTaxRate;
    }

    public double getCustomTaxAmount() {
        return customTaxAmount;
    }

    public void setCustomTaxAmount(double customTaxAmount) {
        this.customTaxAmount = customTaxAmount;
    }

    public List<CheckPayment> getFees() {
        if (fees == null) {
            fees = new ArrayList<>();
        }
        return fees;
    }

    public void setFees(List<CheckPayment> fees) {
        this.fees = fees;
    }

    public void setCustomDiscountRate(double customDiscountRate) {
        this.customDiscountRate = customDiscountRate;
    }

    public void setCustomDiscountAmount(double customDiscountAmount) {
        this.customDiscountAmount = customDiscountAmount;
    }

    public void setCustomAdjustment(double customAdjustment) {
        this.customAdjustment = customAdjustment;
    }

    /**
     * Only discount rate and amount return to -1, meaning unset. Adjustment, tax rate and tax
     * amount become 0, which calculateTotals treats as set. After a reset the order gets no
     * discount, a zero adjustment and, through the tax-rate branch, zero tax with maximum amount 0
     * instead of the taxable flag.
     */
    public void resetCustomAdjustments() {
        customDiscountRate = -1;
        customDiscountAmount = -1;
        customAdjustment = 0;
        customTaxRate = 0;
        customTaxAmount = 0;
    }

    /**
     * Returns null without searching unless both arguments are non-empty. Otherwise it returns the
     * first item whose product id and part number equal them, or null if none does.
     */
    public OrderItem findItem(String productGuid, String sku) {
        OrderItem orderItem = null;
        if (!TextUtils.isEmpty(productGuid) && !TextUtils.isEmpty(sku)) {
            Iterator<OrderItem> iterator = getItems().iterator();
            while (iterator.hasNext()) {
                OrderItem item = iterator.next();
                if (item.getProductId().equals(productGuid) && item.getPartNumber().equals(sku)) {
                    orderItem = item;
                    break;
                }
            }
        }
        return orderItem;
    }

    /**
     * Searches discounts, then fees, then payments, and returns the first entry whose guid equals
     * the argument, so a guid found in two lists resolves to the earlier list. equals is called on
     * each entry's guid, which must therefore be non-null. A null argument matches nothing.
     */
    public OrderAdjustment findAdjustment(String guid) {
        for (OrderAdjustment adjustment : getDiscounts()) {
            if (adjustment.getGuid().equals(guid)) {
                return adjustment;
            }
        }
        for (OrderAdjustment adjustment : getFees()) {
            if (adjustment.getGuid().equals(guid)) {
                return adjustment;
            }
        }
        for (OrderAdjustment adjustment : getPayments()) {
            if (adjustment.getGuid().equals(guid)) {
                return adjustment;
            }
        }
        return null;
    }

    /**
     * Returns the first NOT_PROCESSED payment in list order, or null. Under manual pricing this
     * can differ from hasUnprocessedPayment, which then returns the stored flag.
     */
    public OrderPayment findUnprocessedPayment() {
        OrderPayment matchedPayment = null;

        for (OrderPayment payment : getPayments()) {
            if (payment.getState() == OrderPayment.PaymentState.NOT_PROCESSED) {
                matchedPayment = payment;
                break;
            }
        }

        return matchedPayment;
    }

    /**
     * Each constant pairs the text stored in the deliveryStatus column with a label resource.
     * toString returns that text, so getValues and fromString round-trip it.
     */
    public enum DeliveryStatus {

        NOT_DELIVERED("NotDelivered", R.string.delivery_status_not_delivered),
        PARTIALLY_DELIVERED("PartiallyDelivered", R.string.delivery_status_partially_delivered),
        FULLY_DELIVERED("FullyDelivered", R.string.delivery_status_fully_delivered);

        private final String value;

        private final int resId;

        DeliveryStatus(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        /**
         * Exact, case-sensitive match. Null or unknown text gives NOT_DELIVERED, never null.
         */
        public static DeliveryStatus fromString(String value) {

            if (value != null) {

                for (DeliveryStatus item : DeliveryStatus.values()) {

                    if (item.matches(value)) {
                        return item;
                    }
                }
            }

            return DeliveryStatus.NOT_DELIVERED;
        }

        public int getResId() {
            return resId;
        }

        public boolean matches(String value) {

            if (value == null) {
                return false;
            }

            return this.value.equals(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Simple enumeration so to speak for representing the user-facing payment status.
     */
    public enum PaymentStatus {

        COMPLETED("Completed", R.string.payment_status_completed),
        PARTIAL("Partial", R.string.payment_status_partial),
        NA("NA", R.string.payment_status_na);

        private final String value;

        private final int resId;

        PaymentStatus(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        /**
         * Null or unknown text gives NA, the same status updatePaymentStatus sets when nothing is
         * paid.
         */
        public static PaymentStatus fromString(String string) {
            if (string != null) {
                for (PaymentStatus status : PaymentStatus.values()) {
                    if (status.matches(string)) {
                        return status;
                    }
                }
            }

            return PaymentStatus.NA;
        }

        public int getResId() {
            return resId;
        }

        public boolean matches(String value) {

            if (value == null) {
                return false;
            }

            return this.value.equals(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum OrderSource {

        ONLINE("Online", R.string.order_source_online),
        SALES_TICKET("SalesTicket", R.string.order_source_sales_ticket);

        private final String value;

        OrderSource(String value, int resId) {
            this.value = value;
        }

        /**
         * Null or unknown text gives SALES_TICKET, the same default getOrderSource applies to a
         * null field.
         */
        public static OrderSource fromString(String value) {

            if (value != null) {

                for (OrderSource item : OrderSource.values()) {

                    if (item.matches(value)) {
                        return item;
                    }
                }
            }

            return OrderSource.SALES_TICKET;
        }

        public boolean matches(String value) {

            if (value == null) {
                return false;
            }

            return this.value.equals(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum ShippingType {

        UPS("UPS", 1, R.string.order_shipping_type_ups),
        USPS("USPS", 3, R.string.order_shipping_type_usps);

        private final String value;

        ShippingType(String value, int code, int resId) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Simple enumeration so to speak for representing the order status.
     */
    public enum OrderStatus {

        /**
         * Stored by code, 1 to 3, in the orderStatus column. The text values are used only by
         * fromString and toString.
         */
        NEW("New", R.string.order_status_new, 1),
        PENDING("Pending", R.string.order_status_pending, 2),
        COMPLETED("Complete", R.string.order_status_completed, 3);

        private final String value;

        private final int resId;

        private final int code;

        OrderStatus(String value, int resId, int code) {
            this.value = value;
            this.resId = resId;
            this.code = code;
        }

        /**
         * Text must be exactly New, Pending or Complete. Anything else, including null, gives
         * COMPLETED.
         */
        public static OrderStatus fromString(String value) {

            if (value != null) {

                for (OrderStatus item : OrderStatus.values()) {

                    if (item.matches(value)) {
                        return item;
                    }
                }
            }

            return OrderStatus.COMPLETED;
        }

        /**
         * Linear scan by code: 2 gives PENDING, while 0 or 4 gives COMPLETED.
         */
        public static OrderStatus fromCode(int code) {
            for (OrderStatus status : OrderStatus.values()) {
                if (status.getCode() == code) {
                    return status;
                }
            }

            return OrderStatus.COMPLETED;
        }

        public int getResId() {
            return resId;
        }

        public int getCode() {
            return code;
        }

        public boolean matches(String value) {

            if (value == null) {
                return false;
            }

            return this.value.equals(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Enumeration of the order types, stored by their string value.
     */
    public enum OrderType {

        CDS("CDS", R.string.order_type_cds),
        INVENTORY("Inventory", R.string.order_type_inventory),
        GUEST_CHECKOUT("GuestCheckout", R.string.order_type_guest_checkout),
        EZ_SHIP("EZShip", R.string.order_type_ez_ship),
        PWS("NewFromPWS", R.string.order_type_pws);

        private final String value;

        private final int resId;

        OrderType(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        /**
         * Exact text match. Null or unknown text defaults to INVENTORY, so a cursor row with an
         * unmatched type behaves as an inventory order.
         */
        public static OrderType fromString(String value) {

            if (value != null) {

                for (OrderType item : OrderType.values()) {

                    if (item.matches(value)) {
                        return item;
                    }
                }
            }

            return OrderType.INVENTORY;
        }

        public boolean matches(String value) {

            if (value == null) {
                return false;
            }

            return this.value.equals(value);
        }

        @Override
        public String toString() {
            return value;
        }

        public int getResId() {
            return resId;
        }
    }

    public enum DeliveryPreference {

        CUSTOMER_WILL_PICKUP("CustomerWillPickUp", R.string.customer_delivery_preference_customer_will_pick_up),
        DELIVER_TO_HOME_OR_WORK("DeliverToHomeOrWork", R.string.customer_delivery_preference_deliver_to_home_or_work),
        OTHER("Other", R.string.customer_delivery_preference_other),
        SETUP_APPOINTMENT_FOR_CONSULTATION_AND_DELIVERY("SetupAppointmentForConsultationAndDelivery",
                R.string.customer_delivery_preference_setup_appointment_for_consultation_and_delivery),
        SHIP_TO_CUSTOMER_ADDRESS("ShipToCustomerAddress", R.string.customer_delivery_preference_ship_to_customer_address);

        private final String value;
        private final int resId;

        DeliveryPreference(String value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        /**
         * Unlike the other enums, no match returns null. getValues writes a null preference as an
         * empty string.
         */
        public static DeliveryPreference fromString(String deliveryPreferenceString) {
            if (deliveryPreferenceString != null) {
                for (DeliveryPreference deliveryPreference : values()) {
                    if (deliveryPreference.matches(deliveryPreferenceString)) {
                        return deliveryPreference;
                    }
                }
            }
            return null;
        }

        public boolean matches(String deliveryPreferenceString) {
            return deliveryPreferenceString != null && value.equals(deliveryPreferenceString);
        }

        public int getResId() {
            return resId;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Goes through getOrderStatus, so inventory orders are judged by their derived status.
     */
    public boolean isCompleted() {
        return getOrderStatus() == Order.OrderStatus.COMPLETED;
    }

    /**
     * CDS orders await action while pending. Inventory orders await action while payment is NA,
     * whatever their order status.
     */
    public boolean isAwaitingAction() {
        return (getOrderType() == Order.OrderType.CDS && getOrderStatus() == Order.OrderStatus.PENDING) ||
                (getOrderType() == Order.OrderType.INVENTORY && getPaymentStatus() == Order.PaymentStatus.NA);
    }

    /**
     * True when any discount, payment or fee exists. Calling it creates the empty lists if they
     * are null.
     */
    public boolean hasAdjustments() {
        return getDiscounts().size() > 0 || getPayments().size() > 0 || getFees().size() > 0;
    }

    public boolean isInventory() {
        return getOrderType() == Order.OrderType.INVENTORY;
    }

    /**
     * CDS, EZ_SHIP and GUEST_CHECKOUT count. INVENTORY, PWS and a null type do not.
     */
    public boolean isShipmentType() {
        return getOrderType() == Order.OrderType.CDS ||
                getOrderType() == Order.OrderType.EZ_SHIP ||
                getOrderType() == OrderType.GUEST_CHECKOUT;
    }

    /**
     * Both amounts go through their decimal string and are cut to two places toward negative
     * infinity before comparing, so digits below a cent cannot decide the result. Against a 19.49
     * total, a payment of 19.489 floors to 19.48 and fails, while 19.49 passes. The total compared
     * is calculateTotals' final total, held in its subtotal slot.
     */
    public boolean isFullyPaid(double paymentToAdd) {
        BigDecimal paymentAmountDecimal = new BigDecimal(String.valueOf(paymentToAdd)).setScale(2, BigDecimal.ROUND_FLOOR);
        double grandTotal = calculateTotals().getSubtotal();
        BigDecimal grandTotalDecimal = new BigDecimal(String.valueOf(grandTotal)).setScale(2, BigDecimal.ROUND_FLOOR);

        return paymentAmountDecimal.compareTo(grandTotalDecimal) >= 0;
    }

    /**
     * With a 19.49 total: 19.49 paid gives COMPLETED, 10.00 gives PARTIAL and 0 gives NA. A zero
     * total with nothing paid counts as fully paid, so it becomes COMPLETED.
     */
    public void updatePaymentStatus() {
        double amountPaid = getAmountPaid();

        if (isFullyPaid(amountPaid)) {
            setPaymentStatus(PaymentStatus.COMPLETED);
        } else if (amountPaid > 0) {
            setPaymentStatus(PaymentStatus.PARTIAL);
        } else {
            setPaymentStatus(PaymentStatus.NA);
        }
    }

    /**
     * Any discount or fee counts as pending. Payments count only while they are not synced.
     */
    public boolean hasPendingWork() {
        int pendingItemCount = getDiscounts().size() + getFees().size();
        for (OrderPayment payment : getPayments()) {
            if (!payment.isSynced()) {
                pendingItemCount++;
            }
        }
        return pendingItemCount > 0;
    }

    /**
     * Needs a promotion with a product. It is then true when any item's product id equals the
     * first element of getProductAwarded().
     */
    public boolean matchesPromotion(Promotion promotion) {
        if (promotion == null || promotion.getProduct() == null) {
            return false;
        }

        for (OrderItem item : getItems()) {
            if (promotion.getProductAwarded().first.equals(item.getProductId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls getEstimatedRetailTotal, which may recompute and store the estimate first. Reaching
     * the threshold exactly counts as meeting it.
     */
    public boolean meetsThreshold(Promotion promotion) {
        if (promotion == null) {
            return false;
        }

        return getEstimatedRetailTotal() >= promotion.getRetailAmountThreshold();
    }

    /**
     * Reads the stored orderStatus and deliveryStatus fields rather than their deriving getters,
     * after defaulting a null delivery status to NOT_DELIVERED. Only online orders can qualify.
     */
    public boolean isReadyToShipOnline() {
        if (deliveryStatus == null) {
            deliveryStatus = DeliveryStatus.NOT_DELIVERED;
        }
        return getOrderSource() == OrderSource.ONLINE && orderStatus == OrderStatus.PENDING && deliveryStatus == DeliveryStatus.FULLY_DELIVERED;
    }

    /**
     * Counts qualifying units with the same Literature split as getPackageCount, but without the
     * isExcluded check. Two non-literature units or one literature unit qualify; one
     * non-literature unit alone does not.
     */
    public boolean qualifiesForBonus() {
        int totalProducts = 0;
        int totalLiterature = 0;

        for (OrderItem item : getItems()) {
            if (item.getProduct() != null) {
                if (item.getProduct().isQualifying()) {
                    if ("Literature".equals(item.getProduct().getCategory())) {
                        totalLiterature += item.getQuantity();
                    } else {
                        totalProducts += item.getQuantity();
                    }
                }
            }
        }

        return totalProducts >= 2 || totalLiterature >= 1;
    }

    /**
     * Example for a pending CDS order with one item, quantity 1, item total 21.50, product price
     * 20.00, a 10 percent custom discount, no adjustment and an 8.25 percent tax rate. The raw
     * total is 21.50 and the precise total 20.00, giving handling 1.50. The discount is 2.00,
     * leaving 18.00. Tax is 1.485, rounded half up to 1.49. The final total is 19.49.
     */
    public OrderTotals calculateTotals() {
        double rawRetailTotal = 0;
        double rawPreciseRetailTotal = 0;
        OrderTotals totals = new OrderTotals();

        // With no items the base comes from stored figures. A new PWS order uses the estimated
        // retail total, which getEstimatedRetailTotal returns unchanged for PWS orders; any other
        // order uses orderSubTotal floored at 0. rawRetailTotal stays 0 here, so handling becomes
        // the negative of the base.
        if (getItems().size() == 0) {
            if (getOrderType() == OrderType.PWS && getOrderStatus() == OrderStatus.NEW) {
                rawPreciseRetailTotal = getEstimatedRetailTotal();
            } else {
                rawPreciseRetailTotal = orderSubTotal;
                if (rawPreciseRetailTotal < 0) {
                    rawPreciseRetailTotal = 0;
                }
            }
        } else {
            for (OrderItem item : getItems()) {
                // rawRetailTotal adds each item's own total, while the precise total is rebuilt
                // from unit price times quantity.
                rawRetailTotal += item.getTotal();
                double itemRetailPrice = item.getCustomOrderItemPrice();
                // A custom item price counts only when it is above -1. Otherwise the product's
                // price is used, or 0 when the product is not loaded. The negated comparison also
                // sends NaN to the fallback.
                if (!(itemRetailPrice > -1)) {
                    if (item.getProduct() != null) {
                        itemRetailPrice = item.getProduct().getPrice();
                    } else {
                        itemRetailPrice = 0;
                    }
                }
                rawPreciseRetailTotal += (itemRetailPrice * item.getQuantity());
            }
        }

        // Both totals are rounded to cents before the difference is taken, so handling is the
        // difference of two rounded values.
        rawRetailTotal = MathUtils.roundToPlaces(rawRetailTotal, 2);
        rawPreciseRetailTotal = MathUtils.roundToPlaces(rawPreciseRetailTotal, 2);
        double handlingTotal = rawRetailTotal - rawPreciseRetailTotal;

        double discount = 0;
        // The rate is a percentage of the precise total and takes precedence over a fixed amount
        // when both are set; for example, rate 10 on 20.00 gives 2.00. With neither set there is
        // no discount and the totals are flagged through setShipped.
        if (getCustomDiscountRate() > -1) {
            discount = (getCustomDiscountRate() / 100) * rawPreciseRetailTotal;
            totals.setMinimumAmount(getCustomDiscountRate());
        } else if (getCustomDiscountAmount() > -1) {
            discount = getCustomDiscountAmount();
        } else {
            totals.setShipped(true);
        }
        discount = MathUtils.roundToPlaces(discount, 2);

        double grandTotal = rawPreciseRetailTotal - discount;
        //The amount adjusted by the user.
        double adjusted = 0;

        // An unset adjustment counts as 0 and flags setActive.
        if (getCustomAdjustment() > -1) {
            adjusted = getCustomAdjustment();
        } else {
            totals.setActive(true);
        }
        //the adjustment is only added when the order is neither PWS nor new
        if (getOrderType() != OrderType.PWS && getOrderStatus() != OrderStatus.NEW) {
            grandTotal += adjusted;
        }

        double tax = 0;
        // Tax is figured on the running total after the discount and, for orders that take it, the
        // adjustment. The rate path multiplies in BigDecimal, rounds half up to cents, and passes
        // the rate, rounded to four places, to setMaximumAmount. A fixed tax amount is only
        // rounded. With neither set, tax is 0 and setTaxable is flagged.
        if (getCustomTaxRate() > -1) {
            BigDecimal taxRate = BigDecimal.valueOf(getCustomTaxRate() / 100);
            BigDecimal rawPreciseRetailTotalBD = BigDecimal.valueOf(grandTotal);
            tax = taxRate.multiply(rawPreciseRetailTotalBD).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            totals.setMaximumAmount(MathUtils.roundToPlaces(getCustomTaxRate(), 4));
        } else if (getCustomTaxAmount() > -1) {
            tax = getCustomTaxAmount();
            tax = MathUtils.roundToPlaces(tax, 2);
        } else {
            totals.setTaxable(true);
        }
        // Any negative tax, from a negative base or a negative fixed amount, is raised to 0.
        if (tax < 0) {
            tax = 0;
        }

        //the tax is only added when the order is neither PWS nor new
        if (getOrderType() != OrderType.PWS && getOrderStatus() != OrderStatus.NEW) {
            grandTotal += tax;
        }

        // The final total is rounded again, because adding the adjustment and tax as doubles can
        // bring back sub-cent digits.
        grandTotal = MathUtils.roundToPlaces(grandTotal, 2);

        // The totals are stored in these slots: discount holds the raw item total, tax the
        // discount, handling their difference, credit the precise retail total, shipping the tax,
        // grandTotal the adjustment and subtotal the final total. getEstimatedRetailTotal reads
        // getDiscount, and getBalanceDue and isFullyPaid read getSubtotal.
        totals.setDiscount(rawRetailTotal);
        totals.setTax(discount);
        totals.setHandling(handlingTotal);
        totals.setCredit(rawPreciseRetailTotal);
        totals.setShipping(tax);
        totals.setGrandTotal(adjusted);
        totals.setSubtotal(grandTotal);

        return totals;
    }

    /**
     * Prefers the attached customer's non-empty full name. Otherwise it joins the order's first
     * and last names, adding the space only when a last name exists. StringBuilder appends a null
     * first name as the text null, so an order with no names gives the string null.
     */
    public String getDisplayName() {
        String displayName = "";
        if (getCustomer() != null && !TextUtils.isEmpty(getCustomer().getFullName())) {
            displayName = getCustomer().getFullName();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(getOrderFirstName());
            if (!TextUtils.isEmpty(getOrderLastName())) {
                sb.append(" ");
                sb.append(getOrderLastName());
            }
            displayName = sb.toString();
        }
        return displayName;
    }
}
