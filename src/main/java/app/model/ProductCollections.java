/*
 * Holds a customer's products in four separate lists: free, paid, gift and sample. Each list
 * starts empty, not null, and each getter returns the held list itself, so callers can add to it
 * in place. A setter replaces the list outright, and passing null makes the matching getter return
 * null. Nothing here decides which list a product belongs in.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class ProductCollections
{
    private List<CustomerProduct> freeProducts = new ArrayList<>();
    private List<CustomerProduct> paidProducts = new ArrayList<>();
    private List<CustomerProduct> giftProducts = new ArrayList<>();
    private List<CustomerProduct> sampleProducts = new ArrayList<>();

    public List<CustomerProduct> getPaidProducts ()
    {
        return paidProducts;
    }

    public List<CustomerProduct> getGiftProducts ()
    {
        return giftProducts;
    }

    public List<CustomerProduct> getFreeProducts ()
    {
        return freeProducts;
    }

    public List<CustomerProduct> getSampleProducts ()
    {
        return sampleProducts;
    }

    public void setPaidProducts (List<CustomerProduct> paidProducts)
    {
        this.paidProducts = paidProducts;
    }

    public void setGiftProducts (List<CustomerProduct> giftProducts)
    {
        this.giftProducts = giftProducts;
    }

    public void setFreeProducts (List<CustomerProduct> freeProducts)
    {
        this.freeProducts = freeProducts;
    }

    public void setSampleProducts (List<CustomerProduct> sampleProducts)
    {
        this.sampleProducts = sampleProducts;
    }
}
