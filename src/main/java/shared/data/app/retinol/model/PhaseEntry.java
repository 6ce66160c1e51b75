package shared.data.app.retinol.model;

import app.customers.model.Customer;

/**
 * A row of a phase section: a customer, a placeholder for an empty section, or (with neither)
 * the header row of a collapsed section.
 */
public class PhaseEntry {

    private final Customer customer;
    private final String phaseKey;
    private boolean placeholder;

    public PhaseEntry(Customer customer, String phaseKey) {
        this.customer = customer;
        this.phaseKey = phaseKey;
    }

    public PhaseEntry(String phaseKey) {
        this(null, phaseKey);
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isBlank() {
        return placeholder;
    }

    public boolean isHeader() {
        return customer == null && !placeholder;
    }

    public Customer getCustomer() {
        return customer;
    }

    public String getPhaseKey() {
        return phaseKey;
    }
}
