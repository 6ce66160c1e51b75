/*
 * Row form of a product part: getValues writes its id, product id and part number under the keys
 * Id, ProductId and PartNumber. Unlike ProductRef it carries its own Id and can produce
 * ContentValues. Nothing here reads it from JSON or a cursor, so callers fill it through the
 * setters, and a field left null is put as a null value.
 */
package app.model;

import android.content.ContentValues;

import com.torderio.marykayandroid.db.ContentValuesProvider;

public class ProductPart implements ContentValuesProvider
{
    private String id;
    private String partNumber;
    private String productId;

    @Override
    public ContentValues getValues ()
    {
        ContentValues materialsValues = new ContentValues();
        materialsValues.put("Id", getId());
        materialsValues.put("ProductId", getProductId());
        materialsValues.put("PartNumber", getPartNumber());
        return materialsValues;
    }

    public String getId ()
    {
        return id;
    }

    public String getPartNumber ()
    {
        return partNumber;
    }

    public String getProductId ()
    {
        return productId;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public void setPartNumber (String partNumber)
    {
        this.partNumber = partNumber;
    }

    public void setProductId (String productId)
    {
        this.productId = productId;
    }
}
