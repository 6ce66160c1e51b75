/*
 * Base for payments kept in the database. fromCursor fills a caller-supplied instance of a
 * subclass from a Cursor row, and getValues turns it back into ContentValues under the same column
 * names. paymentType is package-visible and is written by getValues, but fromCursor does not read
 * it, so it keeps whatever the instance already holds. Amounts are rounded to at most two decimals
 * when set.
 */
package app.order.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class Payment implements ContentValuesProvider
{
    private String paymentGuid;
    private String orderGuid;
    private double amount;
    private long paymentDate;

    int paymentType;

    /**
     * Each column is optional. A missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException, which is caught, so that field keeps its prior value. The same
     * instance is filled and returned. The amount goes through setAmount and is rounded on the way
     * in.
     */
    public static Payment fromCursor(Payment payment, Cursor cursor)
    {
        try
        {
            payment.setPaymentGuid(cursor.getString(cursor.getColumnIndexOrThrow("paymentGuid")));
        }
        catch (IllegalArgumentException e)
        {
        }

        try
        {
            payment.setOrderGuid(cursor.getString(cursor.getColumnIndexOrThrow("orderGuid")));
        }
        catch (IllegalArgumentException e)
        {
        }

        try
        {
            payment.setAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));
        }
        catch (IllegalArgumentException e)
        {
        }

        try
        {
            payment.setPaymentDate(cursor.getLong(cursor.getColumnIndexOrThrow("paymentDate")));
        }
        catch (IllegalArgumentException e)
        {
        }
        return payment;
    }

    @Override
    public ContentValues getValues()
    {
        ContentValues values = new ContentValues();
        values.put("paymentGuid", getPaymentGuid());
        values.put("orderGuid", getOrderGuid());
        values.put("amount", getAmount());
        values.put("paymentType", getPaymentType());
        values.put("paymentDate", getPaymentDate());
        values.put("amount", getAmount());
        return values;
    }

    public double getAmount()
    {
        return amount;
    }

    /**
     * Formats in US currency style whatever the device locale, so an amount of 5 gives $5.00.
     */
    public String getFormattedAmount()
    {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
        return numberFormat.format(getAmount());
    }

    public String getOrderGuid()
    {
        return orderGuid;
    }

    public long getPaymentDate()
    {
        return paymentDate;
    }

    public String getPaymentGuid()
    {
        return paymentGuid;
    }

    public int getPaymentType()
    {
        return paymentType;
    }

    public abstract boolean isValid();

    /**
     * Rounds by formatting with at most two fraction digits in the US locale, whose dot separator
     * Double.valueOf can parse, and then parsing the text back. For example, 12.3456 is stored as
     * 12.35.
     */
    public void setAmount(double amount)
    {
        DecimalFormat priceFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        priceFormat.applyPattern("###.##");
        this.amount = Double.valueOf(priceFormat.format(amount));
    }

    public void setOrderGuid(String orderGuid)
    {
        this.orderGuid = orderGuid;
    }

    public void setPaymentDate(long paymentDate)
    {
        this.paymentDate = paymentDate;
    }

    public void setPaymentGuid(String paymentGuid)
    {
        this.paymentGuid = paymentGuid;
    }
}
