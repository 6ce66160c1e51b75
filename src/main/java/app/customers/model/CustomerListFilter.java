/*
 * Carries customer list filter settings across Android parcels: a limit, tag names, an optional
 * date range and an inactive flag. writeToParcel writes a three-string array of limit, start and
 * end, then the tag list, then one byte, and the Parcel constructor must read them back in that
 * same order.
 */
package app.customers.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomerListFilter implements Parcelable {
	
	private static final String TAG = CustomerListFilter.class.getSimpleName();
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd",
			Locale.US);

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public CustomerListFilter createFromParcel(Parcel in) {
			return new CustomerListFilter(in);
		}

		@Override
		public CustomerListFilter[] newArray(int size) {
			return new CustomerListFilter[size];
		}
	};

	private int limit = 0;

	/**
	 * getTags hands out this live list, so addTag and any changes a caller makes alter the filter
	 * directly.
	 */
	private ArrayList<String> tags;
	private Date startDate;
	private Date endDate;
	private boolean includeInactive;
	
	public CustomerListFilter(int limit) {
		this.tags = new ArrayList<String>();
		this.limit = limit;
	}
	
	public void addTag(String tag) {
		getTags().add(tag);
	}
	
	public Date getEndDate() {
		return endDate;
	}
		
	public int getLimit() {
		return limit;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public List<String> getTags() {
		return tags;
	}
	
	public boolean isIncludeInactive() {
		return includeInactive;
	}
	
	public void setIncludeInactive(boolean includeInactive) {
		this.includeInactive = includeInactive;
	}

	public void setDateRange(Date start, Date end) {
        startDate = start;
        endDate = end;
    }

    public void setTags(ArrayList<String> tagNames) {
        tags = tagNames;
    }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String l = Integer.toString(limit);
		// Dates are written as yyyy-MM-dd text, so the time of day is dropped and comes back as
		// midnight in the default time zone. A null date is written as a null string.
		String s = startDate != null ? DATE_FORMAT.format(startDate) : null;
		String e = endDate != null ? DATE_FORMAT.format(endDate) : null;

		dest.writeStringArray(new String[] { l, s, e });
		dest.writeStringList(tags);
		dest.writeByte((byte) (includeInactive ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public CustomerListFilter(Parcel in) {
		// The array length must match the three strings written.
		String[] s = new String[3];
		in.readStringArray(s);

		limit = Integer.parseInt(s[0]);

		// An empty or null slot leaves the date null; unparseable text is logged and also leaves
		// it null.
		if (!TextUtils.isEmpty(s[1])) {
			try {
				startDate = DATE_FORMAT.parse(s[1]);
			} catch (ParseException e) {
				Log.e(TAG, "Error parsing Customer List Filter Start Date:"
						+ s[1], e);
			}
		}

		if (!TextUtils.isEmpty(s[2])) {
			try {
				endDate = DATE_FORMAT.parse(s[2]);
			} catch (ParseException e) {
				Log.e(TAG, "Error parsing Customer List Filter End Date:" + s[2],
						e);
			}
		}

		// tags has no initializer and is not set earlier in this constructor, so a new list is
		// created here for readStringList to fill.
		if (tags == null) {
			tags = new ArrayList<String>();
		}
		in.readStringList(tags);
		this.includeInactive = in.readByte() != 0;
	}
}
