package app.auth.model2;

import app.customers.model.Address2;
import app.customers.model.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile data holder. Access rank is derived from the level (100 and 200 are the thresholds),
 * while the subscription flags are plain stored values.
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

    private int level;

    private List<String> roles;

    private String subsidiaryCode;

    private List<String> features;

    private List<Feature> plans;

    private List<Option> options;

    private Service service;

    private String consultantGuid;

    private String gender;

    private List<PhoneNumber> paymentMethods;

    private String consultantStatus;

    /**
     * The flags default to false until they are set explicitly.
     */
    private boolean subscribed = false;

    private boolean trial = false;

    private boolean paid = false;

    private boolean active = false;

    /**
     * This is independent of isAuthenticated(), which is derived from the level.
     * isAuthenticated2() returns this stored flag, and the two can disagree.
     */
    private boolean authenticated;

    /**
     * Empty rather than null, so getDefaultPlan() never returns null unless it is set to null.
     */
    private String defaultPlan = "";


    // methods

    public boolean isAuthenticated() {
        // For example, level 150 counts as authenticated but not max level, and level 200 is both.
        return getLevel() >= 100;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isMaxLevel() {
        return getLevel() >= 200;
    }

    public boolean isPaid() { return paid; }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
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

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public void setPlans(List<Feature> plans) {
        // The last enabled plan wins. For example, with [A enabled, B disabled, C enabled] the
        // default becomes "C". With none enabled the previous default stays. A null list throws
        // NullPointerException.
        for(int i=0, len=plans.size(); i<len; i++) {
            if(plans.get(i).isEnabled()) {
                setDefaultPlan(plans.get(i).getName());
            };
        }
        this.plans = plans;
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

    public void setRoles(List<String> roles) {
        this.roles = roles;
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

    public void setPaymentMethods(List<PhoneNumber> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Address2 getAddress() { return address; }

    public void setDefaultPlan(String defaultPlan) { this.defaultPlan = defaultPlan; }

    public String getGender() { return gender; }

    public void setProPayAccountNumber(int proPayAccountNumber) {
        this.proPayAccountNumber = proPayAccountNumber;
    }

    public String getConsultantGuid() {
        return consultantGuid;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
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

    public List<String> getFeatures() {
        return features;
    }

    public List<Feature> getPlans() {
        return plans;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        // Plain concatenation, so a null first or last name appears as the text "null".
        return firstName + " " + lastName;
    }

    public List<String> getRoles() {
        return roles;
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

    public List<PhoneNumber> getPaymentMethods() {
        // Created lazily and kept, so this never returns null and items added to the returned list
        // persist.
        if(paymentMethods == null) {
            paymentMethods = new ArrayList<>();
        }
        return paymentMethods;
    }

    public Service getService() {
        return service;
    }

    public String getDefaultPlan() {
        return defaultPlan;
    }

    /**
     * Returns the first primary entry, or the first entry if none is primary, or null when the
     * list is empty.
     */
    public PhoneNumber getDefaultPaymentMethod() {
        if(getPaymentMethods().size() > 0) {
            for (PhoneNumber p : getPaymentMethods()) {
                if (p.isPrimary()) {
                    return p;
                }
            }
        } else {
            return null;
        }
        return getPaymentMethods().get(0);
    }

    public int getProPayAccountNumber() {
        return proPayAccountNumber;
    }

    public List<Option> getOptions() {
        return options;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getSubsidiaryCode() {
        return subsidiaryCode;
    }

    public String getUnit() { return unit; }

    public boolean isActive() { return active; }

    public boolean isAuthenticated2() { return authenticated; }




    // sub-classes

    public static class Service {

        private String label;

        private String url;

        public Service(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public String getLabel() {
            return label;
        }
    }


    /**
     * Key and value pair; both are set only in the constructor.
     */
    public static class Option {

        private String key;

        private String value;

        public Option(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }


    }


    /**
     * Plan entry. Its name becomes the default plan in setPlans() when it is enabled.
     */
    public static class Feature {

        private String name;

        private String code;

        private boolean enabled;

        public Feature(String name, String code, boolean enabled) {
            this.name = name;
            this.code = code;
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getCode() {
            return code;
        }
    }
}
