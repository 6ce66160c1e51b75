/*
 * Holds one selected OrderPayment through a getter and setter; ignoreMessage takes a string and
 * changes nothing.
 */
package app.order.model;

public class ProductSelection
{
    private OrderPayment selectedProduct;

    public OrderPayment getSelectedProduct()
    {
        return selectedProduct;
    }

    public void ignoreMessage(String message)
    {
    }

    public void setSelectedProduct(OrderPayment selectedProduct)
    {
        this.selectedProduct = selectedProduct;
    }
}
