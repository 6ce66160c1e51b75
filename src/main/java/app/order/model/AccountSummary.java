/*
 * Holds the order totals and account balances of one checkout as plain fields, each filled by its
 * own setter in any order. Only five values can be read back: the ProPay balance, the ProPay
 * applicable cost, shipping, tax rate and total cost. Three of those getters use names that differ
 * from their fields, so match them by the field each one returns. The object does no arithmetic,
 * so totals stay as consistent as the caller sets them.
 */
package app.order.model;

/**
 * The order totals and account balances the checkout reports.
 */
public class AccountSummary
{
    /**
     * Any field never set keeps its Java default: 0.0 for the amounts, false for the card flag and
     * 0 for the two int fields. The amounts are binary doubles, so sums can be slightly off, for
     * example 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double accountReceivable;
    private double discountRate;
    private double proPayAccountBalance;
    private double proPayApplicableCost;
    private double section1TaxableBonus;
    private double section1TotalCost;
    private double section2Retail;
    private double shippingAndHandling;
    private double taxAmount;
    private double taxableAmount;
    private double taxRate;
    private double taxableBonus;
    private double totalCost;
    private double wholeSale;
    private boolean hasAttachedCard;
    /**
     * Unlike the other amounts this is a whole number, so a caller holding a fractional value must
     * convert it before calling setMinimumWholeSale.
     */
    private int minimumWholeSale;
    private int nonTaxableBonus;

    public void setAccountReceivable(double accountReceivable)
    {
        this.accountReceivable = accountReceivable;
    }

    public void setDiscountRate(double discountRate)
    {
        this.discountRate = discountRate;
    }

    /**
     * Returns the value stored by setProPayAccountBalance; the getter spells the name with a
     * lowercase p.
     */
    public double getPropayBalance()
    {
        return proPayAccountBalance;
    }

    public void setProPayAccountBalance(double proPayAccountBalance)
    {
        this.proPayAccountBalance = proPayAccountBalance;
    }

    /** The cost to be charged through ProPay, by card or balance. */
    public double getCardAmount()
    {
        // Reads the field that setProPayApplicableCost writes.
        return proPayApplicableCost;
    }

    public void setProPayApplicableCost(double proPayApplicableCost)
    {
        this.proPayApplicableCost = proPayApplicableCost;
    }

    public void setSection1TaxableBonus(double section1TaxableBonus)
    {
        this.section1TaxableBonus = section1TaxableBonus;
    }

    public void setSection1TotalCost(double section1TotalCost)
    {
        this.section1TotalCost = section1TotalCost;
    }

    public void setSection2Retail(double section2Retail)
    {
        this.section2Retail = section2Retail;
    }

    public double getShippingCost()
    {
        // Reads the field that setShippingAndHandling writes.
        return shippingAndHandling;
    }

    public void setShippingAndHandling(double shippingAndHandling)
    {
        this.shippingAndHandling = shippingAndHandling;
    }

    public void setTaxAmount(double taxAmount)
    {
        this.taxAmount = taxAmount;
    }

    public void setTaxableAmount(double taxableAmount)
    {
        this.taxableAmount = taxableAmount;
    }

    public double getTaxRate()
    {
        return taxRate;
    }

    public void setTaxRate(double taxRate)
    {
        this.taxRate = taxRate;
    }

    public void setTaxableBonus(double taxableBonus)
    {
        this.taxableBonus = taxableBonus;
    }

    public double getTotalCost()
    {
        return totalCost;
    }

    public void setTotalCost(double totalCost)
    {
        this.totalCost = totalCost;
    }

    public void setWholeSale(double wholeSale)
    {
        this.wholeSale = wholeSale;
    }

    public void setHasAttachedCard(boolean hasAttachedCard)
    {
        this.hasAttachedCard = hasAttachedCard;
    }

    public void setMinimumWholeSale(int minimumWholeSale)
    {
        this.minimumWholeSale = minimumWholeSale;
    }

    public void setNonTaxableBonus(int nonTaxableBonus)
    {
        this.nonTaxableBonus = nonTaxableBonus;
    }
}
