package app.order.model;

import app.customers.model.Address2;

/**
 * The checkout's check of a delivery address, with the address it recommends.
 */
public class AddressValidationResult
{
    /** How bad the result is: an error blocks checkout, a warning offers the recommended address. */
    public enum Severity
    {
        SUCCESS, WARNING, ERROR
    }

    /** Why an address was refused. */
    public enum Reason
    {
        EQUALS_CONSULTANT_ADDRESS, OTHER
    }

    private String reason;
    private Address2 recommendedAddress;
    private String result;

    public Reason getReason()
    {
        return "EqualsConsultantAddress".equalsIgnoreCase(reason) ? Reason.EQUALS_CONSULTANT_ADDRESS : Reason.OTHER;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public Severity getSeverity()
    {
        for (Severity severity : Severity.values())
        {
            if (severity.name().equalsIgnoreCase(result))
            {
                return severity;
            }
        }
        return Severity.SUCCESS;
    }

    public Address2 getSuggestedAddress()
    {
        return recommendedAddress;
    }

    public void setRecommendedAddress(Address2 recommendedAddress)
    {
        this.recommendedAddress = recommendedAddress;
    }

    public void setResult(String result)
    {
        this.result = result;
    }
}
