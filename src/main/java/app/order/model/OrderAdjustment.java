package app.order.model;

/**
 * A stored payment that adjusts what is owed on an order: a card payment, a check or a discount.
 */
public abstract class OrderAdjustment extends Payment
{
    public String getGuid()
    {
        return getPaymentGuid();
    }

    @Override
    public boolean isValid()
    {
        return getPaymentGuid() != null;
    }
}
