/*
 * Represents one customer phone number with its type, primary flag and extension, and converts it
 * to and from database rows. fromCursor reads each column by name in its own try block, so missing
 * columns leave defaults, and getValues writes the same column names except _id. The type is
 * stored as the nested enum's label and read back through fromLabel.
 */
package app.customers.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.io.Serializable;

public class PhoneNumber implements Serializable, ContentValuesProvider {
	private String phoneNumberGuid;
	private String customerGuid;
	private PhoneNumberType type;
	private boolean primary = false;
	private String number;
	private String extension;

	public static PhoneNumber fromCursor(Cursor cursor) {
		PhoneNumber entity = new PhoneNumber();
		try {
			entity.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setPhoneNumberGuid(cursor.getString(cursor.getColumnIndexOrThrow("phoneNumberGuid")));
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
			// Any non-zero stored value reads as primary.
			entity.setPrimaryFromInt(cursor.getInt(cursor.getColumnIndexOrThrow("isPrimary")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setExtension(cursor.getString(cursor.getColumnIndexOrThrow("extension")));
		} catch (IllegalArgumentException e) {
		}
		return entity;
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("phoneNumberGuid", getPhoneNumberGuid());
		values.put("customerGuid", getCustomerGuid());
		PhoneNumberType type = getType();
		// A null type is written as the Home label, so a number saved without a type reads back as
		// HOME.
		values.put("type", (type == null ? PhoneNumberType.HOME : type).toString());
		values.put("isPrimary", isPrimary() ? 1 : 0);
		values.put("number", getNumber());
		values.put("extension", getExtension());
		return values;
	}

	public void setId(long id) {
	}

	public String getCustomerGuid() {
		return customerGuid;
	}

	public String getExtension() {
		return extension;
	}

	public String getNumber() {
		return number;
	}

	public String getPhoneNumberGuid() {
		return phoneNumberGuid;
	}

	public PhoneNumberType getType() {
		return type;
	}

	public boolean hasNumber() {
		// False for a null or empty number; an extension alone does not count.
		return !TextUtils.isEmpty(number);
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setCustomerGuid(String customerId) {
		this.customerGuid = customerId;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setPrimaryFromInt(int primary) {
		setPrimary(primary != 0);
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setPhoneNumberGuid(String phoneNumberId) {
		this.phoneNumberGuid = phoneNumberId;
	}

	public void setType(PhoneNumberType type) {
		this.type = type;
	}

	public void setTypeFromString(String type) {
		setType(PhoneNumberType.fromLabel(type));
	}
	
	public static enum PhoneNumberType {
		MOBILE("Mobile", R.string.customer_phone_number_type_mobile), WORK("Work", R.string.customer_phone_number_type_work), HOME("Home", R.string.customer_phone_number_type_home);

		private final String label;
		private final int labelResId;

		PhoneNumberType(String label, int labelResId) {
			this.label = label;
			this.labelResId = labelResId;
		}

		/**
		 * Exact, case-sensitive match on the stored label. Null or unmatched input returns null,
		 * which leaves the type unset until getValues writes it as Home.
		 */
		public static PhoneNumberType fromLabel(String label) {
			if (label != null) {
				for (PhoneNumberType type : values()) {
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

		/**
		 * Android string resource id for display text, kept apart from the label that is stored.
		 */
		public int getLabelResId() {
			return labelResId;
		}

		/**
		 * Returns the stored label, which getValues writes to the type column.
		 */
		@Override
		public String toString() {
			return label;
		}
	}

}
