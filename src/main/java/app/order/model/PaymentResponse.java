/*
 * Wraps the checkout's answer to a payment: a status string that is read two ways, the approval
 * flag, an order id, an error code and a list of SKUs. getResultStatus counts both "Success" and
 * "Pending" as SUCCESS, while getOutcome counts only "Success". A pending payment is therefore
 * accepted, but its outcome is FAILURE.
 */
package app.order.model;

import java.util.List;

/**
 * The checkout's answer to a payment.
 */
public class PaymentResponse
{
    /** Whether the checkout accepted the request; a pending one has already gone through. */
    public enum ResultStatus
    {
        SUCCESS, FAILURE
    }

    /** Whether the payment step succeeded. */
    public enum Outcome
    {
        SUCCESS, FAILURE
    }

    private String status;
    private boolean paymentApproved;
    private String orderId;
    private String code;
    private List<String> skus;

    public void setStatus(String status)
    {
        this.status = status;
    }

    public ResultStatus getResultStatus()
    {
        // The comparison is called on the constant, so a null status gives FAILURE instead of
        // throwing.
        return "Success".equalsIgnoreCase(status) || isPending() ? ResultStatus.SUCCESS : ResultStatus.FAILURE;
    }

    public Outcome getOutcome()
    {
        return "Success".equalsIgnoreCase(status) ? Outcome.SUCCESS : Outcome.FAILURE;
    }

    public boolean isPending()
    {
        return "Pending".equalsIgnoreCase(status);
    }

    public boolean isApproved()
    {
        return paymentApproved;
    }

    public void setPaymentApproved(boolean paymentApproved)
    {
        this.paymentApproved = paymentApproved;
    }

    /**
     * Returns the orderId stored by setOrderId.
     */
    public String getCdsOrderId()
    {
        return orderId;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public String getCode()
    {
        return code;
    }

    /**
     * getCode and getErrorCode both return the same code field.
     */
    public String getErrorCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * Returns the list given to setSkus, or null if it was never set.
     */
    public List<String> getUnavailableSkus()
    {
        return skus;
    }

    public void setSkus(List<String> skus)
    {
        this.skus = skus;
    }
}
