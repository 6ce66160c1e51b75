/*
 * Builds one Customer from a single Android contact and publishes it, wrapped in a TagGroup, under
 * a key derived from the contact URI. run reads the contact row for its _ID and display name, then
 * queries email, birthday event, phone, postal address and photo data filtered by that _ID, all
 * through the same ContentResolver. A fresh random GUID is assigned to the customer, and each
 * phone row is linked to it. When an address arrives with only the street filled in, the street is
 * split into parts and the tag "key_address" is added to the key list delivered with the customer.
 */
package app.sync.customers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import agent.task.AbstractAgentTask;
import app.customers.model.Address2;
import app.customers.model.Customer;
import app.customers.model.Note;
import app.customers.model.PhoneNumber;
import app.customers.model.TagGroup;

public class ContactLoadTask extends AbstractAgentTask<TagGroup, Void> {

	/**
	 * Maps lowercase full US state names to two-letter codes; the region is lowercased before
	 * lookup, so "Texas" and "TEXAS" both become "TX", while a region not in the map passes
	 * through unchanged and is only uppercased.
	 */
	private static final Map stateAbbreviations;
	static {
		stateAbbreviations = new HashMap();

		stateAbbreviations.put("alabama", "AL");
		stateAbbreviations.put("alaska", "AK");
		stateAbbreviations.put("arizona", "AZ");
		stateAbbreviations.put("arkansas", "AR");
		stateAbbreviations.put("california", "CA");
		stateAbbreviations.put("colorado", "CO");
		stateAbbreviations.put("connecticut", "CT");
		stateAbbreviations.put("delaware", "DE");
		stateAbbreviations.put("florida", "FL");
		stateAbbreviations.put("georgia", "GA");
		stateAbbreviations.put("hawaii", "HI");
		stateAbbreviations.put("idaho", "ID");
		stateAbbreviations.put("illinois", "IL");
		stateAbbreviations.put("indiana", "IN");
		stateAbbreviations.put("iowa", "IA");
		stateAbbreviations.put("kansas", "KS");
		stateAbbreviations.put("kentucky", "KY");
		stateAbbreviations.put("louisiana", "LA");
		stateAbbreviations.put("maine", "ME");
		stateAbbreviations.put("maryland", "MD");
		stateAbbreviations.put("massachusetts", "MA");
		stateAbbreviations.put("michigan", "MI");
		stateAbbreviations.put("minnesota", "MN");
		stateAbbreviations.put("mississippi", "MS");
		stateAbbreviations.put("missouri", "MO");
		stateAbbreviations.put("montana", "MT");
		stateAbbreviations.put("nebraska", "NE");
		stateAbbreviations.put("nevada", "NV");
		stateAbbreviations.put("new hampshire", "NH");
		stateAbbreviations.put("new jersey", "NJ");
		stateAbbreviations.put("new mexico", "NM");
		stateAbbreviations.put("new york", "NY");
		stateAbbreviations.put("north carolina", "NC");
		stateAbbreviations.put("north dakota", "ND");
		stateAbbreviations.put("ohio", "OH");
		stateAbbreviations.put("oklahoma", "OK");
		stateAbbreviations.put("oregon", "OR");
		stateAbbreviations.put("pennsylvania", "PA");
		stateAbbreviations.put("rhode island", "RI");
		stateAbbreviations.put("south carolina", "SC");
		stateAbbreviations.put("south dakota", "SD");
		stateAbbreviations.put("tennessee", "TN");
		stateAbbreviations.put("texas", "TX");
		stateAbbreviations.put("utah", "UT");
		stateAbbreviations.put("vermont", "VT");
		stateAbbreviations.put("virginia", "VA");
		stateAbbreviations.put("washington", "WA");
		stateAbbreviations.put("west virginia", "WV");
		stateAbbreviations.put("wisconsin", "WI");
		stateAbbreviations.put("wyoming", "WY");
	}
	private Uri contactUri;
	private ContentResolver resolver;

	public ContactLoadTask(Uri contactUri, ContentResolver resolver) {
		super();
		this.contactUri = contactUri;
		this.resolver = resolver;
	}

	private void deliver(TagGroup c) {
		getListener().publish(getCacheKey(), c);
	}

	@Override
	public void cancel() {
		// nothing to do here
	}

	@Override
	public void onRelease() {
		// nothing to do here
	}
	
	/**
	 * Depends only on the URI, so two tasks for the same contact URI share one key.
	 */
	@Override
	public String getCacheKey() {
		return ContactLoadTask.class.getSimpleName() + "_" + contactUri;
	}

