/*
 * Holds one customer address with phone number, primary flag and coordinates, and moves it to and
 * from database rows: fromCursor reads columns by name into the setters and getValues writes the
 * same names back. Text fields start empty rather than null, and coordinates start out of range
 * until set. The formatting methods build display text from street, unit and a city line, while
 * isSameAddress and hasAddress look only at the location fields.
 */
package app.customers.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.io.Serializable;

public class Address2 implements Serializable, ContentValuesProvider {
	private String addressGuid;
	private String customerGuid;
	private String addressee = "";
	private String street = "";
	private String unitNumber = "";
	private String city = "";
	private String regionCode = "";
	private String postalCode = "";
	private String country = "";
	private String phoneNumber = "";
	private boolean primary = false;
	/**
	 * 91 and 181 lie just outside the valid ±90 and ±180 degree ranges, so unset coordinates
	 * differ from any real location.
	 */
	private double latitude = 91;
	private double longitude = 181;

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException for a missing column. Catching it
	 * separately for each field lets a cursor with only some columns fill those fields and leave
	 * defaults for the rest.
	 */
	public static Address2 fromCursor(Cursor cursor) {
		Address2 entity = new Address2();
		try {
			entity.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setAddressGuid(cursor.getString(cursor.getColumnIndexOrThrow("addressGuid")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setCustomerGuid(cursor.getString(cursor.getColumnIndexOrThrow("customerGuid")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setAddressee(cursor.getString(cursor.getColumnIndexOrThrow("addressee")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setStreet(cursor.getString(cursor.getColumnIndexOrThrow("street")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setUnitNumber(cursor.getString(cursor.getColumnIndexOrThrow("unitNumber")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setCity(cursor.getString(cursor.getColumnIndexOrThrow("city")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setRegionCode(cursor.getString(cursor.getColumnIndexOrThrow("regionCode")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow("postalCode")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("country")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setPhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow("phoneNumber")));
		} catch (IllegalArgumentException e) {
		}
		try {
			// Any stored value of 1 or more reads as primary; 0 or below reads as not primary.
			entity.setPrimary(cursor.getInt(cursor.getColumnIndexOrThrow("isPrimary")) >= 1);
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
		} catch (IllegalArgumentException e) {
		}
		try {
			entity.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
		} catch (IllegalArgumentException e) {
		}
		return entity;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setUnitNumber(String unitNumber) {
		this.unitNumber = unitNumber;
	}

	/**
	 * Writes the same column names fromCursor reads, except _id. Primary becomes 1 or 0, and
	 * country goes through getCountry, so a null country is stored as "USA".
	 */
	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("addressGuid", getAddressGuid());
		values.put("customerGuid", getCustomerGuid());
		values.put("addressee", getAddressee());
		values.put("street", getStreet());
		values.put("unitNumber", getUnitNumber());
		values.put("city", getCity());
		values.put("regionCode", getRegionCode());
		values.put("postalCode", getPostalCode());
		values.put("country", getCountry());
		values.put("phoneNumber", getPhoneNumber());
		values.put("isPrimary", isPrimary() ? 1 : 0);
		values.put("latitude", getLatitude());
		values.put("longitude", getLongitude());
		return values;
	}

	public void setId(long id) {
	}

	public String getFullAddress() {
		return formatFullAddress(false);
	}

	/**
	 * Street and unit each get a trailing newline only when present, and multiLine affects only
	 * the city line. Example: street "S", no unit, city "C", region "R", postal "P" gives "S\nC, R
	 * P", or "S\nC, R\nP" with multiLine.
	 */
	public String formatFullAddress(boolean multiLine) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(street)) {
			sb.append(street);
		}
		if (sb.length() > 0) {
			sb.append("\n");
		}
		// len marks where the unit would start, so the newline is added only if a unit was
		// actually appended.
		int len = sb.length();
		if (!TextUtils.isEmpty(unitNumber)) {
			sb.append(unitNumber);
		}
		if (sb.length() > len) {
			sb.append("\n");
		}
		if (!TextUtils.isEmpty(getCityLine())) {
			sb.append(formatCityLine(multiLine));
		}
		return sb.toString();
	}

	public String getAddressGuid() {
		return addressGuid;
	}

	public String getAddressee() {
		return addressee;
	}

	public String getCity() {
		return city;
	}

	public String getCityLine() {
		return formatCityLine(false);
	}

	/**
	 * Separators appear only around a present region: ", " after the city when a region follows,
	 * then a space (or a newline with multiLine) when a postal code follows the region.
	 */
	public String formatCityLine(boolean multiLine) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(getCity())) {
			sb.append(getCity());
			if (!TextUtils.isEmpty(getRegionCode())) {
				sb.append(", ");
			}
		}
		if (!TextUtils.isEmpty(getRegionCode())) {
			sb.append(getRegionCode());
			if (!TextUtils.isEmpty(getPostalCode())) {
				if (multiLine) {
					sb.append("\n");
				} else {
					sb.append(" ");
				}
			}
		}
		if (!TextUtils.isEmpty(getPostalCode())) {
			sb.append(getPostalCode());
		}
		return sb.toString();
	}

	/**
	 * A null country is replaced by "USA" in the field itself on first read, so later reads,
	 * getValues and isSameAddress all see "USA".
	 */
	public String getCountry() {
		if (country == null) {
			country = "USA";
		}
		return country;
	}

	public String getCustomerGuid() {
		return customerGuid;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public String getStreet() {
		return street;
	}

	public String getUnitNumber() {
		return unitNumber;
	}

	/**
	 * True when any of street, city, region, postal code or unit is non-empty; country, addressee
	 * and phone do not count.
	 */
	public boolean hasAddress() {
		return !(TextUtils.isEmpty(street) && TextUtils.isEmpty(city) && TextUtils.isEmpty(regionCode) && TextUtils.isEmpty(postalCode) && TextUtils.isEmpty(unitNumber));
	}

	public boolean isPrimary() {
		return primary;
	}

	/**
	 * Compares street, unit, city, region, postal code and country with case-sensitive
	 * String.equals and stops at the first mismatch. Addressee, phone, primary flag and
	 * coordinates are ignored.
	 */
	public boolean isSameAddress(Address2 otherAddress) {
		if (!this.getStreet().equals(otherAddress.getStreet())) {
			return false;
		}
		if (!this.getUnitNumber().equals(otherAddress.getUnitNumber())) {
			return false;
		}
		if (!this.getCity().equals(otherAddress.getCity())) {
			return false;
		}
		if (!this.getRegionCode().equals(otherAddress.getRegionCode())) {
			return false;
		}
		if (!this.getPostalCode().equals(otherAddress.getPostalCode())) {
			return false;
		}
		if (!this.getCountry().equals(otherAddress.getCountry())) {
			return false;
		}
		return true;
	}

	public void setAddressGuid(String addressGuid) {
		this.addressGuid = addressGuid;
	}

	public void setAddressee(String addressee) {
		this.addressee = addressee;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCustomerGuid(String customerGuid) {
		this.customerGuid = customerGuid;
	}

}
