/*
 * Models one tag: a label, an author GUID, an integer push status, an in-memory push state, and
 * lists of linked customer and order GUIDs. fromCursor fills a Tag from the current cursor row. It
 * reads each field only if its column is present, including comma-joined GUID columns that a
 * grouped query returns. getValues writes back only the label, author and push-status columns, so
 * the GUID lists and push state never reach the tag row. Equality and hashing use the exact label
 * alone, while ordering compares labels case-insensitively.
 */
package app.db.tag.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.sync.clock.Clock;
import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tag implements Comparable, ContentValuesProvider, Serializable, Clock {
    private static final String className = Tag.class.getSimpleName();

    /**
     * Three-way push setting held only in memory; neither fromCursor nor getValues touches it.
     */
    public enum PushState {
        ENABLED, DISABLED, PARTIALLY_ENABLED;
    }

    private String authorGuid;
    private String label;
    private List<String> customerGuids;
    private List<String> orderGuids;

    /**
     * Starts as DISABLED and keeps that value unless setPushState is called.
     */
    private PushState pushState = PushState.DISABLED;

    /**
     * Stored in the pushStatus column, which the tag table defaults to 0, matching this field's
     * default when the column is absent from the cursor.
     */
    private int pushStatus;

    public Tag() {
    }

    /**
     * Reads the cursor's current row without moving it. Each getColumnIndexOrThrow raises
     * IllegalArgumentException for a missing column, and that exception is caught, so partial
     * projections still work. Fields whose columns are missing keep their defaults: null label,
     * null author, status 0 and empty GUID lists.
     */
    public static Tag fromCursor(Cursor data) {
        Tag tag = new Tag();

        try {
            tag.setId(data.getLong(data.getColumnIndexOrThrow("_id")));
        }
        catch(IllegalArgumentException ex) {
            //Do nothing since we might not have this column
        }

        try {
            tag.setAuthorGuid(data.getString(data.getColumnIndexOrThrow("authorGuid")));
        }
        catch(IllegalArgumentException ex) {
            //Do nothing since we might not have this column
        }

        try {
            tag.setLabel(data.getString(data.getColumnIndexOrThrow("label")));
        }
        catch(IllegalArgumentException ex) {
            //Do nothing since we might not have this column
        }

        try {
            tag.setPushStatus(data.getInt(data.getColumnIndexOrThrow("pushStatus")));
        }
        catch(IllegalArgumentException ex) {
            //Do nothing since we might not have this column
        }

        try {
            String whatg = "customers:" + data.getString(data.getColumnIndexOrThrow("group_concat(DISTINCT customerGuid)"));
            // group_concat joins the values with commas, so "c1,c2" becomes two GUIDs. With no
            // linked rows the column is null, and the list is left as it was.
            tag.setCustomerGuidsCsv(data.getString(data.getColumnIndexOrThrow("group_concat(DISTINCT customerGuid)")));
        }
        catch(IllegalArgumentException ex) {
            //Do nothing since we might not have this column
        }

        try {
            tag.setOrderGuidsCsv(data.getString(data.getColumnIndexOrThrow("group_concat(DISTINCT orderGuid)")));
        }
        catch(IllegalArgumentException ex) {
            //Do nothing since we might not have this column
        }

        return tag;
    }

    @Override
    public ContentValues getValues() {
        // The id, push state and GUID lists are not part of these values.
        ContentValues values = new ContentValues();

        values.put("authorGuid", getAuthorGuid());
        values.put("label", getLabel());
        values.put("pushStatus", getPushStatus());

        return values;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        Tag tag = (Tag) another;
        // Lowercases both labels, so "apple" sorts before "Banana" and "Sale" compares equal to
        // "sale", even though equals treats those two as different.
        return getLabel().toLowerCase().compareTo(tag.getLabel().toLowerCase());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Tag) {
            Tag tag = (Tag) obj;
            // Case-sensitive and ignores the GUID lists; TagSet compares those separately.
            return getLabel().equals(tag.getLabel());
        }

        return false;
    }

    public String getAuthorGuid() {
        return authorGuid;
    }

    @Override
    public int hashCode() {
        // Based on the label, the same field equals uses, so equal tags hash alike.
        return getLabel().hashCode();
    }

    public List<String> getCustomerGuids() {
        // Lazily creates an empty, growable list, so callers never receive null unless
        // setCustomerGuids stored one.
        if (customerGuids == null) {
            customerGuids = new ArrayList<>();
        }

        return customerGuids;
    }

    public PushState getPushState() {
        return pushState;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getOrderGuids() {
        if (orderGuids == null) {
            orderGuids = new ArrayList<>();
        }

        return orderGuids;
    }

    public int getPushStatus() {
        return pushStatus;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    public void setAuthorGuid(String authorGuid) {
        this.authorGuid = authorGuid;
    }

    public void setCustomerGuidsCsv(String customerGuidsCsv) {
        if (!TextUtils.isEmpty(customerGuidsCsv)) {
            // The regex also trims spaces around commas: "a , b" gives ["a","b"]. Null or empty
            // input keeps the current list. Arrays.asList returns a fixed-size list: sorting
            // works, but add or remove throws UnsupportedOperationException.
            customerGuids = Arrays.asList(customerGuidsCsv.split("\\s*,\\s*"));
        }
    }

    public void setCustomerGuids(List<String> customerGuids) {
        this.customerGuids = customerGuids;
    }

    public void setId(long id) {

    }

    public void setPushState(PushState pushState) {
        this.pushState = pushState;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOrderGuidsCsv(String orderGuidsCsv) {
        if (!TextUtils.isEmpty(orderGuidsCsv)) {
            // Same parsing as the customer CSV: spaces around commas are dropped, null or empty
            // input changes nothing, and the result is fixed-size.
            orderGuids = Arrays.asList(orderGuidsCsv.split("\\s*,\\s*"));
        }
    }

    public void setOrderGuids(List<String> orderGuids) {
        this.orderGuids = orderGuids;
    }

    public void setPushStatus(int pushStatus) {
        this.pushStatus = pushStatus;
    }

    public void setSyncId(long syncId) {

    }
}
