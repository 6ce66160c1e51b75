/*
 * Pairs a Product with a customer-specific date and type, for display in a product list and for
 * saving as a row keyed by customer. As a list item it reports view type 1, while ProductGroup
 * reports 0, so the adapter can tell single products from groups. toContentValues saves only the
 * product's id and part number, not the whole product.
 */
package app.model;

import android.content.ContentValues;

import app.customer.list.ProductListAdapter;

/**
 * <code>Product</code> with descriptive information such as {@link #date}
 * and {@link #productType}.
 */
public class CustomerProduct implements ProductListAdapter.ListItem
{
    private long date;
    private boolean hasDate = false;
    private Product product;
    private int productType;
    /**
     * Stays 1, because setPriority ignores its argument and nothing else assigns it.
     */
    private int priority = 1;

    @Override
    public int getViewType ()
    {
        return priority;
    }

    /**
     * product must be set first, or getProduct() returns null and the call throws
     * NullPointerException. hasDate is saved next to productDate, which is 0 until setDate is
     * called.
     */
    public ContentValues toContentValues (String customerGuid)
    {
        ContentValues values = new ContentValues();

        values.put("customerGuid", customerGuid);
        values.put("productId", getProduct().getProductId());
        values.put("partNumber", getProduct().getPartNumber());
        values.put("productDate", getDate());
        values.put("productType", getProductType());
        values.put("hasDate", hasDate());

        return values;

    }

    public Product getProduct ()
    {
        return product;
    }

    public long getDate ()
    {
        return date;
    }

    public int getProductType ()
    {
        return productType;
    }

    public boolean hasDate ()
    {
        return hasDate;
    }

    public void setHasDate (boolean hasDate)
    {
        this.hasDate = hasDate;
    }

    public void setProduct (Product product)
    {
        this.product = product;
    }

    public void setDate (long date)
    {
        this.date = date;
    }

    public void setProductType (int type)
    {
        this.productType = type;
    }

    public void setPriority (int priority)
    {
        // The view type stays fixed; the value is ignored.
    }

}
