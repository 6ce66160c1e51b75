/*
 * Carries an inventory filter type, picks the warning text shown for it, and lets the alert be
 * passed between Android components as a Parcelable.
 */
package app.inventory.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.torderio.marykayandroid.R;

/**
 * Helper object used for managing inventory alerts.
 *
 */
public class InventoryAlert implements Parcelable {
    private int	filterType;

    public InventoryAlert(int filterType) {
        this.filterType = filterType;
    }

    public int getFilterType() {
        return filterType;
    }

    public String getWarningMessage(Resources res) {
        // filter type 2 shows the CDS warning, everything else the low quantity warning
        if (filterType == 2) {
            return res.getString(R.string.inventory_filter_no_cds);
        } else {
            return res.getString(R.string.low_quantity_threshold_warning);
        }
    }

    public static final Parcelable.Creator<InventoryAlert> CREATOR =
            new Parcelable.Creator<InventoryAlert>() {

                @Override
                public InventoryAlert createFromParcel(Parcel source) {
                    return new InventoryAlert(source);
                }

                @Override
                public InventoryAlert[] newArray(int size) {
                    return new InventoryAlert[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type travels as a one-element string array; the Parcel constructor reads it back in
        // the same shape, so both sides must change together.
        String[] args = {Integer.toString(filterType)};

        dest.writeStringArray(args);
    }

    public InventoryAlert(Parcel source) {
        final String[] args = new String[1];

        // Reading into a preallocated array needs the written array to have the same length, here
        // one; Integer.parseInt throws if the text is not a number.
        source.readStringArray(args);

        filterType = Integer.parseInt(args[0]);
    }
}
