/*
 * Converts a consultant profile between the server's JSON and a UserProfile. parseConsultant
 * streams one JSON object through a Gson JsonReader, and toJson builds an org.json JSONObject
 * under the same keys. Parsing sets scalar fields as each key arrives, but it collects the five
 * list fields in local lists and attaches them only after the object ends. Nested values are
 * handed to AddressJson and PhoneNumberJson, which must each consume exactly the value they are
 * given. Output from toJson can be fed back to parseConsultant, apart from the few asymmetries
 * noted below.
 */
package consultant.json;

import android.text.TextUtils;

import app.auth.model2.UserProfile;
import app.auth.model2.UserProfile.Feature;
import app.auth.model2.UserProfile.Option;
import app.auth.model2.UserProfile.Service;
import app.consultant.json.AddressJson;
import app.consultant.json.PhoneNumberJson;
import app.customers.model.PhoneNumber;
import app.net.json.JsonHelper;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps consultant JSON onto UserProfile. Most JSON keys are stored through the setter named for
 * them (ConsultantGuid through setConsultantGuid, FirstName through setFirstName, and so on). The
 * exceptions are ConsultantNumber, IsValidForEbiz, IsEligibleForCDS, HasProPayAccount and
 * IsEZShipAvailable, which go to locale, paid, trial, active and subscribed. toJson reads the same
 * fields back under the same keys, so any change to one mapping must be made in both methods.
 */
