/*
 * Pairs an Order with a string: getSku returns the string and getProduct returns the Order.
 * isEmpty is true while no Order is held, as after the one-argument constructor.
 */
package app.order.model;

public class ProductReference
{
    private Order sku;
    private String product;

    public ProductReference(Order sku, String product)
    {
        this.sku = sku;
        this.product = product;
    }

    public String getSku()
    {
        return product;
    }

    public Order getProduct()
    {
        return sku;
    }

    public boolean isEmpty()
    {
        return (this.sku == null);
    }

    public void updateProduct(Order sku)
    {
        if (this.sku.getOrderGuid().equalsIgnoreCase(sku.getOrderGuid()))
        {
            this.sku = sku;
        }
    }

    public ProductReference(String product)
    {
        this.product = product;
    }
}
