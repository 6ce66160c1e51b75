/*
 * Maps a payment page's status string to a result code. Only "Success", compared without regard to
 * case, gives SUCCESS; any other value, null included, gives FAILURE.
 */
package app.order.model;

/**
 * The status a payment page returns.
 */
public class PaymentResult
{
    public enum ResultCode
    {
        SUCCESS, FAILURE
    }

    private String status;

    public void setStatus(String status)
    {
        this.status = status;
    }

    public ResultCode getResultCode()
    {
        return "Success".equalsIgnoreCase(status) ? ResultCode.SUCCESS : ResultCode.FAILURE;
    }
}