public class ConsultantJson extends JsonHelper {
    /**
     * Reads one consultant object from the reader's current position and leaves the reader just
     * past its closing brace. A null reader yields a profile on which only the five list fields
     * are set, each empty. Unknown keys fall through every comparison to the final skipValue, so
     * new server fields do not break parsing. So do known keys whose value isNotNull rejects.
     * Because && short-circuits, isNotNull is only consulted for the one branch whose name
     * matches.
     */
    public static UserProfile parseConsultant(JsonReader jsonReader) throws IOException {
        UserProfile userProfile = new UserProfile();
        // Each of the five list setters at the end always receives one of these lists, so a key
        // absent from the input gives an empty list rather than no call.
        List<Option> roles = new ArrayList<>();
        List<PhoneNumber> phoneNumbers = new ArrayList<>();
        List<String> coverageAreas = new ArrayList<>();
        List<String> languages = new ArrayList<>();
        List<Feature> emailAddresses = new ArrayList<>();
        if (jsonReader != null) {
            // beginObject throws IllegalStateException if the reader is not positioned at an
            // object, for example when it is still before the array that encloses it.
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                if (nextName.equals("ConsultantGuid") && isNotNull(jsonReader)) {
                    userProfile.setConsultantGuid(jsonReader.nextString());
                } else if (nextName.equals("ContactId") && isNotNull(jsonReader)) {
                    // nextInt throws NumberFormatException for a number that is not an exact int,
                    // such as 12.5, and that aborts the whole parse.
                    userProfile.setContactId(jsonReader.nextInt());
                } else if (nextName.equals("ConsultantNumber") && isNotNull(jsonReader)) {
                    userProfile.setLocale(jsonReader.nextString());
                } else if (nextName.equals("SubsidiaryCode") && isNotNull(jsonReader)) {
                    userProfile.setSubsidiaryCode(jsonReader.nextString());
                } else if (nextName.equals("IsValidForEbiz") && isNotNull(jsonReader)) {
                    userProfile.setPaid(jsonReader.nextBoolean());
                } else if (nextName.equals("IsEligibleForCDS") && isNotNull(jsonReader)) {
                    userProfile.setTrial(jsonReader.nextBoolean());
                } else if (nextName.equals("HasProPayAccount") && isNotNull(jsonReader)) {
                    userProfile.setActive(jsonReader.nextBoolean());
                } else if (nextName.equals("ProPayAccountNumber") && isNotNull(jsonReader)) {
                    userProfile.setProPayAccountNumber(jsonReader.nextInt());
                } else if (nextName.equals("FirstName") && isNotNull(jsonReader)) {
                    userProfile.setFirstName(jsonReader.nextString());
                } else if (nextName.equals("MiddleName") && isNotNull(jsonReader)) {
                    userProfile.setMiddleName(jsonReader.nextString());
                } else if (nextName.equals("LastName") && isNotNull(jsonReader)) {
                    userProfile.setLastName(jsonReader.nextString());
                } else if (nextName.equals("ConsultantGender") && isNotNull(jsonReader)) {
                    userProfile.setGender(jsonReader.nextString());
                } else if (nextName.equals("ConsultantLevel") && isNotNull(jsonReader)) {
                    userProfile.setLevel(jsonReader.nextInt());
                } else if (nextName.equals("ConsultantStatus") && isNotNull(jsonReader)) {
                    userProfile.setConsultantStatus(jsonReader.nextString());
                } else if (nextName.equals("StartDate") && isNotNull(jsonReader)) {
                    userProfile.setStartDate(jsonReader.nextString());
                } else if (nextName.equals("LastModified") && isNotNull(jsonReader)) {
                    userProfile.setLastModified(jsonReader.nextString());
                } else {
                    if (nextName.equals("Roles") && isNotNull(jsonReader)) {
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            // These empty-string defaults mean a role object missing RoleName or
                            // Description still produces an Option, with "" for the missing part.
                            String roleName = "";
                            String description = "";
                            while (jsonReader.hasNext()) {
                                // This overwrites the outer key variable. That is harmless only
                                // because the outer branch has already been chosen, and the outer
                                // loop fetches a fresh key before reading it again.
                                nextName = jsonReader.nextName();
                                if (nextName.equals("RoleName") && isNotNull(jsonReader)) {
                                    roleName = jsonReader.nextString();
                                    // Only an exact, case-sensitive match sets the block flag, and
                                    // nothing here sets it false. toJson does not write the flag,
                                    // so it survives a round trip only because the role itself is
                                    // written back.
                                    if (roleName.equals("BlockFromOrdering")) {
                                        userProfile.setBlockedFromOrdering(true);
                                    }
                                } else if (nextName.equals("Description") && isNotNull(jsonReader)) {
                                    description = jsonReader.nextString();
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                            jsonReader.endObject();
                            // Every element becomes an Option, so the list keeps duplicates and
                            // the server's order.
                            roles.add(new Option(roleName, description));
                        }
                        jsonReader.endArray();
                    } else if (nextName.equals("CoverageAreas") && isNotNull(jsonReader)) {
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            // nextString returns numbers as their text, but an object, array or
                            // null element throws IllegalStateException.
                            coverageAreas.add(jsonReader.nextString());
                        }
                        jsonReader.endArray();
                    } else if (nextName.equals("Languages") && isNotNull(jsonReader)) {
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            languages.add(jsonReader.nextString());
                        }
                        jsonReader.endArray();
                    } else if (nextName.equals("IsEZShipAvailable") && isNotNull(jsonReader)) {
                        userProfile.setSubscribed(jsonReader.nextBoolean());
                    } else if (nextName.equals("ProfilePhoto") && isNotNull(jsonReader)) {
                        jsonReader.beginObject();
                        // These stay null rather than "", so a photo object lacking a key passes
                        // null on to the Service.
                        String photoLastUpdated = null;
                        String photoUrl = null;
                        while (jsonReader.hasNext()) {
                            String photoKey = jsonReader.nextName();
                            if (photoKey.equals("PhotoLastUpdated") && isNotNull(jsonReader)) {
                                photoLastUpdated = jsonReader.nextString();
                            } else if (photoKey.equals("PhotoUrl") && isNotNull(jsonReader)) {
                                photoUrl = jsonReader.nextString();
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        // toJson writes PhotoUrl from getPhotoUrl() and PhotoLastUpdated from
                        // getPhotoLastUpdated(), so this argument order must stay paired with
                        // those getters.
                        userProfile.setProfilePhoto(new Service(photoUrl, photoLastUpdated));
                        jsonReader.endObject();
                    } else {
                        if (nextName.equals("EmailAddresses") && isNotNull(jsonReader)) {
                            jsonReader.beginArray();
                            while (jsonReader.hasNext()) {
                                jsonReader.beginObject();
                                // An email object missing IsPrimary counts as not primary, and
                                // missing text fields become "".
                                String address = "";
                                String emailAddressType = "";
                                boolean primary = false;
                                while (jsonReader.hasNext()) {
                                    String emailKey = jsonReader.nextName();
                                    if (emailKey.equals("Address") && isNotNull(jsonReader)) {
                                        address = jsonReader.nextString();
                                    } else if (emailKey.equals("EmailAddressType") && isNotNull(jsonReader)) {
                                        emailAddressType = jsonReader.nextString();
                                    } else if (emailKey.equals("IsPrimary") && isNotNull(jsonReader)) {
                                        primary = jsonReader.nextBoolean();
                                    } else {
                                        jsonReader.skipValue();
                                    }
                                }
                                jsonReader.endObject();
                                emailAddresses.add(new Feature(address, emailAddressType, primary));
                            }
                            jsonReader.endArray();
                        } else if (nextName.equals("Address") && isNotNull(jsonReader)) {
                            // readAddress takes over at the Address value and must leave the
                            // reader after it, because the outer loop expects a name next.
                            userProfile.setAddress(AddressJson.readAddress(jsonReader));
                        } else if (nextName.equals("PhoneNumbers") && isNotNull(jsonReader)) {
                            jsonReader.beginArray();
                            while (jsonReader.hasNext()) {
                                // Each call must consume one whole array element, or hasNext would
                                // keep seeing the same element.
                                PhoneNumber phoneNumber = PhoneNumberJson.readPhoneNumber(jsonReader);
                                // Phone numbers without a type are dropped
                                if (phoneNumber.getType() != null) {
                                    phoneNumbers.add(phoneNumber);
                                }
                            }
                            jsonReader.endArray();
                        } else if (nextName.equals("Unit") && isNotNull(jsonReader)) {
                            userProfile.setUnit(jsonReader.nextString());
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                }
            }
            // Closing the object leaves the reader positioned for whatever follows the consultant
            // object.
            jsonReader.endObject();
        }
        userProfile.setRoles(roles);
        userProfile.setCoverageAreas(coverageAreas);
        userProfile.setLanguages(languages);
        userProfile.setEmailAddresses(emailAddresses);
        userProfile.setPhoneNumbers(phoneNumbers);
        return userProfile;
    }

    /**
     * Writes a profile back under the keys parseConsultant reads. org.json's put removes the key
     * when the value is null, so null fields are absent from the output rather than written as
     * JSON null. The list sections are written only when non-null, except phone numbers, which are
     * iterated without a check and so must not be null. Any profile from parseConsultant satisfies
     * that.
     */
    public static JSONObject toJson(UserProfile userProfile) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ConsultantGuid", userProfile.getConsultantGuid());
        json.put("ConsultantNumber", userProfile.getLocale());
        json.put("ContactId", userProfile.getContactId());
        json.put("SubsidiaryCode", userProfile.getSubsidiaryCode());
        json.put("IsValidForEbiz", userProfile.isPaid());
        json.put("IsEligibleForCDS", userProfile.isTrial());
        json.put("HasProPayAccount", userProfile.isActive());
        json.put("ProPayAccountNumber", userProfile.getProPayAccountNumber());
        json.put("FirstName", userProfile.getFirstName());
        json.put("LastName", userProfile.getLastName());
        json.put("MiddleName", userProfile.getMiddleName());
        json.put("ConsultantGender", userProfile.getGender());
        json.put("ConsultantLevel", userProfile.getLevel());
        json.put("ConsultantStatus", userProfile.getConsultantStatus());
        json.put("StartDate", userProfile.getStartDate());
        json.put("LastModified", userProfile.getLastModified());
        // A null roles list omits the Roles key, which parses back as an empty list, while an
        // empty list writes [].
        if (userProfile.getRoles() != null) {
            JSONArray rolesArray = new JSONArray();
            for (Option role : userProfile.getRoles()) {
                JSONObject roleJson = new JSONObject();
                roleJson.put("RoleName", role.getRoleName());
                roleJson.put("Description", role.getDescription());
                rolesArray.put(roleJson);
            }
            json.put("Roles", rolesArray);
        }
        if (userProfile.getEmailAddresses() != null) {
            JSONArray emailsArray = new JSONArray();
            for (Feature email : userProfile.getEmailAddresses()) {
                JSONObject emailJson = new JSONObject();
                emailJson.put("Address", email.getAddress());
                emailJson.put("EmailAddressType", email.getType());
                emailJson.put("IsPrimary", email.isPrimary());
                emailsArray.put(emailJson);
            }
            json.put("EmailAddresses", emailsArray);
        }
        if (userProfile.getCoverageAreas() != null) {
            JSONArray areasArray = new JSONArray();
            for (String area : userProfile.getCoverageAreas()) {
                areasArray.put(area);
            }
            json.put("CoverageAreas", areasArray);
        }
        if (userProfile.getLanguages() != null) {
            JSONArray languagesArray = new JSONArray();
            for (String language : userProfile.getLanguages()) {
                languagesArray.put(language);
            }
            json.put("Languages", languagesArray);
        }
        json.put("IsEZShipAvailable", userProfile.isSubscribed());
        // Only the URL and the timestamp are written, matching the two keys the parser keeps.
        if (userProfile.getProfilePhoto() != null) {
            JSONObject photoJson = new JSONObject();
            photoJson.put("PhotoUrl", userProfile.getProfilePhoto().getPhotoUrl());
            photoJson.put("PhotoLastUpdated", userProfile.getProfilePhoto().getPhotoLastUpdated());
            json.put("ProfilePhoto", photoJson);
        }
        if (userProfile.getAddress() != null) {
            json.put("Address", AddressJson.writeAddress(userProfile.getAddress()));
        }
        JSONArray phonesArray = new JSONArray();
        // Phone numbers without a type are filtered again on the way out, so a round trip never
        // adds them back. For example, three numbers of which one has a null type write a
        // two-element array.
        for (PhoneNumber phoneNumber : userProfile.getPhoneNumbers()) {
            if (phoneNumber.getType() != null) {
                phonesArray.put(PhoneNumberJson.writePhoneNumber(phoneNumber));
            }
        }
        json.put("PhoneNumbers", phonesArray);
        // TextUtils.isEmpty is true for both null and "", so an empty unit is omitted and on
        // parsing setUnit is never called.
        if (!TextUtils.isEmpty(userProfile.getUnit())) {
            json.put("Unit", userProfile.getUnit());
        }
        return json;
    }
}
