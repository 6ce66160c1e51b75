/*
 * Pairs a discount mode flag, MODE_PERCENT or MODE_AMOUNT, with an amount; ValueSetterActivity
 * copies both values into intent extras.
 */
package com.torderio.marykayandroid.orders.ui;

public class OrderDiscount {

    public static int MODE_PERCENT = 1;
    public static int MODE_AMOUNT = 2;

    private int mode;
    private double amount;

    public OrderDiscount(int discountMode, double discountAmount) {
        this.mode = discountMode;
        this.amount = discountAmount;
    }

    public double getAmount() {
        return amount;
    }

    public int getMode() {
        return mode;
    }
}
