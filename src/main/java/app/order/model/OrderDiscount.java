/*
 * Builds discount payments. The constructor fixes paymentType at 3, and create fills in a random
 * guid, the order guid, the amount and the current time. getValues adds the note column to the
 * parent's values.
 */
package app.order.model;

import android.content.ContentValues;

import java.util.UUID;

/**
 * A discount given on an order (payment type 3).
 */
public class OrderDiscount extends OrderAdjustment
{
    private String note;

    public OrderDiscount()
    {
        paymentType = 3;
    }

    /** A new discount for the order, dated now. */
    public static OrderDiscount create(String orderGuid, double amount)
    {
        OrderDiscount discount = new OrderDiscount();
        // Each call draws a new random UUID, so two discounts made for the same order and amount
        // still get different guids. The guid is also non-null, which isValid requires.
        discount.setPaymentGuid(UUID.randomUUID().toString());
        discount.setOrderGuid(orderGuid);
        discount.setAmount(amount);
        discount.setPaymentDate(System.currentTimeMillis());
        return discount;
    }

    @Override
    public ContentValues getValues()
    {
        // Starts from the parent's columns, so the note is stored with the common payment fields.
        ContentValues values = super.getValues();
        values.put("note", note);
        return values;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }
}
