/*
 * Models one customer record and moves it between database rows and the app. The three fromCursor
 * factories read the cursor's current row, each column in its own try, so a column missing from
 * the query leaves its field at the default. getValues builds the ContentValues for a write and
 * adds the subscription statuses, photo bytes and push statuses only when the record is not
 * partial. Birthday and anniversary are kept as separate int parts, with ImportantDate.UNSET
 * meaning not set, and reminders are derived from them on request. Phone, address, tag and
 * reminder-guid lists are created on first read.
 */
package app.customers.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.config.environment.EnvironmentConfig;
import app.data.note.model.Note;
import app.db.tag.models.Tag;
import app.session.AppSession;
import app.sync.clock.Clock;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Supplies ContentValuesProvider through getValues and Clock through getTimestamp, which returns
 * lastModifiedTime. No method synchronizes, and several getters create or prune lists as a side
 * effect, so a read can change the object's state.
 */
public class Customer implements ContentValuesProvider, Clock {

    /**
     * The source note is held only in memory: no fromCursor factory reads it and getValues does
     * not write it.
     */
    @SuppressWarnings("UnusedDeclaration")
    public Note getSource() {
        return source;
    }

    public void setSource(Note source) {
        this.source = source;
    }

    /**
     * Each constant carries the exact string stored in the subscription status columns. That
     * string, not the constant name, is what toString returns, what getValues writes and what
     * fromString matches when a row is read back.
     */
    public enum SubscriptionStatus {

        OPTED_IN("OptedIn",
                R.string.subscription_status_opted_in),

        OPTED_OUT_BY_CUSTOMER("OptedOutByCustomer",
                R.string.subscription_status_opted_out_by_customer),

        OPTED_OUT_BY_CONSULTANT("OptedOutByConsultant",
                R.string.subscription_status_opted_out_by_consultant), ;
        private final String label;

        SubscriptionStatus(String name, int labelResId) {
            this.label = name;
        }

        /**
         * Scans the constants in declaration order and returns the first whose stored string
         * equals the input exactly, so "OptedIn" gives OPTED_IN while "optedin", an empty string
         * or null give null. The ByName setters pass this result straight into their field, so an
         * unrecognized column value leaves that status null rather than at its default.
         */
        public static SubscriptionStatus fromString(String status) {
            if (status != null) {
                for (SubscriptionStatus s : SubscriptionStatus.values()) {
                    if (s.matches(status)) {
                        return s;
                    }
                }
            }

            return null;
        }

        /**
         * The comparison is case-sensitive and does not trim, so " OptedIn" with a leading space
         * does not match.
         */
        public boolean matches(String status) {
            if (status == null) {
                return false;
            } else {
                return label.equals(status);
            }
        }

        /**
         * Returns the stored string, so OPTED_OUT_BY_CUSTOMER gives "OptedOutByCustomer"; code
         * that needs the constant name must call name() instead.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    private String customerGuid;
    private String firstName;
    private String middleName;
    private String lastName;
    private long profileDate;
    private long lastOrderDate;
    private long retinolStartDate;
    private String customerNumber;
    private String emailAddress;
    private String spouseName;
    /**
     * Together with birthdayMonth, starts at UNSET so getBirthdayReminder returns null until both
     * parts are set.
     */
    private int birthdayDay = ImportantDate.UNSET;
    /**
     * Zero-based month, as Calendar.MONTH gives it and as parseBirthday stores it;
     * getBirthdayReminder adds 1 only when it builds the date string.
     */
    private int birthdayMonth = ImportantDate.UNSET;
    private String birthdayDateGuid;
    private float discount;
    private boolean archived = false;
    private int sortPosition;
    private String anniversaryDateGuid;
    /**
     * Cached reminder built by getAnniversaryReminder; once set it is returned as is, and
     * getAnniversaryDate reads only this field.
     */
    private ImportantDate anniversaryReminder;
    private List<ImportantDate> reminders;

    /**
     * Filled by splitting a comma-joined string in setReminderGuids, otherwise created empty on
     * first read.
     */
    @SuppressWarnings("MismatchedReadAndWriteOfArray") private List<String> reminderGuids;
    private List<Tag> tags;
    /**
     * Labels from the last non-empty setTagLabels call; each one also becomes a Tag appended to
     * tags.
     */
    private List<String> tagLabels;

    /**
     * The anniversary parts follow the birthday convention, UNSET until set and month zero-based,
     * but getAnniversaryReminder needs all three parts including the year.
     */
    private int anniversaryDay = ImportantDate.UNSET;
    private int anniversaryMonth = ImportantDate.UNSET;
    private int anniversaryYear = ImportantDate.UNSET;
    private String productGuid;
    private String authorGuid;
    private List<PhoneNumber> phones;
    private List<Address2> addresses;
    private String photoUrl;
    private byte[] photoByteArray;
    private Note source;
    /**
     * When true, getValues leaves out the subscription statuses, photo bytes and push statuses, so
     * those columns are not part of the write. Every fromCursor factory sets it false.
     */
    private boolean partial = false;
    private long lastModifiedTime;
    private long syncTime;
    private boolean directMailOptedOut = false;
    private boolean canSendSmsToCell = false;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean dirty = false;

