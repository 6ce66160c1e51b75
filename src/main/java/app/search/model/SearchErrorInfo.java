package app.search.model;

import app.customers.model.Customer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a push to the server: whether it succeeded (HTTP 2xx), the status code, and the
 * error id and message of an error body, with the customer the record belongs to.
 */
public class SearchErrorInfo {
    private boolean successful;
    private int statusCode;
    private String errorId = "";
    private String summary;
    private String title;
    private String details;

    /**
     * Reads ErrorId and Message from a JSON error body; any other body leaves them unset.
     */
    public void parseErrorResponse(String body) {
        if (body == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            errorId = json.optString("ErrorId", "");
            summary = json.optString("Message", null);
        } catch (JSONException e) {
            // not an error body
        }
    }

    /** Names the customer whose push this was. */
    public void applyFromResponse(Customer customer) {
        title = customer.getFullName();
        details = customer.getEmailAddress();
    }

    /** Names the customer a pushed record belongs to. */
    public void applyFromRecord(Customer customer) {
        title = customer.getFullName();
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorId() {
        return errorId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetails() {
        return details;
    }

    public boolean isCustomerError() {
        return errorId.startsWith("Customers");
    }

    public boolean isOrderSaveError() {
        return errorId.startsWith("Orders");
    }

    public boolean isEmailError() {
        return errorId.contains("Email");
    }
}
