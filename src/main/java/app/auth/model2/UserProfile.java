/*
 * A mutable profile of plain fields with getters and setters, plus a few derived results. The two
 * access checks compare the level against fixed thresholds. setEmailAddresses picks the primary
 * e-mail, getDefaultPhoneNumber picks a phone, and getFullName joins the names. Three nested
 * types, Service, Option and Feature, hold photo, role and e-mail entries. They take their values
 * only through their constructors.
 */
package app.auth.model2;

import app.customers.model.Address2;
import app.customers.model.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The consultant's profile, filled from the consultant JSON by ConsultantJson. Access rank is
 * derived from the level (100 and 200 are the thresholds), while the flags are plain stored
 * values. Most fields are named for the JSON key they hold; locale holds ConsultantNumber, and the
 * flags paid, trial, active and subscribed hold IsValidForEbiz, IsEligibleForCDS,
 * HasProPayAccount and IsEZShipAvailable.
 */
public class UserProfile {

    // members

    private int contactId;

    private String locale;

    private String unit;

    private String firstName;

    private String lastName;

    private Address2 address;

    private int proPayAccountNumber;

    private String middleName;

    private String startDate;

    private String lastModified;

    /**
     * Defaults to 0, so a profile whose level was never set is neither authenticated nor max
     * level.
     */
    private int level;

    private List<String> languages;

    private String subsidiaryCode;

    private List<String> coverageAreas;

    /**
     * Stored as the given reference. Later changes to that list do not update primaryEmail, which
     * is computed only inside setEmailAddresses.
     */
    private List<Feature> emailAddresses;

    private List<Option> roles;

    private Service profilePhoto;

    private String consultantGuid;

    private String gender;

    /**
     * May be null until getPhoneNumbers() replaces it with an empty list.
     */
    private List<PhoneNumber> phoneNumbers;

    private String consultantStatus;

    /**
     * The four flags below default to false until their setters are called.
     */
    private boolean subscribed = false;

    private boolean trial = false;

    private boolean paid = false;

    private boolean active = false;

    /**
     * Set when the consultant has the BlockFromOrdering role. It is unrelated to
     * isAuthenticated(), which is derived from the level.
     */
    private boolean blockedFromOrdering;

    /**
     * Empty rather than null, so getPrimaryEmail() never returns null unless it is set to null.
     */
    private String primaryEmail = "";


    // methods

