/*
 * Builds a check payment from the OrderAdjustment base. The constructor fixes the payment type,
 * and create fills a random guid and the current time. getValues adds the check number to the
 * parent's row.
 */
package app.order.model;

import android.content.ContentValues;

import java.util.UUID;

/**
 * A check payment (payment type 2).
 */
public class CheckPayment extends OrderAdjustment
{
    private String checkNumber;

    public CheckPayment()
    {
        // Sets the inherited type code on every instance, including those made through create.
        paymentType = 2;
    }

    /** A new check payment for the order, dated now. */
    public static CheckPayment create(String orderGuid, double amount)
    {
        CheckPayment payment = new CheckPayment();
        payment.setPaymentGuid(UUID.randomUUID().toString());
        payment.setOrderGuid(orderGuid);
        payment.setAmount(amount);
        // Milliseconds since the epoch.
        payment.setPaymentDate(System.currentTimeMillis());
        return payment;
    }

    @Override
    public ContentValues getValues()
    {
        ContentValues values = super.getValues();
        // create never sets the check number, so it is written as null unless setCheckNumber ran
        // first.
        values.put("checkNumber", checkNumber);
        return values;
    }

    public String getCheckNumber()
    {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber)
    {
        this.checkNumber = checkNumber;
    }
}
