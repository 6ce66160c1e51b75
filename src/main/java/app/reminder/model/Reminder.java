/*
 * Holds one reminder in memory and converts it to and from local database rows. fromCursor reads
 * each column it finds into a new instance, and getValues writes the fields back as ContentValues
 * under the column names ReminderTable creates. The nested ReminderCategory enum maps each
 * category to the string kept in the category column, and fromString and toString convert in both
 * directions. The remaining methods derive display values from the fields: the due-date text, the
 * days left until due, and a localized title for the retinol-related categories.
 */
package app.reminder.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.sync.clock.Clock;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Reminder implements Serializable, ContentValuesProvider, Clock
{
    /**
     * Class simple name, read by ReminderCategory.fromString.
     */
    private static final String TAG;
    private String reminderGuid;
    private String customerGuid;
    private String orderGuid;
    /**
     * Milliseconds since the epoch; zero or less means no due date, as hasDueDate shows.
     */
    private long dueDate;
    private String title;
    /**
     * Null when the stored string matched no category; methods that read category.value need it to
     * be set.
     */
    private ReminderCategory category;
    private boolean isComplete;
    private long completedDate;
    private long lastModified;
    private String authorGuid;
    /**
     * Kept as a plain int and written to the column of the same name; its values are not
     * interpreted here.
     */
    private int pushStatus;
    
    static {
        TAG = Reminder.class.getSimpleName();
        new SimpleDateFormat("M/dd/yyyy", Locale.US);
    }
    
    public Reminder() {
        this.isComplete = false;
    }
    
    /**
     * Each column is read in its own try block because getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is absent from the cursor's projection. A missing
     * column is skipped and its field keeps its default, so a cursor that projects only
     * reminderGuid and title still yields a Reminder with those two fields set. The cursor must
     * already be positioned on a row.
     */
    public static Reminder fromCursor(final Cursor cursor) {
        final Reminder reminder = new Reminder();
        try {
            reminder.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        }
        catch (IllegalArgumentException ex) {}
        try {
            reminder.setReminderGuid(cursor.getString(cursor.getColumnIndexOrThrow("reminderGuid")));
        }
        catch (IllegalArgumentException ex2) {}
        try {
            reminder.setCustomerGuid(cursor.getString(cursor.getColumnIndexOrThrow("customerGuid")));
        }
        catch (IllegalArgumentException ex3) {}
        try {
            reminder.setOrderGuid(cursor.getString(cursor.getColumnIndexOrThrow("orderGuid")));
        }
        catch (IllegalArgumentException ex4) {}
        try {
            reminder.setDueDate(cursor.getLong(cursor.getColumnIndexOrThrow("dueDate")));
        }
        catch (IllegalArgumentException ex5) {}
        try {
            reminder.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
        catch (IllegalArgumentException ex6) {}
        try {
            // An unknown or null category string becomes a null category rather than an exception.
            reminder.setCategory(ReminderCategory.fromString(cursor.getString(cursor.getColumnIndexOrThrow("category"))));
        }
        catch (IllegalArgumentException ex7) {}
        try {
            // Any positive stored value counts as complete, which matches the 1 or 0 that
            // getValues writes.
            reminder.setComplete(cursor.getInt(cursor.getColumnIndexOrThrow("isComplete")) > 0);
        }
        catch (IllegalArgumentException ex8) {}
        try {
            reminder.setCompletedDate(cursor.getLong(cursor.getColumnIndexOrThrow("completedDate")));
        }
        catch (IllegalArgumentException ex9) {}
        try {
            reminder.setLastModified(cursor.getLong(cursor.getColumnIndexOrThrow("lastModified")));
        }
        catch (IllegalArgumentException ex10) {}
        try {
            reminder.setAuthorGuid(cursor.getString(cursor.getColumnIndexOrThrow("authorGuid")));
        }
        catch (IllegalArgumentException ex11) {}
        try {
            reminder.setPushStatus(cursor.getInt(cursor.getColumnIndexOrThrow("pushStatus")));
        }
        catch (IllegalArgumentException ex12) {}
        return reminder;
    }
    
    public void setOrderGuid(final String orderGuid) {
        this.orderGuid = orderGuid;
    }
    
    public void setPushStatus(final int pushStatus) {
        this.pushStatus = pushStatus;
    }
    
    public void setCategory(final ReminderCategory category) {
        this.category = category;
    }
    
    public void setReminderGuid(final String reminderGuid) {
        this.reminderGuid = reminderGuid;
    }
    
    /**
     * Replaces the title only for the four CSC phases and the retinol reorder category; other
     * categories keep their title. Throws NullPointerException if category is null, since
     * category.value is read first.
     */
    public void localizeTitle(final Context context) {
        if (this.category.value.equals(Reminder.ReminderCategory.CSCPhase1.value)) {
            this.title = context.getString(R.string.retinol_phase_one_reminder);
        }
        else if (this.category.value.equals(Reminder.ReminderCategory.CSCPhase2.value)) {
            this.title = context.getString(R.string.retinol_phase_two_reminder);
        }
        else if (this.category.value.equals(Reminder.ReminderCategory.CSCPhase3.value)) {
            this.title = context.getString(R.string.retinol_phase_three_reminder);
        }
        else if (this.category.value.equals(Reminder.ReminderCategory.CSCPhase4.value)) {
            this.title = context.getString(R.string.retinol_phase_four_reminder);
        }
        else if (this.category.value.equals(Reminder.ReminderCategory.RETINOL_REORDER.value)) {
            this.title = context.getString(R.string.retinol_reorder_reminder);
        }
    }
    
    public void setTitle(final String title) {
        this.title = title;
    }
    
    public void setId(final long id) {
    }
    
    /**
     * _id is not written, so an insert gets a new row id from SQLite. lastModified comes from
     * getTimestamp, which returns that same field.
     */
    @Override
    public ContentValues getValues() {
        final ContentValues v = new ContentValues();
        v.put("reminderGuid", this.getReminderGuid());
        v.put("customerGuid", this.getCustomerGuid());
        v.put("orderGuid", this.getOrderGuid());
        v.put("dueDate", this.getDueDate());
        v.put("title", this.getTitle());
        // Stores the enum's string value, the same one fromString matches when reading back, or null
        // when there is no category.
        v.put("category", this.getCategory() == null ? null : this.getCategory().toString());
        v.put("isComplete", this.isComplete() ? 1 : 0);
        v.put("completedDate", this.getCompletedDate());
        v.put("lastModified", this.getTimestamp());
        v.put("authorGuid", this.getAuthorGuid());
        v.put("pushStatus", this.getPushStatus());
        return v;
    }
    
    public String getAuthorGuid() {
        return this.authorGuid;
    }
    
    public long getCompletedDate() {
        return this.completedDate;
    }
    
    public String getCustomerGuid() {
        return this.customerGuid;
    }
    
    /**
     * Returns -1 when there is no due date. Otherwise the millisecond gap from currentTime to the
     * due date is divided by one day using integer division, which truncates toward zero. A due
     * date 36 hours ahead gives 129600000 / 86400000 = 1, and one 12 hours in the past gives 0.
     */
    public int getDaysUntilDue(final long currentTime) {
        if (!this.hasDueDate()) {
            return -1;
        }
        final long dueDate = this.getDueDate();
        final Calendar current = Calendar.getInstance();
        current.setTimeInMillis(currentTime);
        final Calendar due = Calendar.getInstance();
        due.setTimeInMillis(dueDate);
        final long difference = due.getTimeInMillis() - current.getTimeInMillis();
        return (int)(difference / 86400000L);
    }
    
    @Override
    public long getTimestamp() {
        return this.lastModified;
    }
    
    public long getDueDate() {
        return this.dueDate;
    }
    
    /**
     * Formats as an abbreviated month, a two-digit day and a four-digit year in the US locale, or
     * returns null when there is no due date. A new formatter is made on each call.
     */
    public String getDueDateString() {
        if (!this.hasDueDate()) {
            return null;
        }
        final Date date = new Date(this.getDueDate());
        return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(date);
    }
    
    public String getOrderGuid() {
        return this.orderGuid;
    }
    
    public int getPushStatus() {
        return this.pushStatus;
    }
    
    public ReminderCategory getCategory() {
        return this.category;
    }
    
    public String getReminderGuid() {
        return this.reminderGuid;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public boolean hasDueDate() {
        return this.dueDate > 0L;
    }
    
    public boolean isComplete() {
        return this.isComplete;
    }
    
    /**
     * True for the four CSCPhase categories only; RETINOL_REORDER is tested separately by
     * isRetinolReorder. Both methods need a non-null category.
     */
    public boolean isCsc() {
        return this.category.value.equals(Reminder.ReminderCategory.CSCPhase1.value) || this.category.value.equals(Reminder.ReminderCategory.CSCPhase2.value) || this.category.value.equals(Reminder.ReminderCategory.CSCPhase3.value) || this.category.value.equals(Reminder.ReminderCategory.CSCPhase4.value);
    }
    
    public boolean isRetinolReorder() {
        return this.category.value.equals(Reminder.ReminderCategory.RETINOL_REORDER.value);
    }
    
    public void setAuthorGuid(final String authorGuid) {
        this.authorGuid = authorGuid;
    }
    
    public void setCompletedDate(final long completedDate) {
        this.completedDate = completedDate;
    }
    
    public void setCustomerGuid(final String customerGuid) {
        this.customerGuid = customerGuid;
    }
    
    public void setDueDate(final long dueDate) {
        this.dueDate = dueDate;
    }
    
    public void setComplete(final boolean complete) {
        this.isComplete = complete;
    }
    
    public void setLastModified(final long lastModified) {
        this.lastModified = lastModified;
    }
    
    /**
     * Each constant carries the string that is stored in the database and used by fromString,
     * toString and matches.
     */
    public enum ReminderCategory
    {
        CONSULTANT("Consultant", R.string.reminder_category_consultant), 
        ORDER_FOLLOW_UP("OrderFollowUp", R.string.reminder_category_order_follow_up), 
        PROFILE_UPDATED_BY_CUSTOMER_FOLLOW_UP("ProfileUpdatedByCustomerFollowUp", R.string.reminder_category_profile_updated_by_customer_follow_up), 
        NEW_CUSTOMER_REGISTRATION_FOLLOW_UP("NewCustomerRegistrationFollowUp", R.string.reminder_category_new_customer_registration_follow_up), 
        HOSTESS_EVENT_FOLLOW_UP("HostessEventFollowUp", R.string.reminder_category_hostess_event_follow_up), 
        PRODUCT_SAMPLE_REQUEST_FOLLOW_UP("ProductSampleRequestFollowUp", R.string.reminder_category_product_sample_request_follow_up), 
        INTERESTED_IN_MK_OPPORTUNITY_FOLLOW_UP("InterestedInMkOpportunityFollowUp", R.string.reminder_category_interested_in_mary_kay_opportunity_follow_up), 
        CUSTOMER("Customer", R.string.reminder_category_customer), 
        CSCPhase1("CSCPhase1", R.string.reminder_category_retinol_1), 
        CSCPhase2("CSCPhase2", R.string.reminder_category_retinol_2), 
        CSCPhase3("CSCPhase3", R.string.reminder_category_retinol_3), 
        CSCPhase4("CSCPhase4", R.string.reminder_category_retinol_4), 
        RETINOL_REORDER("RetinolReOrder", R.string.reminder_category_retinol_reorder), 
        ORDER("Order", R.string.reminder_category_order), 
        BIRTHDAY_FOLLOW_UP("BirthdayFollowUp", R.string.reminder_category_birthday_follow_up), 
        ANNIVERSARY_FOLLOW_UP("AnniversaryFollowUp", R.string.reminder_category_anniversary_follow_up), 
        PRODUCT_SAMPLE_DELIVERY("ProductSampleDelivery", R.string.reminder_category_product_sample_delivery), 
        ORDER_DELIVERY("OrderDelivery", R.string.reminder_category_order_delivery), 
        HOST_A_PARTY_FOLLOW_UP("HostAPartyFollowup", R.string.reminder_category_host_a_party_follow_up), 
        EARN_HOSTESS_REWARDS_FOLLOW_UP("EarnHostessRewardsFollowUp", R.string.reminder_category_earn_hostess_rewards_follow_up), 
        PRODUCT_REORDER_REMINDER("ProductReorderReminder", R.string.reminder_category_product_reorder_reminder);
        
        private final String value;
        
        private ReminderCategory(final String value, final int resourceId) {
            this.value = value;
        }
        
        /**
         * Scans the constants in declaration order and returns the first whose value equals the
         * argument exactly, with case counting. "CSCPhase2" yields CSCPhase2, while "cscphase2",
         * an unknown string or null yields null.
         */
        public static ReminderCategory fromString(final String category) {
            // Log tag and message are built but never logged
            final String tag = Reminder.TAG;
            new StringBuilder("fromString() ").append(category).toString();
            if (category == null) {
                return null;
            }
            final ReminderCategory[] values = values();
            for (int length = values.length, i = 0; i < length; ++i) {
                final ReminderCategory cat = values[i];
                if (cat.matches(category)) {
                    return cat;
                }
            }
            return null;
        }
        
        /**
         * Null never matches, so callers can pass column values without checking them first.
         */
        public boolean matches(final String str) {
            if (str == null) {
                return false;
            }
            return this.value.equals(str);
        }
        
        /**
         * Returns the stored value rather than the constant name, so ORDER_FOLLOW_UP prints as
         * "OrderFollowUp" and round-trips through fromString.
         */
        @Override
        public String toString() {
            return this.value;
        }
    }
}