	@Override
	public void run() {
		List<Note> emails = new ArrayList<>();
		List<PhoneNumber> phones = new ArrayList<>();
		List<Address2> addresses = new ArrayList<>();
		List<String> keys = new ArrayList<String>();
		Customer c = new Customer();
		
		// Set before the phone loop because each PhoneNumber copies this GUID; every run produces
		// a new one, even for the same contact.
		c.setCustomerGuid(UUID.randomUUID().toString());
		String name = "";
		String birthday = "";
		byte[] photo = null;

		Cursor cursor = resolver.query(contactUri, null, null, null, null);

		// With a null or empty cursor, none of the detail queries run and the customer is
		// delivered with empty names, empty lists, an empty birthday and a null photo.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String id = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			name = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			// retrieve email addresses
			Cursor emailCursor = resolver.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
					new String[] { id }, null);
			if (emailCursor != null) {
				for (emailCursor.moveToFirst(); emailCursor.isAfterLast() == false; emailCursor
						.moveToNext()) {
					int type = emailCursor
							.getInt(emailCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					String data = emailCursor
							.getString(emailCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					Note e;
					// Home becomes 0 and work becomes 1; every other email type falls to 2.
					switch (type) {
					case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
						e = new Note(data,0);
						break;
					case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
						e = new Note(data,1);
						break;
					default:
						e = new Note(data,2);
						break;
					}
					emails.add(e);
				}
				emailCursor.close();
			}
			
			// retrieve birthday
			Cursor birthCursor = resolver.query(
			        ContactsContract.Data.CONTENT_URI,
			        null,
			        ContactsContract.Data.CONTACT_ID + " = ? AND " +
			        ContactsContract.Data.MIMETYPE + " = ? AND " +
			        ContactsContract.CommonDataKinds.Event.TYPE + " = " +
			        ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
			        new String[] {id, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}, 
			        null
			);
			if(birthCursor != null) {
				// Only the first matching birthday row is read; without one, birthday stays "" for
				// parseBirthday.
				if(birthCursor.moveToFirst()) {
					birthday  = birthCursor.getString(birthCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA));
				}
				birthCursor.close();
			}

			// retrieve phone numbers
			boolean hasPrimaryPhone = false;
			Cursor phoneCursor = resolver.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { id }, null);
			if (phoneCursor != null) {
				for (phoneCursor.moveToFirst(); phoneCursor.isAfterLast() == false; phoneCursor.moveToNext()) {
					int type = phoneCursor
							.getInt(phoneCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					boolean isPrimary = phoneCursor.getInt(phoneCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY)) > 0;
					if(isPrimary) {
						hasPrimaryPhone = true;
					}
					String number = phoneCursor
							.getString(phoneCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// Drops everything but digits, e.g. "(555) 123-4567" becomes "5551234567".
					number = number.replaceAll("[^0-9]", "");
					PhoneNumber p = new PhoneNumber();
					p.setPhoneNumberGuid(UUID.randomUUID().toString());
					p.setCustomerGuid(c.getCustomerGuid());
					p.setPrimary(isPrimary);
					p.setExtension("");
					p.setNumber(number);
					// Types other than home, mobile and work leave the phone's type unset.
					switch (type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						p.setType(PhoneNumber.PhoneNumberType.HOME);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						p.setType(PhoneNumber.PhoneNumberType.MOBILE);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						p.setType(PhoneNumber.PhoneNumberType.WORK);
						break;
					}
					phones.add(p);
				}
				phoneCursor.close();
			}
			// With no super-primary phone, the first phone in cursor order is marked primary.
			if(!hasPrimaryPhone) {
				if(phones.size() > 0) {
					phones.get(0).setPrimary(true);
				}
			}

			// retrieve addresses
			boolean hasPrimaryAddr = false;
			Cursor addrCursor = resolver
					.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
									+ " = ?", new String[] { id }, null);
			if (addrCursor != null) {
				for (addrCursor.moveToFirst(); addrCursor.isAfterLast() == false; addrCursor.moveToNext()) 
				{
					boolean isPrimary = addrCursor.getInt(addrCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY)) > 0;
					if (isPrimary) {
						hasPrimaryAddr = true;
					}
					String street = addrCursor
							.getString(addrCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
					String city = addrCursor
							.getString(addrCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
					String region = addrCursor
							.getString(addrCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
					String postcode = addrCursor
							.getString(addrCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
					String country = addrCursor
							.getString(addrCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
					// Example: "12 Main St, Springfield, Illinois 62701" splits into three parts,
					// giving street "12 Main St", city " Springfield" and region " Illinois
					// 62701", which is further split below.
					if(city == null && region == null && postcode == null && country == null)
					{
							// only the street is filled in: split it as "street, city, region postcode[, postcode][, country]"
							try {
								// The tag is added once, however many address rows need splitting.
								if(!keys.contains("key_address")) {
									keys.add("key_address");
								}
								String[] arr = street.split(",");
								List<String> list = Arrays.asList(arr);
								int length = list.size();
								
								street = arr[0];
								if(length > 1) {
									city = arr[1];
								}
								if(length > 2) {
									region = arr[2];
								}
								// With three or fewer parts, the postcode is taken from the
								// region's last word. Example: " Illinois 62701" loses its leading
								// space, splits into two words, and yields region "Illinois" and
								// postcode "62701".
								if(length <= 3) {
									if(region != null) {
										if(region.contains(" ")) {
											if(Character.toString(region.charAt(0)).equals(" ")) {
												region = region.replaceFirst(" ", "");
											}
											String[] regionWords = region.split(" ");
											int regionWordCount = regionWords.length;
											region = regionWords[0];
											// With three or more words, the first two form the
											// region and the last word is the postcode, e.g. "New
											// York 10001" gives region "New York" and postcode
											// "10001"; with a single word, the region stays as it
											// is.
											if(regionWordCount > 2) {
												region = new StringBuilder().append(regionWords[0]).append(" ").append(regionWords[1]).toString();
												postcode = regionWords[regionWordCount-1];
											} else if(regionWordCount > 1) {
												postcode = regionWords[1];
											}
										}
									}
								} else {
									// With four or more parts, the fourth part is the postcode and
									// the third part stays as the region without word splitting.
									postcode = arr[3];
								}
								if(length > 4) {
									country = arr[4];
								} else {
									// Only a fifth part sets the country; otherwise it defaults to
									// "USA".
									country = "USA";
								}
							} catch(Exception e) {
								e.printStackTrace();
								// Any exception while splitting skips this row, so no Address2 is
								// added for it, though "key_address" may already be in the key
								// list.
								continue;
							}
					}
					Address2 a = new Address2();
					a.setStreet(street);
					a.setCity(city);
					// Example: region "Illinois" becomes "IL"; a region such as "Ontario" is kept
					// and uppercased to "ONTARIO".
					String state = region;
					if (!(state == null)) {
						if (stateAbbreviations
								.containsKey(state.toLowerCase())) {
							state = (String) stateAbbreviations.get(state
									.toLowerCase());
						}
					}
					if (!(state == null)) {
						a.setRegionCode(state.toUpperCase());
					}
					a.setPostalCode(postcode);
					if (!(country == null)) {
						a.setCountry(country.toUpperCase());
					}
					a.setPrimary(isPrimary);
					addresses.add(a);
				}
				addrCursor.close();
			}
			// Same fallback as for phones: the first address becomes primary when none was
			// flagged.
			if(!hasPrimaryAddr) {
				if(addresses.size() > 0) {
					addresses.get(0).setPrimary(true);
				}
			}

			// retrieve photo
			Uri photoUri = Uri.withAppendedPath(
					ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI,
							Long.parseLong(id)),
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			// Reads the blob from the contact's photo directory; photo stays null when there is no
			// row or no data.
			Cursor photoCursor = resolver
					.query(photoUri,
							new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
							null, null, null);
			if (photoCursor != null) {
				// The finally closes the cursor even if reading the blob throws.
				try {
					if (photoCursor.moveToFirst()) {
						byte[] data = photoCursor.getBlob(0);
						if (data != null) {
							photo = data;
						}
					}
				} finally {
					photoCursor.close();
				}
			}
		}
		// The contact cursor is closed only after all detail queries, because they depend on its
		// _ID.
		if (cursor != null) {
			cursor.close();
		}
		
		String fname = "";
		String lname = "";
		if(!TextUtils.isEmpty(name)) {
			// Splitting at the first space only, "Mary Ann Smith" gives first name "Mary" and last
			// name "Ann Smith"; a single word fills only the first name.
			String[] names = name.split(" ", 2);
			if(names.length == 1) {
				fname = names[0];
			} else if(names.length == 2) {
				fname = names[0];
				lname = names[1];
			}
		}
		c.setFirstName(fname);
		c.setLastName(lname);
		c.setPhones(phones);
		c.parseBirthday(birthday);
		// Only the first email row in cursor order is used for the customer.
		if(emails.size() > 0) {
			c.setEmailAddress(emails.get(0).getLabel());
		}
		c.setAddresses(addresses);
		c.setPhotoByteArray(photo);
		
		// The key list is empty unless some address needed splitting.
		deliver(new TagGroup(c, keys));
	}
}
