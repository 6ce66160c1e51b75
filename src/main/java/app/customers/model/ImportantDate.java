/*
 * Represents one dated event for a customer, kept both as a Date and as separate day, month and
 * year numbers, with UNSET (-1) marking a missing part. fromCursor and getValues convert to and
 * from database rows by column name. getDate builds and caches a Date from the numbers when only
 * those are known, and setDate and setDateFromString go the other way. The nested enum maps the
 * stored type label to a string resource.
 */
package app.customers.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ImportantDate implements Serializable, ContentValuesProvider {

	private static final String TAG = ImportantDate.class.getSimpleName();

	/**
	 * All formatters use Locale.US, so month names and digits do not change with the device
	 * locale.
	 */
	public final static SimpleDateFormat DATE_FORMAT_MONTH_DAY = new SimpleDateFormat("MM/dd", Locale.US);
	public final static SimpleDateFormat DATE_FORMAT_MONTH_NAME_DAY = new SimpleDateFormat("MMMM dd", Locale.US);
	public final static SimpleDateFormat DATE_FORMAT_NUMERIC = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	public final static SimpleDateFormat DATE_FORMAT_LONG = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

	private String importantDateGuid; 
	private String customerGuid;
	private Date date;
	private int month;
	private int day;
	private int year;
	private String otherDateLabel;
	public static int UNSET = -1;

	private ImportantDateType type;

	public static ImportantDate fromCursor(Cursor cursor) {
		ImportantDate entity = new ImportantDate();
		try {
			entity.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setImportantDateGuid(cursor.getString(cursor.getColumnIndexOrThrow("importantDateGuid")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setCustomerGuid(cursor.getString(cursor.getColumnIndexOrThrow("customerGuid")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setTypeFromString(cursor.getString(cursor.getColumnIndexOrThrow("type")));
		} catch (IllegalArgumentException e) {
		}
		try {
			// A null date column is skipped so date stays null, and getDate can later derive it
			// from the month and day read below.
			int dateIndex = cursor.getColumnIndexOrThrow("date");
			if (!cursor.isNull(dateIndex)) {
				entity.setDateMillis(cursor.getLong(dateIndex));
			}
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setMonth(cursor.getInt(cursor.getColumnIndexOrThrow("month")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setDay(cursor.getInt(cursor.getColumnIndexOrThrow("day")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setYear(cursor.getInt(cursor.getColumnIndexOrThrow("year")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setOtherDateLabel(cursor.getString(cursor.getColumnIndexOrThrow("otherDateLabel")));
		} catch (IllegalArgumentException e) {
		}
		return entity;
	}

	public ImportantDate() {
		month = day = year = UNSET;
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("importantDateGuid", getImportantDateGuid());
		values.put("customerGuid", getCustomerGuid());
		// Type and date are left out when null instead of being written as null. getDate may first
		// derive the date from month and day, and that derived value is what gets stored. Month,
		// day and year are written even when UNSET.
		if (getType() != null) {
			values.put("type", getType().toString());
		}
		if (getDate() != null) {
			values.put("date", getDate().getTime());
		}
		values.put("month", getMonth());
		values.put("day", getDay());
		values.put("year", getYear());
		values.put("otherDateLabel", getOtherDateLabel());
		return values;
	}

	public void setId(long id) {
	}

	public String getCustomerGuid() {
		return customerGuid;
	}

	public Date getDate() {
		// month is a zero-based Calendar month, as setDate stores it. Birthdays use 2012, a leap
		// year, so month 1 with day 29 stays February 29 instead of rolling into March. Minutes,
		// seconds and milliseconds are zeroed, while the hour keeps the current time's value. The
		// result is cached, so later setDay, setMonth or setYear calls do not change it.
		if (date == null && day != UNSET && month != UNSET) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, (getType() == ImportantDateType.BIRTHDAY) ? 2012 : year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			date = cal.getTime();
		}
		return date;
	}

	public int getDay() {
		return day;
	}

	/**
	 * @return the date if set in the format Month Day, Year (i.e. January
	 *         2, 1978 ), or Month Day for birthdays
	 */
	public String getLongFormattedDate() {
		// getDate runs first so the date field read below is filled in when only month and day
		// were set.
		if (getDate() != null) {
			if (getType() == ImportantDateType.BIRTHDAY) {
				return DATE_FORMAT_MONTH_NAME_DAY.format(date);
			} else {
				return DATE_FORMAT_LONG.format(date);
			}
		} else {
			return "";
		}
	}

	/**
	 * @return the date in numeric format (i.e. 01/02/1978), without the year
	 *         for birthdays
	 */
	public String getFormattedDate(Context context) {
		if (getDate() != null) {
			if (getType() == ImportantDateType.BIRTHDAY) {
				return DATE_FORMAT_MONTH_DAY.format(date);
			} else {
				return DATE_FORMAT_NUMERIC.format(date);
			}
		} else {
			return "";
		}
	}

	public String getImportantDateGuid() {
		return importantDateGuid;
	}

	public int getMonth() {
		return month;
	}

	public String getOtherDateLabel() {
		return otherDateLabel;
	}

	public ImportantDateType getType() {
		return type;
	}

	public int getYear() {
		return year;
	}

	public boolean hasDate() {
		return getDate() != null;
	}

	public void setCustomerGuid(String customerId) {
		this.customerGuid = customerId;
	}

	public void setDateMillis(long millis) {
		date = new Date(millis);
	}

	public void setDay(int day) {
		this.day = day;
	}

	/**
	 * A null date returns false and leaves every field as it was. Otherwise day, month
	 * (zero-based) and year are taken from the date in the default time zone.
	 */
	public boolean setDate(Date date) {
		if (date == null) {
			return false;
		}
		this.date = date;
		// set day, month, and year
		Calendar c = Calendar.getInstance();
		c.setTime(this.date);
		day = c.get(Calendar.DAY_OF_MONTH);
		month = c.get(Calendar.MONTH);
		year = c.get(Calendar.YEAR);
		return true;
	}

	public boolean setDateFromString(String date) {
		Date d;
		try {
			// Expects MM/dd/yyyy. A parse failure is logged and returns false without touching any
			// field. The formatter is lenient by default, so month 13 rolls into the next year
			// instead of failing.
			d = DATE_FORMAT_NUMERIC.parse(date);
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing date", e);
			return false;
		}
		return setDate(d);
	}

	public void setImportantDateGuid(String importantDateId) {
		this.importantDateGuid = importantDateId;
	}

	public void setMonth(int month) {
		this.month = month;

	}

	public void setOtherDateLabel(String otherDateLabel) {
		this.otherDateLabel = otherDateLabel;
	}

	public void setType(ImportantDateType type) {
		this.type = type;
	}

	public void setTypeFromString(String type) {
		setType(ImportantDateType.fromLabel(type));
	}

	public void setYear(int year) {
		this.year = year;

	}

	public static enum ImportantDateType {
		BIRTHDAY("Birthday", R.string.customer_important_date_type_birthday), ANNIVERSARY("Anniversary", R.string.customer_important_date_type_anniversary), GRADUATION("Graduation", R.string.customer_important_date_type_graduation), NEW_BABY("NewBaby", R.string.customer_important_date_type_new_baby), NEW_JOB("NewJob", R.string.customer_important_date_type_new_job), VACATION("Vacation", R.string.customer_important_date_type_vacation), WEDDING("Wedding", R.string.customer_important_date_type_wedding), OTHER("Other", R.string.customer_important_date_type_other);

		private final String label;
		private final int labelResId;

		ImportantDateType(String label, int labelResId) {
			this.label = label;
			this.labelResId = labelResId;
		}

		/**
		 * Matches the stored label exactly and with case. A null or unknown label gives null, so
		 * fromCursor leaves the type unset.
		 */
		public static ImportantDateType fromLabel(String label) {
			if (label != null) {
				for (ImportantDateType type : values()) {
					if (type.matches(label)) {
						return type;
					}
				}
			}
			return null;
		}

		public boolean matches(String label) {
			return (label == null) ? false : this.label.equals(label);
		}

		public int getLabelResId() {
			return labelResId;
		}

		/**
		 * This label is what getValues writes to the type column and what fromLabel matches on
		 * reading.
		 */
		@Override
		public String toString() {
			return label;
		}

	}
}