    /**
     * The four statuses start as OPTED_OUT_BY_CONSULTANT and stay so unless a setter or a cursor
     * column changes them.
     */
    private SubscriptionStatus beautENewsStatus = SubscriptionStatus.OPTED_OUT_BY_CONSULTANT;
    private SubscriptionStatus mkECardStatus = SubscriptionStatus.OPTED_OUT_BY_CONSULTANT;
    private SubscriptionStatus productReorderStatus = SubscriptionStatus.OPTED_OUT_BY_CONSULTANT;
    private SubscriptionStatus shoppingBagStatus = SubscriptionStatus.OPTED_OUT_BY_CONSULTANT;
    private long photoLastModifiedTime;
    private int beautyProfileCompletenessPercentage = 0;
    private boolean registeredForPws = false;
    private boolean easyShipOptedIn = false;
    private int photoPushStatus = 0;
    private int pushStatus = 0;
    private long productsLastUpdateTime = 0;

    /**
     * Leaves every field at its declared default; the fromCursor factories fill fields afterwards
     * through the setters.
     */
    public Customer() {

    }

    /**
     * Maps a sort option code to its localized label: 2 is first name, 3 and 4 are last order date
     * oldest or newest first, 5 and 6 are profile date in the same two orders. Any other code,
     * such as 0, 1 or 7, falls through to the last-name label, so an unknown option still gets a
     * label.
     */
    public static String getSortOptionLabel(Context context, int sortOption) {

        switch (sortOption) {
            case 2:
                return context.getResources().getString(R.string.customer_sort_option_first_name);
            case 3:
                return context.getResources().getString(
                        R.string.customer_sort_option_last_order_oldest_to_newest);
            case 4:
                return context.getResources().getString(
                        R.string.customer_sort_option_last_order_newest_to_oldest);
            case 5:
                return context.getResources().getString(
                        R.string.customer_sort_option_profile_date_oldest_to_newest);
            case 6:
                return context.getResources().getString(
                        R.string.customer_sort_option_profile_date_newest_to_oldest);
            default:
                return context.getResources().getString(R.string.customer_sort_option_last_name);
        }
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
     * getColumnIndexOrThrow throws IllegalArgumentException for a column the query did not select;
     * each catch leaves that field at its default, so one factory serves queries with different
     * column sets. Other exceptions, such as the index error from reading with the cursor off any
     * row, are not caught and reach the caller.
     */
    public static Customer fromCursorFull(Cursor cursor) {
        Customer customer = new Customer();

        // The id is read only to be handed to setId, so a missing _id column changes nothing.
        try {
            customer.setId(
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setCustomerGuid(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("customerGuid")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setFirstName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("firstName")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setMiddleName(cursor.getString(
                    cursor.getColumnIndexOrThrow("middleName")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setLastName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("lastName")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setAuthorGuid(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("authorGuid")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setLastModifiedTime(cursor.getLong(
                    cursor.getColumnIndexOrThrow("lastModifiedTime")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setPhotoUrl(cursor.getString(
                    cursor.getColumnIndexOrThrow("photoUrl")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setPhotoByteArray(cursor.getBlob(
                    cursor.getColumnIndexOrThrow("photoByteArray")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setPhotoPushStatus(cursor.getInt(
                    cursor.getColumnIndexOrThrow("photoPushStatus")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setPhotoLastModifiedTime(cursor.getLong(
                    cursor.getColumnIndexOrThrow(
                            "photoLastModifiedTime")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setEmailAddress(cursor.getString(
                    cursor.getColumnIndexOrThrow("emailAddress")));
        } catch (IllegalArgumentException ignored) {
        }

        // Integer flags become booleans by testing for a value above zero: 1 gives true, while 0
        // and any negative value give false.
        try {
            customer.setDirectMailOptedOut(cursor.getInt(
                    cursor.getColumnIndexOrThrow("directMailOptedOut"))
                           > 0);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setCanSendSmsToCell(cursor.getInt(
                    cursor.getColumnIndexOrThrow("canSendSmsToCell"))
                                                 > 0);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setProfileDate(cursor.getLong(
                    cursor.getColumnIndexOrThrow("profileDate")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setLastOrderDate(cursor.getLong(
                    cursor.getColumnIndexOrThrow("lastOrderDate")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setBirthdayDay(cursor.getInt(
                    cursor.getColumnIndexOrThrow("birthdayDay")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setBirthdayMonth(cursor.getInt(
                    cursor.getColumnIndexOrThrow("birthdayMonth")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setBirthdayDateGuid(cursor.getString(cursor.getColumnIndexOrThrow(
                    "birthdayDateGuid")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setAnniversaryDay(cursor.getInt(
                    cursor.getColumnIndexOrThrow("anniversaryDay")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setAnniversaryMonth(cursor.getInt(
                    cursor.getColumnIndexOrThrow("anniversaryMonth")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setAnniversaryYear(cursor.getInt(
                    cursor.getColumnIndexOrThrow("anniversaryYear")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setAnniversaryDateGuid(cursor.getString(cursor.getColumnIndexOrThrow(
                    "anniversaryDateGuid")));
        } catch (IllegalArgumentException ignored) {
        }

        // The column is isArchived while the field is archived; getValues writes back under the
        // same column name.
        try {
            customer.setArchived(cursor.getInt(
                    cursor.getColumnIndexOrThrow("isArchived")) > 0);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setEasyShipOptedIn(cursor.getInt(
                    cursor.getColumnIndexOrThrow("isEasyShipOptedIn"))
                                                >
                    0);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setRegisteredForPws(cursor.getInt(cursor.getColumnIndexOrThrow(
                    "isRegisteredForPws")) > 0);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setSpouseName(cursor.getString(
                    cursor.getColumnIndexOrThrow("spouseName")));
        } catch (IllegalArgumentException ignored) {
        }

        // An unrecognized or null status string sets the field to null through fromString,
        // replacing the OPTED_OUT_BY_CONSULTANT default.
        try {
            customer.setBeautENewsStatusByName(cursor.getString(cursor.getColumnIndexOrThrow(
                    "beautENewsSubscriptionStatus")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setMkECardStatusByName(cursor.getString(cursor.getColumnIndexOrThrow(
                    "mkECardSubscriptionStatus")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setProductReorderStatusByName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "productReorderReminderSubscriptionStatus")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setShoppingBagStatusByName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "shoppingBagReminderSubscriptionStatus")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setBeautyProfileCompletenessPercentage(cursor.getInt(
                    cursor.getColumnIndexOrThrow(
                            "beautyProfileCompletenessPercentage")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setPushStatus(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow("pushStatus")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setProductsLastUpdateTime(cursor.getLong(
                    cursor.getColumnIndexOrThrow("productsLastUpdateTime")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setRetinolStartDate(cursor.getLong(
                    cursor.getColumnIndexOrThrow("retinolStartDate")));
        } catch (IllegalArgumentException ignored) {
        }

        // The customer number comes from a column named number, not customerNumber.
        try {
            customer.setCustomerNumber(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("number")));
        } catch (IllegalArgumentException ignored) {
        }

        // The column is looked up by the literal text of the aggregate expression, which is the
        // name SQLite gives an unaliased result column, so the query must use this exact
        // expression with no alias. setTagLabels splits the comma-joined labels and turns each
        // into a Tag.
        try {
            customer.setTagLabels(
                    cursor.getString(cursor.getColumnIndexOrThrow("group_concat(DISTINCT tagLabel)")));
        } catch (IllegalArgumentException ignored) {
        }

        // Same lookup by expression text; setReminderGuids splits the comma-joined guids, and a
        // null or empty value keeps the empty default.
        try {
            customer.setReminderGuids(
                    cursor.getString(cursor.getColumnIndexOrThrow(
                            "group_concat(DISTINCT reminderGuid)")));
        } catch (IllegalArgumentException ignored) {
        }

        // The record is marked complete even when columns were missing, so a later getValues also
        // writes the statuses and photo fields as they stand.
        customer.setPartial(false);

        return customer;
    }

    /**
     * Reads a narrower column set than fromCursorFull: no _id, middle name, author, flags, spouse,
     * subscription statuses, completeness or push statuses. Because it still sets partial to
     * false, getValues on the result writes the four statuses as OPTED_OUT_BY_CONSULTANT and both
     * push statuses as 0.
     */
    public static Customer fromCursorSummary(Cursor cursor) {
        Customer customer = new Customer();

        try {
            customer.setCustomerGuid(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("customerGuid")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setFirstName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("firstName")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setLastName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("lastName")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setLastModifiedTime(cursor.getLong(
                    cursor.getColumnIndexOrThrow("lastModifiedTime")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setPhotoUrl(cursor.getString(
                    cursor.getColumnIndexOrThrow("photoUrl")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setPhotoByteArray(cursor.getBlob(
                    cursor.getColumnIndexOrThrow("photoByteArray")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setEmailAddress(cursor.getString(
                    cursor.getColumnIndexOrThrow("emailAddress")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setProfileDate(cursor.getLong(
                    cursor.getColumnIndexOrThrow("profileDate")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setLastOrderDate(cursor.getLong(
                    cursor.getColumnIndexOrThrow("lastOrderDate")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setBirthdayDay(cursor.getInt(
                    cursor.getColumnIndexOrThrow("birthdayDay")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setBirthdayMonth(cursor.getInt(
                    cursor.getColumnIndexOrThrow("birthdayMonth")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setBirthdayDateGuid(cursor.getString(cursor.getColumnIndexOrThrow(
                    "birthdayDateGuid")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setAnniversaryDay(cursor.getInt(
                    cursor.getColumnIndexOrThrow("anniversaryDay")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setAnniversaryMonth(cursor.getInt(
                    cursor.getColumnIndexOrThrow("anniversaryMonth")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setAnniversaryYear(cursor.getInt(
                    cursor.getColumnIndexOrThrow("anniversaryYear")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setAnniversaryDateGuid(cursor.getString(cursor.getColumnIndexOrThrow(
                    "anniversaryDateGuid")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setProductsLastUpdateTime(cursor.getLong(
                    cursor.getColumnIndexOrThrow("productsLastUpdateTime")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setRetinolStartDate(cursor.getLong(
                    cursor.getColumnIndexOrThrow("retinolStartDate")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setCustomerNumber(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("number")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setTagLabels(
                    cursor.getString(cursor.getColumnIndexOrThrow("group_concat(DISTINCT tagLabel)")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setReminderGuids(
                    cursor.getString(cursor.getColumnIndexOrThrow(
                            "group_concat(DISTINCT reminderGuid)")));
        } catch (IllegalArgumentException ignored) {
        }

        customer.setPartial(false);

        return customer;
    }

    /**
     * Reads only the guid, the two names and the photo fields; every other field keeps its
     * default, and partial is still set to false.
     */
    public static Customer fromCursorBasic(Cursor cursor) {
        Customer customer = new Customer();

        try {
            customer.setCustomerGuid(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("customerGuid")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setFirstName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("firstName")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setLastName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("lastName")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setPhotoUrl(cursor.getString(
                    cursor.getColumnIndexOrThrow("photoUrl")));
        } catch (IllegalArgumentException ignored) {
        }

        try {
            customer.setPhotoByteArray(cursor.getBlob(
                    cursor.getColumnIndexOrThrow("photoByteArray")));
        } catch (IllegalArgumentException ignored) {
        }

        customer.setPartial(false);

        return customer;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Parses a yyyy-MM-dd string and keeps only the day of month and the zero-based month,
     * dropping the year: a value with month 03 and day 14 stores day 14 and month 2.
     */
    public void parseBirthday(String value) {
        // With Locale.US, parsing does not depend on the device locale. The format is lenient by
        // default, so day 31 in a 30-day month rolls over to the first of the next month instead
        // of failing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {

            // parse reads from the start of the string and stops after the pattern, so trailing
            // text such as a time suffix is ignored rather than rejected.
            Date date = format.parse(value);
            // The Calendar uses the default time zone, the same one the parse used, so the day
            // read back matches the day in the string.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            setBirthdayDay(calendar.get(Calendar.DAY_OF_MONTH));
            setBirthdayMonth(calendar.get(Calendar.MONTH));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain concatenation turns a null part into the text null, so a null last name yields the
     * first name followed by " null".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public void setBirthdayDateGuid(String birthdayDateGuid) {
        this.birthdayDateGuid = birthdayDateGuid;
    }

    /**
     * Retuns a display name that is stringed together by the firstname, and lastname. If length of
     * the string
     * ends up being too large, then the firstname is dropped and the view will only contain the
     * lastname.
     */
    public String getDisplayName() {
        // The 50-character limit counts the separating space: parts of 24 and 25 characters give
        // exactly 50 and fall back to the last name, while 24 and 24 give 49 and are kept whole.
        String fullName = firstName + " " + lastName;
        if (fullName.length() >= 50) {
            fullName = lastName;
        }
        return fullName;
    }

    public void setBirthdayMonth(int birthdayMonth) {
        this.birthdayMonth = birthdayMonth;
    }

    /**
     * Returns a fresh copy, so adding to or removing from the returned list does not change the
     * customer; the list is replaced through setReminders. The stored list is created empty on
     * first call, so the result is never null.
     */
    public List<ImportantDate> getReminders() {
        if (reminders == null) {
            reminders = new ArrayList<>();
        }
        List<ImportantDate> result = new ArrayList<>();
        result.addAll(reminders);
        return result;
    }

    public void setCanSendSmsToCell(boolean canSendSMSToCell) {
        this.canSendSmsToCell = canSendSMSToCell;
    }

    /**
     * Returns an empty string if either name is null, but only skips a name that is empty, so an
     * empty first name plus a last name gives one letter. toUpperCase uses the default locale, so
     * on a Turkish-locale device a leading i becomes a dotted capital.
     */
    public String getInitials() {
        if (firstName == null || lastName == null) {
            return "";
        }

        String initials = "";

        if (!firstName.isEmpty()) {
            initials += firstName.charAt(0);
        }
        if (!lastName.isEmpty()) {
            initials += lastName.charAt(0);
        }

        return initials.toUpperCase();
    }

    public String getLastName() {
        return lastName;
    }

    public void setCustomerGuid(String customerGuid) {
        this.customerGuid = customerGuid;
    }

    public long getLastOrderDate() {
        return lastOrderDate;
    }

    public void setProductsLastUpdateTime(long productsLastUpdateTime) {
        this.productsLastUpdateTime = productsLastUpdateTime;
    }

    /**
     * syncTime is neither read by the fromCursor factories nor written by getValues.
     */
    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public String getMiddleName() {
        return middleName;
    }

    // The id column is read but not kept.
    private void setId(long id) {
    }

    public SubscriptionStatus getMkECardStatus() {
        return mkECardStatus;
    }

    /**
     * Goes through getPhones, which prunes unsupported types first, and returns the first MOBILE
     * phone in list order, or null when there is none.
     */
    public PhoneNumber getMobilePhone() {
        List<PhoneNumber> phones = getPhones();
        if (phones == null || phones.isEmpty()) {
            return null;
        }

        for (PhoneNumber phone : phones) {
            if (phone.getType() == PhoneNumber.PhoneNumberType.MOBILE) {
                return phone;
            }
        }

        return null;
    }

    public void setDirectMailOptedOut(boolean directMailOptedOut) {
        this.directMailOptedOut = directMailOptedOut;
    }

    /**
     * Removes in place each phone whose type is not HOME, MOBILE or WORK, including any with a
     * null type, and returns the stored list itself, not a copy, so each read can shrink the list
     * given to setPhones. A list that cannot shrink, such as one from Arrays.asList, throws
     * UnsupportedOperationException here when it holds such a phone.
     */
    public List<PhoneNumber> getPhones() {
        if (this.phones == null) {
            this.phones = new ArrayList<>();
        }
        for (Iterator<PhoneNumber> iterator = phones.iterator(); iterator.hasNext(); ) {
            PhoneNumber phone = iterator.next();
            if (phone.getType() != PhoneNumber.PhoneNumberType.HOME &&
                phone.getType() != PhoneNumber.PhoneNumberType.MOBILE &&
                phone.getType() != PhoneNumber.PhoneNumberType.WORK) {
                iterator.remove();
            }
        }
        return phones;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Substitutes an empty array for null, so getValues writes an empty blob rather than SQL NULL
     * when there is no photo.
     */
    public byte[] getPhotoByteArray() {
        return photoByteArray == null ? new byte[0] : photoByteArray;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public long getPhotoLastModifiedTime() {
        return photoLastModifiedTime;
    }

    /**
     * Stores the list itself; getReminders copies it on every read.
     */
    public void setReminders(List<ImportantDate> reminders) {
        this.reminders = reminders;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setEasyShipOptedIn(boolean easyShipOptedIn) {
        this.easyShipOptedIn = easyShipOptedIn;
    }

    public void setRegisteredForPws(boolean registeredForPws) {
        this.registeredForPws = registeredForPws;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getPhotoPushStatus() {
        return photoPushStatus;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Joins scheme, "://", host and base API path with nothing between host and path, so the base
     * path must carry its own leading slash. For host h and path /api the result is the scheme,
     * then "://h/api/consultants/", the consultant key, "/customers/", the guid and "/photo". The
     * session must hold an access token, since getConsultantKey is called on it directly.
     */
    public String buildPhotoUrl(EnvironmentConfig environmentConfig, AppSession appSession) {
        StringBuilder builder = new StringBuilder();
        builder.append(environmentConfig.getServerScheme()).append("://")
               .append(environmentConfig.getServerHost())
               .append(environmentConfig.getServerBaseApiPath()).append("/consultants/")
               .append(appSession.getAccessToken().getConsultantKey()).append("/customers/")
               .append(getCustomerGuid()).append("/photo");
        return builder.toString();
    }

    /**
     * Creates the list on first read and returns the stored list itself, so changes to the result
     * change the customer.
     */
    public List<Address2> getAddresses() {
        if (this.addresses == null) {
            this.addresses = new ArrayList<Address2>();
        }
        return addresses;
    }

    /**
     * Reads through getPhones, so unsupported types are pruned first, and returns null when no
     * remaining phone is flagged.
     */
    @SuppressWarnings("UnusedDeclaration")
    public PhoneNumber getPrimaryPhone() {
        // the last phone flagged as primary wins
        PhoneNumber primaryPhone = null;
        for (PhoneNumber phone : getPhones()) {
            if (phone.isPrimary()) {
                primaryPhone = phone;
            }
        }
        return primaryPhone;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns null when the list is empty or no address is flagged.
     */
    @SuppressWarnings("UnusedDeclaration")
    public Address2 getPrimaryAddress() {
        // the last address flagged as primary wins
        Address2 primaryAddress = null;
        for (Address2 address : getAddresses()) {

            if (address.isPrimary()) {
                primaryAddress = address;
            }
        }

        return primaryAddress;
    }

    public void setLastOrderDate(long lastOrderDate) {
        this.lastOrderDate = lastOrderDate;
    }

    public SubscriptionStatus getProductReorderStatus() {
        return productReorderStatus;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public long getProfileDate() {
        return profileDate;
    }

    public int getPushStatus() {
        return pushStatus;
    }

    public void setMkECardStatusByName(String name) {
        this.mkECardStatus = SubscriptionStatus.fromString(name);
    }

    public int getSortPosition() {
        return sortPosition;
    }

    /**
     * Stores the given list itself; getPhones later prunes it in place, so the caller's list is
     * changed too.
     */
    public void setPhones(List<PhoneNumber> phones) {
        this.phones = phones;
    }

    public List<String> getReminderGuids() {
        if (reminderGuids == null) {
            reminderGuids = new ArrayList<>();
        }
        return reminderGuids;
    }

    public void setPhotoByteArray(byte[] photo) {
        this.photoByteArray = photo;
    }

    public String getProductGuid() {
        return productGuid;
    }

    public void setPhotoLastModifiedTime(long photoModTime) {
        this.photoLastModifiedTime = photoModTime;
    }

    /**
     * Builds the column set for a write. Booleans go in as 1 or 0, matching the above-zero test
     * used when reading, and statuses go in as their stored strings. Most values are copied
     * straight from fields; the photo URL, anniversary date and photo bytes are transformed first.
     */
    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("customerGuid", getCustomerGuid());
        values.put("firstName", getFirstName());
        values.put("middleName", getMiddleName());
        values.put("lastName", getLastName());
        values.put("authorGuid", getAuthorGuid());
        // A non-empty photo URL gets "?timeStamp=" and the current time in milliseconds appended
        // on every write, so the stored value changes each time even when the photo does not; an
        // empty or null URL is written unchanged.
        String photoUrl = getPhotoUrl();
        if (!TextUtils.isEmpty(photoUrl)) {
            photoUrl = photoUrl + "?timeStamp=" + System.currentTimeMillis();
        }
        values.put("photoUrl", photoUrl);
        values.put("photoLastModifiedTime",
                   getPhotoLastModifiedTime());
        values.put("spouseName", getSpouseName());
        // The lastModifiedTime column is filled from getTimestamp, which returns the
        // lastModifiedTime field.
        values.put("lastModifiedTime", getTimestamp());

        values.put("emailAddress", getEmailAddress());
        values.put("directMailOptedOut",
                   isDirectMailOptedOut() ? 1 : 0);
        values.put("canSendSmsToCell",
                   isCanSendSmsToCell() ? 1 : 0);

        values.put("profileDate", getProfileDate());
        values.put("lastOrderDate", getLastOrderDate());
        values.put("retinolStartDate", getRetinolStartDate());

        // Birthday and anniversary parts go in as they are, including UNSET values and zero-based
        // months.
        values.put("birthdayDay", getBirthdayDay());
        values.put("birthdayMonth", getBirthdayMonth());
        values.put("birthdayDateGuid", getBirthdayDateGuid());

        values.put("anniversaryDay", getAnniversaryDay());
        values.put("anniversaryMonth", getAnniversaryMonth());
        values.put("anniversaryYear", getAnniversaryYear());
        // getAnniversaryDate reads only the cached reminder, so this is 0 unless
        // getAnniversaryReminder, called directly or through hasKeyDates, has already built it.
        values.put("anniversaryDate", getAnniversaryDate());
        values.put("anniversaryDateGuid", getAnniversaryDateGuid());

        values.put("discount", getDiscount());

        values.put("beautyProfileCompletenessPercentage",
                   getBeautyProfileCompletenessPercentage());

        values.put("isRegisteredForPws", isRegisteredForPws() ? 1 : 0);
        values.put("isEasyShipOptedIn", isEasyShipOptedIn() ? 1 : 0);
        values.put("isArchived", isArchived() ? 1 : 0);
        values.put("productsLastUpdateTime", getProductsLastUpdateTime());
        // Each status must be non-null here, since toString is called on it; a ByName setter fed
        // an unknown string leaves it null.
        if (!isPartial()) {
            values.put("beautENewsSubscriptionStatus",
                       getBeautENewsStatus().toString());
            values.put("mkECardSubscriptionStatus",
                       getMkECardStatus().toString());
            values.put("productReorderReminderSubscriptionStatus",
                       getProductReorderStatus().toString());
            values.put("shoppingBagReminderSubscriptionStatus",
                       getShoppingBagStatus().toString());
            values.put("photoByteArray", getPhotoByteArray());
            values.put("photoPushStatus", getPhotoPushStatus());
            values.put("pushStatus", getPushStatus());
        }

        return values;
    }

    public long getRetinolStartDate() {
        return retinolStartDate;
    }

    public void setPhotoPushStatus(int pushStatus) {
        this.photoPushStatus = pushStatus;
    }

    /**
     * A phone without a type gets the first of MOBILE, HOME and WORK that no current phone uses,
     * with WORK when all three are taken: a list holding MOBILE and WORK assigns HOME, one holding
     * all three assigns WORK. A phone that already has a type keeps it, even a type getPhones
     * prunes, and then it disappears on the next read.
     */
    public void addPhone(PhoneNumber phone) {
        List<PhoneNumber> phones;
        if (this.getPhones() == null) {
            phones = new ArrayList<>();
            if (phone.getType() == null) {
                phone.setType(PhoneNumber.PhoneNumberType.MOBILE);
            }
        } else {
            phones = this.getPhones();
            if (phone.getType() == null) {
                // The map starts with all three types false and marks each type found. After
                // getPhones pruning only these three types can occur, so the lookups below always
                // find a value.
                HashMap<PhoneNumber.PhoneNumberType, Boolean> priorityMap = new HashMap<>();
                priorityMap.put(PhoneNumber.PhoneNumberType.MOBILE, false);
                priorityMap.put(PhoneNumber.PhoneNumberType.HOME, false);
                priorityMap.put(PhoneNumber.PhoneNumberType.WORK, false);
                for (int i = 0; i < this.getPhones().size(); i++) {
                    priorityMap.put(this.getPhones().get(i).getType(), true);
                }

                if (!priorityMap.get(PhoneNumber.PhoneNumberType.MOBILE)) {
                    phone.setType(PhoneNumber.PhoneNumberType.MOBILE);
                } else if (!priorityMap.get(PhoneNumber.PhoneNumberType.HOME)) {
                    phone.setType(PhoneNumber.PhoneNumberType.HOME);
                } else {
                    phone.setType(PhoneNumber.PhoneNumberType.WORK);
                }
            }
        }
        phones.add(phone);
        setPhones(phones);
    }

    public SubscriptionStatus getShoppingBagStatus() {
        return shoppingBagStatus;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Appends even when an equal address is already held; getAddresses returns the stored list
     * itself, so that list grows and is stored again.
     */
    public void addAddress(Address2 address) {
        List<Address2> addresses;
        if (this.getAddresses() == null) {
            addresses = new ArrayList<>();
        } else {
            addresses = this.getAddresses();
        }
        addresses.add(address);
        setAddresses(addresses);
    }

    public void setAddresses(List<Address2> addresses) {
        this.addresses = addresses;
    }

    public boolean isCanSendSmsToCell() {
        return canSendSmsToCell;
    }

    public String getSpouseName() {
        return spouseName;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    /**
     * Resets the three parts to UNSET and drops the guid, but leaves the cached
     * anniversaryReminder in place, so getAnniversaryReminder and getAnniversaryDate keep
     * returning the reminder built earlier.
     */
    public void clearAnniversary() {
        anniversaryDay = ImportantDate.UNSET;
        anniversaryMonth = ImportantDate.UNSET;
        anniversaryYear = ImportantDate.UNSET;
        anniversaryDateGuid = null;
    }

    public List<Tag> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public void setProductReorderStatus(SubscriptionStatus productReorderStatus) {
        this.productReorderStatus = productReorderStatus;
    }

    /**
     * The birthday reminder is rebuilt on each call, so clearing the parts makes
     * getBirthdayReminder return null at once.
     */
    public void clearBirthday() {
        birthdayDay = ImportantDate.UNSET;
        birthdayMonth = ImportantDate.UNSET;
        birthdayDateGuid = null;
    }

    /**
     * Returns true at the first match among a birthday or anniversary reminder, any stored
     * reminder, a non-empty spouse name and any tag. Calling it can cache the anniversary reminder
     * and create empty reminder and tag lists as side effects.
     */
    public boolean hasKeyDates() {
        if (getBirthdayReminder() != null || getAnniversaryReminder() != null) {
            return true;
        }

        if (getReminders().size() > 0) {
            return true;
        }

        if (!TextUtils.isEmpty(getSpouseName())) {
            return true;
        }

        if (getTags().size() > 0) {
            return true;
        }

        return false;
    }

    public void setProductReorderStatusByName(String productReorderStatus) {
        this.productReorderStatus = SubscriptionStatus.fromString(productReorderStatus);
    }

    @Override
    public long getTimestamp() {
        return lastModifiedTime;
    }

    /**
     * getPhones prunes unsupported types before the count, so a customer whose only phone has
     * another type counts as having no phone.
     */
    public boolean hasContactInfo() {
        // The email address, the phone list and the address list are checked separately, so
        // any one of them is enough.
        if (!TextUtils.isEmpty(getEmailAddress())) {
            return true;
        }

        if (getPhones().size() > 0) {
            return true;
        }

        if (getAddresses().size() > 0) {
            return true;
        }
        return false;
    }

    public void setProfileDate(long profileDate) {
        this.profileDate = profileDate;
    }

    /**
     * The month is stored zero-based, so 1 is added; the int addition happens before the first "/"
     * turns the expression into a string, so month index 5 and day 14 give "6/14/" followed by the
     * year. Once built, the cached reminder is returned on later calls without checking the fields
     * again.
     */
    public ImportantDate getAnniversaryReminder() {
        // Stays null while any part of the anniversary date is unset.
        if (anniversaryReminder == null
            && getAnniversaryDay() != ImportantDate.UNSET
            && getAnniversaryMonth() != ImportantDate.UNSET
            && getAnniversaryYear() != ImportantDate.UNSET) {
            anniversaryReminder = new ImportantDate();
            anniversaryReminder.setType(ImportantDate.ImportantDateType.ANNIVERSARY);
            anniversaryReminder.setImportantDateGuid(getAnniversaryDateGuid());
            anniversaryReminder.setDateFromString(
                    getAnniversaryMonth() + 1 + "/" + getAnniversaryDay() + "/" +
                    getAnniversaryYear());
        }

        return anniversaryReminder;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setPushStatus(int pushStatus) {
        this.pushStatus = pushStatus;
    }

    /**
     * Reads the cached reminder, not getAnniversaryReminder, so it returns 0 until that method has
     * built the reminder; otherwise it gives the reminder date in epoch milliseconds.
     */
    public long getAnniversaryDate() {
        return anniversaryReminder == null ? 0 : anniversaryReminder.getDate().getTime();
    }

    public boolean isDirectMailOptedOut() {
        return directMailOptedOut;
    }

    public void setSortPosition(int sortPosition) {
        this.sortPosition = sortPosition;
    }

    public int getAnniversaryDay() {
        return anniversaryDay;
    }

    public boolean isEasyShipOptedIn() {
        return easyShipOptedIn;
    }

    /**
     * Splits on commas and trims whitespace around each, so "a, b ,c" gives a, b and c; null or
     * empty input keeps the previous list. Arrays.asList returns a fixed-size list, so once this
     * has run, the list from getReminderGuids cannot be added to or removed from.
     */
    public void setReminderGuids(String reminderGuids) {
        if (!TextUtils.isEmpty(reminderGuids)) {
            this.reminderGuids = Arrays.asList(reminderGuids.split("\\s*,\\s*"));
        }
    }

    public String getAnniversaryDateGuid() {
        return anniversaryDateGuid;
    }

    public boolean isRegisteredForPws() {
        return registeredForPws;
    }

    public void setProductGuid(String productGuid) {
        this.productGuid = productGuid;
    }

    public int getAnniversaryMonth() {
        return anniversaryMonth;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setRetinolStartDate(long retinolStartDate) {
        this.retinolStartDate = retinolStartDate;
    }

    public int getAnniversaryYear() {
        return anniversaryYear;
    }

    public boolean isPartial() {
        return partial;
    }

    public void setShoppingBagStatus(SubscriptionStatus shoppingBagStatus) {
        this.shoppingBagStatus = shoppingBagStatus;
    }

    public void setMkECardStatus(SubscriptionStatus mkECardStatus) {
        this.mkECardStatus = mkECardStatus;
    }

    public String getAuthorGuid() {
        return authorGuid;
    }

    public void setShoppingBagStatusByName(String statusName) {
        this.shoppingBagStatus = SubscriptionStatus.fromString(statusName);
    }

    public SubscriptionStatus getBeautENewsStatus() {
        return beautENewsStatus;
    }

    public void setSpouseName(String spouseName) {
        this.spouseName = spouseName;
    }

    public int getBeautyProfileCompletenessPercentage() {
        return beautyProfileCompletenessPercentage;
    }

    /**
     * Splits the labels the same way as setReminderGuids, then appends one new Tag per stored
     * label to tags, keeping any tags already there. Each call appends, so a second call, even
     * with null or empty input, adds the previously stored labels again.
     */
    public void setTagLabels(String tagLabels) {
        if (!TextUtils.isEmpty(tagLabels)) {
            this.tagLabels = Arrays.asList(tagLabels.split("\\s*,\\s*"));
        }
        if (this.tagLabels != null && this.tagLabels.size() > 0) {
            if (tags == null) {
                tags = new ArrayList<>();
            }

            for (String tagLabel : this.tagLabels) {
                Tag customerTag = new Tag();
                customerTag.setLabel(tagLabel);
                // The sync id comes from the clock, so tags created in one loop get the same or
                // nearly the same id.
                customerTag.setSyncId(System.currentTimeMillis());
                tags.add(customerTag);
            }
        }
    }

    /**
     * Needs both parts above UNSET. The year is fixed, so the date carries only day and month, and
     * because 2012 is a leap year, day 29 of month index 1 forms a valid date. A new reminder is
     * built on every call and nothing is cached.
     */
    public ImportantDate getBirthdayReminder() {
        ImportantDate reminder = null;

        if (getBirthdayDay() > ImportantDate.UNSET && getBirthdayMonth() > ImportantDate.UNSET) {
            reminder = new ImportantDate();
            reminder.setType(ImportantDate.ImportantDateType.BIRTHDAY);
            reminder.setImportantDateGuid(getBirthdayDateGuid());
            reminder.setDateFromString(
                    getBirthdayMonth() + 1 + "/" + getBirthdayDay() + "/" + 2012);
        }
        return reminder;
    }

    /**
     * Every held address must return a non-null full address, since equals is called on it.
     */
    public void removeAddress(String fullAddress) {
        if (this.getAddresses() != null) {
            List<Address2> addresses = new ArrayList<>();
            for (Address2 address : this.getAddresses()) {
                // Every address whose full address equals the argument is removed, not just the
                // first. The comparison is exact and case-sensitive. The list is replaced with a
                // new one.
                if (!address.getFullAddress().equals(fullAddress)) {
                    addresses.add(address);
                }
            }
            setAddresses(addresses);
        }
    }

    /**
     * Stores the given list itself, and setTagLabels later appends to it.
     */
    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public int getBirthdayDay() {
        return birthdayDay;
    }

    public void setAnniversaryDay(int anniversaryDay) {
        this.anniversaryDay = anniversaryDay;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public String getBirthdayDateGuid() {
        return this.birthdayDateGuid;
    }

    public void setAnniversaryDateGuid(String anniversaryDateGuid) {
        this.anniversaryDateGuid = anniversaryDateGuid;
    }

    /**
     * Compares the zero-based stored month with the current month from a Calendar in the device's
     * default time zone; the day must be set but is not compared, and the year is ignored.
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isAnniversaryThisMonth() {
        if (getAnniversaryDay() != ImportantDate.UNSET
            && getAnniversaryMonth() != ImportantDate.UNSET) {
            Calendar currentCal = Calendar.getInstance();
            if (getAnniversaryMonth() == currentCal.get(Calendar.MONTH)) {
                return true;
            }
        }
        return false;
    }

    public int getBirthdayMonth() {
        return birthdayMonth;
    }

    public void setAnniversaryMonth(int anniversaryMonth) {
        this.anniversaryMonth = anniversaryMonth;
    }

    /**
     * Same test as isAnniversaryThisMonth, applied to the birthday parts.
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isBirthdayThisMonth() {
        if (getBirthdayDay() != ImportantDate.UNSET
            && getBirthdayMonth() != ImportantDate.UNSET) {
            Calendar currentCal = Calendar.getInstance();
            if (getBirthdayMonth() == currentCal.get(Calendar.MONTH)) {
                return true;
            }
        }
        return false;
    }

    public void setAnniversaryYear(int anniversaryYear) {
        this.anniversaryYear = anniversaryYear;
    }

    public String getCustomerGuid() {
        return customerGuid;
    }

    public void setAuthorGuid(String authorGuid) {
        this.authorGuid = authorGuid;
    }

    public long getProductsLastUpdateTime() {
        return productsLastUpdateTime;
    }

    public void setBeautENewsStatus(SubscriptionStatus beautENewsStatus) {
        this.beautENewsStatus = beautENewsStatus;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setBeautENewsStatusByName(String beautENewsStatus) {
        this.beautENewsStatus = SubscriptionStatus.fromString(beautENewsStatus);
    }

    public float getDiscount() {
        return discount;
    }

    public void setBeautyProfileCompletenessPercentage(int beautyProfileCompletenessPercentage) {
        this.beautyProfileCompletenessPercentage = beautyProfileCompletenessPercentage;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setBirthdayDay(int birthdayDay) {
        this.birthdayDay = birthdayDay;
    }
}