    public boolean isAuthenticated() {
        // Level 100 to 199 passes this check but not isMaxLevel(). For example, 150 gives true
        // here and false there, while 0 or 99 fails both.
        return getLevel() >= 100;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isMaxLevel() {
        // Because 200 is above 100, every max-level profile also passes isAuthenticated().
        return getLevel() >= 200;
    }

    public boolean isPaid() { return paid; }

    public void setBlockedFromOrdering(boolean blockedFromOrdering) {
        this.blockedFromOrdering = blockedFromOrdering;
    }

    public void setAddress(Address2 address) {
        this.address = address;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setConsultantGuid(String consultantGuid) {
        this.consultantGuid = consultantGuid;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setConsultantStatus(String consultantStatus) {
        this.consultantStatus = consultantStatus;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public void setCoverageAreas(List<String> coverageAreas) {
        this.coverageAreas = coverageAreas;
    }

    public void setEmailAddresses(List<Feature> emailAddresses) {
        // The last primary address wins. For example, with [A primary, B not, C primary] the
        // primary e-mail becomes "C". With none primary the previous one stays. A null list throws
        // NullPointerException.
        for(int i=0, len=emailAddresses.size(); i<len; i++) {
            if(emailAddresses.get(i).isPrimary()) {
                setPrimaryEmail(emailAddresses.get(i).getAddress());
            };
        }
        // Stored after the loop, so the primary e-mail reflects the list as it was when passed in.
        this.emailAddresses = emailAddresses;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setActive(boolean active) { this.active = active; }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public void setPaid(boolean paid) { this.paid = paid; }

    public void setLanguages(List<String> languages) {
        this.languages = languages;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public void setProfilePhoto(Service profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public Address2 getAddress() { return address; }

    /**
     * A later call overwrites whatever setEmailAddresses chose, so the order of the two calls
     * decides the result.
     */
    public void setPrimaryEmail(String primaryEmail) { this.primaryEmail = primaryEmail; }

    public String getGender() { return gender; }

    public void setProPayAccountNumber(int proPayAccountNumber) {
        this.proPayAccountNumber = proPayAccountNumber;
    }

    public String getConsultantGuid() {
        return consultantGuid;
    }

    public void setRoles(List<Option> roles) {
        this.roles = roles;
    }

    public int getLevel() {
        return level;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getLocale() {
        return locale;
    }

    public void setSubsidiaryCode(String subsidiaryCode) {
        this.subsidiaryCode = subsidiaryCode;
    }

    public String getConsultantStatus() {
        return consultantStatus;
    }

    public void setUnit(String unit) { this.unit = unit; }

    public int getContactId() {
        return contactId;
    }

    public List<String> getCoverageAreas() {
        return coverageAreas;
    }

    public List<Feature> getEmailAddresses() {
        return emailAddresses;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        // Plain concatenation, so a null first or last name appears as the text "null".
        return firstName + " " + lastName;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        // The new list is kept in the field, so items added to the returned list stay on the
        // profile and callers never get null.
        if(phoneNumbers == null) {
            phoneNumbers = new ArrayList<>();
        }
        return phoneNumbers;
    }

    public Service getProfilePhoto() {
        return profilePhoto;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    /**
     * Returns the first primary entry, the first entry when none is primary, and null when the
     * list is empty. For example, [A, B primary, C primary] gives B, and [A, B] gives A. This
     * differs from e-mail addresses, where the last primary one wins.
     */
    public PhoneNumber getDefaultPhoneNumber() {
        if(getPhoneNumbers().size() > 0) {
            for (PhoneNumber p : getPhoneNumbers()) {
                if (p.isPrimary()) {
                    return p;
                }
            }
        } else {
            return null;
        }
        // Reached only for a non-empty list with no primary entry.
        return getPhoneNumbers().get(0);
    }

    public int getProPayAccountNumber() {
        return proPayAccountNumber;
    }

    public List<Option> getRoles() {
        return roles;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getSubsidiaryCode() {
        return subsidiaryCode;
    }

    public String getUnit() { return unit; }

    public boolean isActive() { return active; }

    public boolean isBlockedFromOrdering() { return blockedFromOrdering; }




    // sub-classes

    public static class Service {

        /**
         * Both photo fields are set only by the constructor and have no setters.
         */
        private String photoUrl;

        private String photoLastUpdated;

        public Service(String photoUrl, String photoLastUpdated) {
            this.photoUrl = photoUrl;
            this.photoLastUpdated = photoLastUpdated;
        }

        public String getPhotoLastUpdated() {
            return photoLastUpdated;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }
    }


    /**
     * Role name and description; both are set only in the constructor.
     */
    public static class Option {

        private String roleName;

        private String description;

        public Option(String roleName, String description) {
            this.roleName = roleName;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getRoleName() {
            return roleName;
        }


    }


    /**
     * E-mail address entry. Its address becomes the primary e-mail in setEmailAddresses() when it
     * is primary.
     */
    public static class Feature {

        private String address;

        private String type;

        /**
         * Read by UserProfile.setEmailAddresses() to choose the primary e-mail.
         */
        private boolean primary;

        public Feature(String address, String type, boolean primary) {
            this.address = address;
            this.type = type;
            this.primary = primary;
        }

        public String getAddress() {
            return address;
        }

        public boolean isPrimary() {
            return primary;
        }

        public String getType() {
            return type;
        }
    }
}
