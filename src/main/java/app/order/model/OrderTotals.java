/*
 * Holds the money amounts of one order: subtotal, shipping, tax, handling, discount, credit, grand
 * total, and minimum and maximum amounts. It also holds taxable, shipped and active flags. Every
 * value is set from outside, and the only derived value is tax plus handling.
 */
package app.order.model;

public class OrderTotals
{
    private double subtotal;
    private double shipping;
    private double tax;
    private double handling;
    private double discount;
    private double grandTotal;
    private double credit;
    private double minimumAmount;
    private double maximumAmount;
    private boolean taxable;
    private boolean shipped;
    private boolean active;

    /**
     * Amounts start at zero and flags at false, except the minimum and maximum amounts, which
     * start at -1 instead of 0.
     */
    public OrderTotals()
    {
        subtotal = 0.0d;
        shipping = 0.0d;
        tax = 0.0d;
        handling = 0.0d;
        discount = 0.0d;
        grandTotal = 0.0d;
        credit = 0.0d;
        minimumAmount = -1d;
        maximumAmount = -1d;
        taxable = false;
        shipped = false;
        active = false;
    }

    public double getSubtotal()
    {
        return subtotal;
    }

    public double getTax()
    {
        return tax;
    }

    public double getShipping()
    {
        return shipping;
    }

    public double getCredit()
    {
        return credit;
    }

    /**
     * Handling has no getter of its own and is read only through this sum: tax 2.50 with handling
     * 1.00 gives 3.50.
     */
    public double getTaxWithHandling()
    {
        return tax + handling;
    }

    public double getMinimumAmount()
    {
        return minimumAmount;
    }

    public double getDiscount()
    {
        return discount;
    }

    public double getMaximumAmount()
    {
        return maximumAmount;
    }

    /**
     * Returns whatever setGrandTotal last stored. Changing the subtotal, tax, shipping, discount
     * or credit does not recalculate it.
     */
    public double getGrandTotal()
    {
        return grandTotal;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isShipped()
    {
        return shipped;
    }

    public boolean isTaxable()
    {
        return taxable;
    }

    public void setSubtotal(double subtotal)
    {
        this.subtotal = subtotal;
    }

    public void setTax(double tax)
    {
        this.tax = tax;
    }

    public void setShipping(double shipping)
    {
        this.shipping = shipping;
    }

    public void setCredit(double credit)
    {
        this.credit = credit;
    }

    public void setMinimumAmount(double minimumAmount)
    {
        this.minimumAmount = minimumAmount;
    }

    public void setDiscount(double discount)
    {
        this.discount = discount;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setShipped(boolean shipped)
    {
        this.shipped = shipped;
    }

    public void setTaxable(boolean taxable)
    {
        this.taxable = taxable;
    }

    public void setMaximumAmount(double maximumAmount)
    {
        this.maximumAmount = maximumAmount;
    }

    public void setGrandTotal(double grandTotal)
    {
        this.grandTotal = grandTotal;
    }

    public void setHandling(double handling)
    {
        this.handling = handling;
    }
}
