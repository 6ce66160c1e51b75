/*
 * Converts a customer profile between a JSON layout and the Customer model, reading with a
 * streaming Gson JsonReader and writing with org.json objects. parseProfile walks a top-level
 * object whose Vitals member holds identity, contact, flag and date fields and whose Reference
 * member holds subscriptions and a spouse; toJson builds the same two sections plus a top-level
 * completeness percentage. Phone numbers, addresses and important dates are handed to
 * PhoneNumberJson, AddressJson and ImportantDateJson in both directions. Timestamps travel as ISO
 * 8601 strings through DateUtils2 and are held on the model as epoch milliseconds. A parsed
 * profile is marked partial unless a non-null Reference section was read.
 */
package app.consultant.json;

import android.text.TextUtils;

import app.customers.model.Address2;
import app.customers.model.Customer;
import app.customers.model.ImportantDate;
import app.customers.model.PhoneNumber;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import app.net.json.JsonHelper;
import app.util.misc.DateUtils2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; isNotNull, used before every typed read below, comes from JsonHelper.
 */
public class CustomerProfileJson extends JsonHelper {
    /**
     * Reads one profile object from the reader's current position and consumes it through its
     * closing brace. A null reader returns a fresh Customer on which setPartial is never called.
     * Each known name is read only when isNotNull(reader) passes; otherwise, as for any unknown
     * name, no other branch matches and the final else calls skipValue, so the reader stays
     * positioned on the next name.
     */
    public static Customer parseProfile(JsonReader reader) throws IOException {
        Customer profile = new Customer();
        // Stays true unless a non-null Reference member is met, so a payload holding only Vitals
        // yields a partial profile.
        boolean isPartial = true;
        if (reader != null) {
            reader.beginObject();
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if (nextName.equals("Vitals") && isNotNull(reader)) {
                    // These lists are filled while reading and stamped with the customer guid only
                    // after the Vitals object closes, because CustomerGuid may come after the
                    // arrays in the stream. If Vitals is absent or null, setPhones, setAddresses
                    // and setReminders are never called.
                    List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
                    List<Address2> addresses = new ArrayList<Address2>();
                    List<ImportantDate> importantDates = new ArrayList<ImportantDate>();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        nextName = reader.nextName();
                        // The same percentage may also appear at top level, handled further down;
                        // whichever of the two is read last wins.
                        if (nextName.equals("BeautyProfileCompletenessPercentage") && isNotNull(reader)) {
                            profile.setBeautyProfileCompletenessPercentage(reader.nextInt());
                        } else if (nextName.equals("CustomerGuid") && isNotNull(reader)) {
                            profile.setCustomerGuid(reader.nextString());
                        } else if (nextName.equals("FirstName") && isNotNull(reader)) {
                            // NFD splits an accented letter into its base letter plus a combining
                            // mark, and the \p{M} pass removes the marks, so José becomes J, o, s,
                            // e, U+0301 and then Jose. MiddleName below gets no such stripping.
                            String firstName = Normalizer.normalize(reader.nextString(), Normalizer.Form.NFD);
                            firstName = firstName.replaceAll("\\p{M}", ""); // Remove accents
                            profile.setFirstName(firstName);
                        } else if (nextName.equals("MiddleName") && isNotNull(reader)) {
                            profile.setMiddleName(reader.nextString());
                        } else if (nextName.equals("LastName") && isNotNull(reader)) {
                            String lastName = Normalizer.normalize(reader.nextString(), Normalizer.Form.NFD);
                            lastName = lastName.replaceAll("\\p{M}", ""); // Remove accents
                            profile.setLastName(lastName);
                        } else if (nextName.equals("ProfilePhoto") && isNotNull(reader)) {
                            // ProfilePhoto is a nested object; unknown members inside it are
                            // skipped so that endObject meets its closing brace.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                nextName = reader.nextName();
                                if (nextName.equals("PhotoUrl") && isNotNull(reader)) {
                                    profile.setPhotoUrl(reader.nextString());
                                } else if (nextName.equals("PhotoLastUpdated") && isNotNull(reader)) {
                                    // A null from parseIso8601 leaves the photo time unset instead
                                    // of failing; ProfileDate, LastOrderDate, LastModified and
                                    // RetinizationStartDate below follow the same rule.
                                    Date date = DateUtils2.parseIso8601(reader.nextString());
                                    if (date != null)
                                        profile.setPhotoLastModifiedTime(date.getTime());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else if (nextName.equals("EmailAddress") && isNotNull(reader)) {
                            profile.setEmailAddress(reader.nextString());
                        } else if (nextName.equals("DirectMailIsOptedOut") && isNotNull(reader)) {
                            profile.setDirectMailOptedOut(reader.nextBoolean());
                        } else if (nextName.equals("PhoneNumbers") && isNotNull(reader)) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // Each readPhoneNumber call has to consume exactly one array
                                // element, or the hasNext and endArray calls around it fall out of
                                // step; AddressJson and ImportantDateJson carry the same duty
                                // below.
                                phoneNumbers.add(PhoneNumberJson.readPhoneNumber(reader));
                            }
                            reader.endArray();
                        } else if (nextName.equals("CanSendSMSToCell") && isNotNull(reader)) {
                            profile.setCanSendSmsToCell(reader.nextBoolean());
                        } else if (nextName.equals("IsEasyShipOptedIn") && isNotNull(reader)) {
                            profile.setEasyShipOptedIn(reader.nextBoolean());
                        } else if (nextName.equals("IsRegisteredForPws") && isNotNull(reader)) {
                            profile.setRegisteredForPws(reader.nextBoolean());
                        } else if (nextName.equals("Addresses") && isNotNull(reader)) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                addresses.add(AddressJson.readAddress(reader));
                            }
                            reader.endArray();
                        } else if (nextName.equals("Birthday") && isNotNull(reader)) {
                            // Birthday keeps only day, month and guid, so a year in the payload is
                            // dropped; Anniversary below also stores the year.
                            ImportantDate date = ImportantDateJson.readImportantDate(reader);
                            if (date != null) {
                                profile.setBirthdayDay(date.getDay());
                                profile.setBirthdayMonth(date.getMonth());
                                profile.setBirthdayDateGuid(date.getImportantDateGuid());
                            }
                        } else if (nextName.equals("Anniversary") && isNotNull(reader)) {
                            ImportantDate date = ImportantDateJson.readImportantDate(reader);
                            if (date != null) {
                                profile.setAnniversaryYear(date.getYear());
                                profile.setAnniversaryMonth(date.getMonth());
                                profile.setAnniversaryDay(date.getDay());
                                profile.setAnniversaryDateGuid(date.getImportantDateGuid());
                            }
                        } else if (nextName.equals("ImportantDates") && isNotNull(reader)) {
                            // Entries here go into the reminders list, distinct from the Birthday
                            // and Anniversary fields above.
                            reader.beginArray();
                            while (reader.hasNext()) {
                                importantDates.add(ImportantDateJson.readImportantDate(reader));
                            }
                            reader.endArray();
                        } else if (nextName.equals("ProfileDate") && isNotNull(reader)) {
                            Date date = DateUtils2.parseIso8601(reader.nextString());
                            if (date != null) {
                                profile.setProfileDate(date.getTime());
                            }
                        } else if (nextName.equals("LastOrderDate") && isNotNull(reader)) {
                            Date date = DateUtils2.parseIso8601(reader.nextString());
                            if (date != null) {
                                profile.setLastOrderDate(date.getTime());
                            }
                        } else if (nextName.equals("IsArchived") && isNotNull(reader)) {
                            profile.setArchived(reader.nextBoolean());
                        } else if (nextName.equals("AuthorGuid") && isNotNull(reader)) {
                            profile.setAuthorGuid(reader.nextString());
                        } else if (nextName.equals("LastModified") && isNotNull(reader)) {
                            Date date = DateUtils2.parseIso8601(reader.nextString());
                            if (date != null) {
                                profile.setLastModifiedTime(date.getTime());
                            }
                        } else if (nextName.equals("RetinizationStartDate") && isNotNull(reader)) {
                            Date date = DateUtils2.parseIso8601(reader.nextString());
                            if (date != null) {
                                profile.setRetinolStartDate(date.getTime());
                            }
                        } else {
                            reader.skipValue();  // unknown name
                        }
                    }
                    reader.endObject();
                    // Every phone, address and important date receives the guid read from Vitals,
                    // whatever its position in the object; if CustomerGuid was missing they
                    // receive whatever getCustomerGuid returns by default.
                    for (PhoneNumber phone : phoneNumbers) {
                        phone.setCustomerGuid(profile.getCustomerGuid());
                    }
                    profile.setPhones(phoneNumbers);
                    for (Address2 address : addresses) {
                        address.setCustomerGuid(profile.getCustomerGuid());
                    }
                    // The addresses are stored through setAddresses, and toJson reads them back from
                    // getAddresses.
                    profile.setAddresses(addresses);
                    for (ImportantDate date : importantDates) {
                        date.setCustomerGuid(profile.getCustomerGuid());
                    }
                    profile.setReminders(importantDates);
                } else if (nextName.equals("BeautyProfileCompletenessPercentage") && isNotNull(reader)) {
                    profile.setBeautyProfileCompletenessPercentage(reader.nextInt());
                } else if (nextName.equals("Reference") && isNotNull(reader)) {
                    // Set before the contents are read, so even an empty object, as in
                    // {"Reference":{}}, marks the profile as complete.
                    isPartial = false;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        nextName = reader.nextName();
                        if (nextName.equals("Subscriptions") && isNotNull(reader)) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                // Type and status are gathered first because their order inside an
                                // entry is not fixed; an entry missing either one changes nothing.
                                String subType = null;
                                String subStatus = null;
                                while (reader.hasNext()) {
                                    nextName = reader.nextName();
                                    if (nextName.equals("SubscriptionType") && isNotNull(reader)) {
                                        subType = reader.nextString();
                                    } else if (nextName.equals("SubscriptionStatus") && isNotNull(reader)) {
                                        subStatus = reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                if (subType != null && subStatus != null) {
                                    // Each of the four type names maps to one status setter; these
                                    // are the same four names toJson writes, and any other type is
                                    // ignored.
                                    if (subType.equals("BeautENews")) {
                                        profile.setBeautENewsStatusByName(subStatus);
                                    } else if (subType.equals("MkeCards")) {
                                        profile.setMkECardStatusByName(subStatus);
                                    } else if (subType.equals("ProductReorderReminder")) {
                                        profile.setProductReorderStatusByName(subStatus);
                                    } else if (subType.equals("AbandonmentCart")) {
                                        profile.setShoppingBagStatusByName(subStatus);
                                    }
                                }
                                reader.endObject();
                            }
                            reader.endArray();
                        } else if (nextName.equals("Spouse") && isNotNull(reader)) {
                            // Only Name is read from Spouse; other spouse members are skipped.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                nextName = reader.nextName();
                                if (nextName.equals("Name") && isNotNull(reader)) {
                                    profile.setSpouseName(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();  // unknown name
                }
            }
            // Consumes the profile's own closing brace, leaving the reader just past the whole
            // object.
            reader.endObject();
            // Partial is set after the closing brace is consumed, so a MalformedJsonException thrown
            // mid-object leaves no half-flagged profile returned.
            profile.setPartial(isPartial);
        }
        // Never null, even for a null reader or an object with no known members.
        return profile;
    }

    /**
     * Builds the JSON in the layout parseProfile reads, and returns null for a null customer.
     * Empty strings and zero dates are written as JSONObject.NULL so the key stays with an
     * explicit null. Values such as CustomerGuid, FirstName and AuthorGuid are put as returned,
     * and org.json drops a key whose value is a Java null.
     */
    public static JSONObject toJson(Customer customer) throws JSONException {
        if (customer == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        {
            // Written at top level, beside Vitals rather than inside it.
            object.put("BeautyProfileCompletenessPercentage", customer.getBeautyProfileCompletenessPercentage());
            JSONObject vitals = new JSONObject();
            {
                vitals.put("CustomerGuid", customer.getCustomerGuid());
                vitals.put("FirstName", customer.getFirstName());
                String middleName = customer.getMiddleName();
                // TextUtils.isEmpty is true for both null and "", so either becomes an explicit
                // JSON null.
                vitals.put("MiddleName", TextUtils.isEmpty(middleName) ? JSONObject.NULL : middleName);
                vitals.put("LastName", customer.getLastName());
                JSONObject profilePhoto = null;
                // ProfilePhoto exists only when a photo URL is set; otherwise the member is JSON
                // null.
                if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
                    profilePhoto = new JSONObject();
                    profilePhoto.put("PhotoUrl", customer.getPhotoUrl());
                    // PhotoLastUpdated is formatted even when the stored time is 0, which gives
                    // the epoch instant rather than null.
                    profilePhoto.put("PhotoLastUpdated", DateUtils2.formatIso8601(new Date(customer.getPhotoLastModifiedTime())));
                }
                vitals.put("ProfilePhoto", profilePhoto == null ? JSONObject.NULL : profilePhoto);
                if (!TextUtils.isEmpty(customer.getEmailAddress())) {
                    vitals.put("EmailAddress", customer.getEmailAddress());
                } else {
                    vitals.put("EmailAddress", JSONObject.NULL);
                }

                vitals.put("DirectMailIsOptedOut", customer.isDirectMailOptedOut());
                JSONArray phoneList = new JSONArray();
                {
                    // The PhoneNumbers, Addresses and ImportantDates arrays are always written, as
                    // [] when their lists are empty.
                    if (customer.getPhones().size() > 0) {
                        for (PhoneNumber phone : customer.getPhones()) {
                            phoneList.put(PhoneNumberJson.writePhoneNumber(phone));
                        }
                    }
                }
                vitals.put("PhoneNumbers", phoneList);
                vitals.put("CanSendSMSToCell", customer.isCanSendSmsToCell());
                JSONArray addressList = new JSONArray();
                {
                    if (customer.getAddresses().size() > 0) {
                        for (Address2 address : customer.getAddresses()) {
                            addressList.put(AddressJson.writeAddress(address));
                        }
                    }
                }
                vitals.put("Addresses", addressList);
                // Birthday and Anniversary are taken from the reminder getters, not from the
                // separate day, month and guid fields that parseProfile sets.
                vitals.put("Birthday", customer.getBirthdayReminder() == null ? JSONObject.NULL : ImportantDateJson.writeImportantDate(customer.getBirthdayReminder()));
                vitals.put("Anniversary", customer.getAnniversaryReminder() == null ? JSONObject.NULL : ImportantDateJson.writeImportantDate(customer.getAnniversaryReminder()));
                Date retinizationDate = new Date(customer.getRetinolStartDate());
                // 0 means no date: the Date is built regardless but formatted only when the stored
                // value is non-zero, so 0 writes null; ProfileDate and LastOrderDate follow the
                // same rule.
                vitals.put("RetinizationStartDate", customer.getRetinolStartDate() == 0 ? JSONObject.NULL : DateUtils2.formatIso8601(retinizationDate));
                JSONArray importantDates = new JSONArray();
                {
                    if (customer.getReminders().size() > 0) {
                        for (ImportantDate date : customer.getReminders()) {
                            importantDates.put(ImportantDateJson.writeImportantDate(date));
                        }
                    }
                }
                vitals.put("ImportantDates", importantDates);
                Date profileDate = new Date(customer.getProfileDate());
                vitals.put("ProfileDate", customer.getProfileDate() == 0 ? JSONObject.NULL : DateUtils2.formatIso8601(profileDate));
                vitals.put("IsArchived", customer.isArchived());
                Date lastOrderDate = new Date(customer.getLastOrderDate());
                vitals.put("LastOrderDate", customer.getLastOrderDate() == 0 ? JSONObject.NULL : DateUtils2.formatIso8601(lastOrderDate));
                vitals.put("IsEasyShipOptedIn", customer.isEasyShipOptedIn());
                vitals.put("AuthorGuid", customer.getAuthorGuid());
                // Unlike the other dates, LastModified is written only for a positive timestamp; 0
                // or a negative value leaves the key out entirely instead of writing null.
                Date lastModifiedDate = new Date(customer.getTimestamp());
                if (customer.getTimestamp() > 0) {
                    vitals.put("LastModified", DateUtils2.formatIso8601(lastModifiedDate));
                }
            }
            object.put("Vitals", vitals);
            JSONObject reference = new JSONObject();
            {
                JSONArray subscriptions = new JSONArray();
                {
                    // All four subscription entries are always added, each status written through
                    // toString; parseProfile maps these type names back to the matching setters.
                    JSONObject beautENewSubscription = new JSONObject();
                    beautENewSubscription.put("SubscriptionType", "BeautENews");
                    beautENewSubscription.put("SubscriptionStatus", customer.getBeautENewsStatus().toString());
                    subscriptions.put(beautENewSubscription);

                    JSONObject mkECardSubscription = new JSONObject();
                    mkECardSubscription.put("SubscriptionType", "MkeCards");
                    mkECardSubscription.put("SubscriptionStatus", customer.getMkECardStatus().toString());
                    subscriptions.put(mkECardSubscription);

                    JSONObject reorderSubscription = new JSONObject();
                    reorderSubscription.put("SubscriptionType", "ProductReorderReminder");
                    reorderSubscription.put("SubscriptionStatus", customer.getProductReorderStatus().toString());
                    subscriptions.put(reorderSubscription);

                    JSONObject shoppingBagSubscription = new JSONObject();
                    shoppingBagSubscription.put("SubscriptionType", "AbandonmentCart");
                    shoppingBagSubscription.put("SubscriptionStatus", customer.getShoppingBagStatus().toString());
                    subscriptions.put(shoppingBagSubscription);
                }
                // Four entries are added just above, so this check always passes and Subscriptions
                // is always written.
                if (subscriptions.length() > 0) {
                    reference.put("Subscriptions", subscriptions);
                }

                // Spouse is added only for a non-empty name, so a profile without one has no
                // Spouse member at all.
                if (!TextUtils.isEmpty(customer.getSpouseName())) {
                    JSONObject spouse = new JSONObject();
                    spouse.put("Name", customer.getSpouseName());
                    reference.put("Spouse", spouse);
                }
            }
            // Reference is always present in the output, so reading it back through parseProfile
            // gives a profile with partial set to false.
            object.put("Reference", reference);
        }
        return object;
    }
}
