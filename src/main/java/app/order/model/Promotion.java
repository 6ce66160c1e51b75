/*
 * Maps a promotion between a database row and an object: fromCursor reads each column that is
 * present, and getValues writes the fields back under the same names. The awarded product is kept
 * as a Pair of two strings taken from the productAwarded and productAwardedPartNum columns. The
 * attached Product is held only in memory, since neither method reads or writes it. Start and end
 * dates are stored as longs exactly as given.
 */
package app.order.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import app.model.Product;
import com.torderio.marykayandroid.db.ContentValuesProvider;

/**
 * @desc Promotion as it relates to products and orders
 */

public class Promotion implements ContentValuesProvider
{
    private Product product;
    private Pair<String,String> productAwarded;
    private double retailAmountThreshold;
    private long startDate;
    private long endDate;
    private String name;
    private String promotionId;
    private String type;

    /**
     * A missing column makes getColumnIndexOrThrow throw IllegalArgumentException, which is
     * caught, so that field stays at its default. The default is null for the strings and the
     * pair, and 0 for the threshold and the dates.
     */
    public static Promotion fromCursor(Cursor cursor)
    {
        Promotion promotion = new Promotion();

        try
        {
            promotion.setPromotionId(cursor.getString(cursor.getColumnIndexOrThrow("promotionId")));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            promotion.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            promotion.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            promotion.setRetailAmountThreshold(cursor.getDouble(cursor.getColumnIndexOrThrow("retailAmountThreshold")));
        }
        catch (IllegalArgumentException e)
        {
        }
        // Both columns sit in one try block, so if either is missing the pair is not set at all.
        // When both columns exist, the pair is built even if their values are null.
        try
        {
            String prodAwarded = cursor.getString(cursor.getColumnIndexOrThrow("productAwarded"));
            String prodAwardedId = cursor.getString(cursor.getColumnIndexOrThrow("productAwardedPartNum"));
            // first holds the productAwarded value and second the productAwardedPartNum value,
            // which is the order getValues writes them back in.
            promotion.setProductAwarded(new Pair<String, String>(prodAwarded, prodAwardedId));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            promotion.setStartDate(cursor.getLong(cursor.getColumnIndexOrThrow("startDate")));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            promotion.setEndDate(cursor.getLong(cursor.getColumnIndexOrThrow("endDate")));
        }
        catch (IllegalArgumentException e)
        {
        }
        return promotion;
    }

    /**
     * The threshold and both dates are always written, so a promotion that never had them set
     * stores 0 for each.
     */
    @Override
    public ContentValues getValues()
    {
        ContentValues values = new ContentValues();
        values.put("promotionId", getPromotionId());
        values.put("name", getName());
        values.put("type", getType());
        values.put("retailAmountThreshold", getRetailAmountThreshold());
        // Both parts are read from productAwarded, so they are written only when it is set.
        if (getProductAwarded() != null)
        {
            values.put("productAwarded", getProductAwarded().first);
            values.put("productAwardedPartNum", getProductAwarded().second);
        }
        values.put("startDate", getStartDate());
        values.put("endDate", getEndDate());
        return values;
    }

    public long getEndDate()
    {
        return endDate;
    }

    public String getPromotionId()
    {
        return promotionId;
    }

    public String getName()
    {
        return name;
    }

    public Product getProduct()
    {
        return product;
    }

    public Pair<String, String> getProductAwarded()
    {
        return productAwarded;
    }

    public double getRetailAmountThreshold()
    {
        return retailAmountThreshold;
    }

    public long getStartDate()
    {
        return startDate;
    }

    public String getType()
    {
        return type;
    }

    public void setEndDate(long endDate)
    {
        this.endDate = endDate;
    }

    public void setPromotionId(String promotionId)
    {
        this.promotionId = promotionId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The product is not persisted, so a promotion reloaded through fromCursor has none until this
     * is called again.
     */
    public void setProduct(Product product)
    {
        String message = "setProduct() " + product;
        this.product = product;
    }

    public void setProductAwarded(Pair<String, String> productAwarded)
    {
        this.productAwarded = productAwarded;
    }

    public void setRetailAmountThreshold(double retailAmountThreshold)
    {
        this.retailAmountThreshold = retailAmountThreshold;
    }

    public void setStartDate(long startDate)
    {
        this.startDate = startDate;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
