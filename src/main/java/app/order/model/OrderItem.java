/*
 * Maps one order line between a database row and an object: fromCursor fills an item from a
 * Cursor, and getValues builds the ContentValues that write it back under the same column names.
 * The item can also hold a Product, which neither method reads from or writes to a row. When a
 * Product is attached, it drives getTotal and therefore the total that getValues stores. The
 * delivered flag is kept in the row as 1 or 0.
 */
package app.order.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.model.Product;
import com.torderio.marykayandroid.db.ContentValuesProvider;

public class OrderItem implements ContentValuesProvider
{
    private String orderGuid;
    private String productId;
    private String partNumber;

    private double customOrderItemPrice;
    private int inventoryAdjustedCount;
    private int promisedAdjustedCount;
    private int quantity;
    private boolean hasBeenDelivered;
    private double total;
    private String promotionId = "";

    private Product product;

    /**
     * Each column is read in its own try block. getColumnIndexOrThrow throws
     * IllegalArgumentException when the cursor lacks that column, and the catch leaves the field
     * at its constructor default, so a query that selects only some columns still yields an item.
     * With no customOrderItemPrice column the price stays -1, and with no promotionId column the
     * id stays an empty string.
     */
    public static OrderItem fromCursor(Cursor cursor)
    {
        OrderItem item = new OrderItem();

        try
        {
            item.setOrderGuid(cursor.getString(cursor.getColumnIndexOrThrow("orderGuid")));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            item.setProductId(cursor.getString(cursor.getColumnIndexOrThrow("productId")));
        }
        catch (IllegalArgumentException e)
        {
        }

        try
        {
            item.setPartNumber(cursor.getString(cursor.getColumnIndexOrThrow("partNumber")));
        }
        catch (IllegalArgumentException e)
        {
        }

        try
        {
            item.setInventoryAdjustedCount(cursor.getInt(cursor.getColumnIndexOrThrow("inventoryAdjustedCount")));
        }
        catch (IllegalArgumentException e)
        {
        }

        try
        {
            item.setPromisedAdjustedCount(cursor.getInt(cursor.getColumnIndexOrThrow("promisedAdjustedCount")));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            item.setCustomOrderItemPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("customOrderItemPrice")));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            // Only a stored 1 reads as delivered; 0 or any other number reads as not delivered,
            // which matches the 1 or 0 that getValues writes.
            item.setHasBeenDelivered(cursor.getInt(cursor.getColumnIndexOrThrow("hasBeenDelivered")) == 1);
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            item.setQuantity(cursor.getInt(cursor.getColumnIndexOrThrow("quantity")));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            item.setTotal(cursor.getDouble(cursor.getColumnIndexOrThrow("total")));
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            item.setPromotionId(cursor.getString(cursor.getColumnIndexOrThrow("promotionId")));
        }
        catch (IllegalArgumentException e)
        {
        }
        return item;
    }

    @Override
    public ContentValues getValues()
    {
        // Every field is written under the column name fromCursor reads it from, so each stored
        // field can be read back. The attached product is not among them.
        ContentValues values = new ContentValues();
        values.put("orderGuid", getOrderGuid());
        values.put("productId", getProductId());
        values.put("partNumber", getPartNumber());
        values.put("inventoryAdjustedCount", getInventoryAdjustedCount());
        values.put("promisedAdjustedCount", getPromisedAdjustedCount());
        values.put("customOrderItemPrice", getCustomOrderItemPrice());
        values.put("hasBeenDelivered", isHasBeenDelivered() ? 1 : 0);
        values.put("quantity", getQuantity());
        // With a product attached, getTotal recomputes total from it first; without one (an item
        // pulled from the back office or read back from the database) the total it holds is kept.
        values.put("total", getProduct() == null ? total : getTotal());
        values.put("promotionId", getPromotionId());
        return values;
    }

    public double getCustomOrderItemPrice()
    {
        return customOrderItemPrice;
    }

    public int getInventoryAdjustedCount()
    {
        return inventoryAdjustedCount;
    }

    public String getOrderGuid()
    {
        return orderGuid;
    }

    public String getPartNumber()
    {
        return partNumber;
    }

    public Product getProduct() { return product; }

    public String getProductId()
    {
        return productId;
    }

    public int getPromisedAdjustedCount()
    {
        return promisedAdjustedCount;
    }

    public String getPromotionId()
    {
        return promotionId;
    }

    public int getQuantity()
    {
        return quantity;
    }

    /**
     * With a product attached and a positive quantity, the total is derived and overwrites the
     * stored one: quantity 3 at price 4.50 gives 13.50. With no product it is 0, and the stored
     * total is kept. With a product but a quantity of 0 or less, the stored total is returned
     * unchanged.
     */
    public double getTotal()
    {
        if(getQuantity() > 0 && getProduct() != null)
            total = getQuantity() * getProduct().getPrice();
        else if(getProduct() == null)
            return 0;
        return total;
    }

    public boolean isHasBeenDelivered()
    {
        return hasBeenDelivered;
    }

    public void setCustomOrderItemPrice(double customOrderItemPrice)
    {
        this.customOrderItemPrice = customOrderItemPrice;
    }

    public void setHasBeenDelivered(boolean hasBeenDelivered)
    {
        this.hasBeenDelivered = hasBeenDelivered;
    }

    public void setInventoryAdjustedCount(int inventoryAdjustedCount)
    {
        this.inventoryAdjustedCount = inventoryAdjustedCount;
    }

    public void setOrderGuid(String orderGuid)
    {
        this.orderGuid = orderGuid;
    }

    public void setPartNumber(String partNumber)
    {
        this.partNumber = partNumber;
    }

    /**
     * Attaching a product changes both getTotal and the total that getValues stores, since both
     * then derive it from quantity times the product price.
     */
    public void setProduct(Product product) { this.product = product; }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public void setPromisedAdjustedCount(int promisedAdjustedCount)
    {
        this.promisedAdjustedCount = promisedAdjustedCount;
    }

    public void setPromotionId(String promotionId)
    {
        this.promotionId = promotionId;
    }

    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    /**
     * A value set here is overwritten by the next getTotal call whenever a product is attached and
     * the quantity is positive.
     */
    public void setTotal(double total)
    {
        this.total = total;
    }

    /**
     * The price starts at -1 rather than 0, and an item read from a cursor keeps -1 when the row
     * has no customOrderItemPrice column. The promotionId starts as an empty string until a setter
     * or a cursor value replaces it.
     */
    public OrderItem()
    {
        this.promotionId = "";
        this.customOrderItemPrice = -1;
    }
}
