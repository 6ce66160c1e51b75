/*
 * A plain pair of product id and part number, filled by Product.parseProductParts and held in a
 * Category's products list; either field stays null when its key was absent.
 */
package app.model;

public class ProductRef
{
    private String productId;
    private String partNumber;

    public ProductRef ()
    {
    }

    public ProductRef (String productId, String partNumber)
    {
        this.productId = productId;
        this.partNumber = partNumber;
    }

    public String getPartNumber ()
    {
        return partNumber;
    }

    public String getProductId ()
    {
        return productId;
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
