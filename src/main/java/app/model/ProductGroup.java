/*
 * A named, expandable group of customer products for the same list adapter as CustomerProduct. Its
 * view type stays 0 because priority is never reassigned, while a single CustomerProduct reports
 * 1. The products list is kept by reference, and expanded starts false.
 */
package app.model;

import java.util.List;

import app.customer.list.ProductListAdapter;

/**
 * A group of {@link CustomerProduct}s.
 */
public class ProductGroup implements ProductListAdapter.ListItem
{
    private List<CustomerProduct> products;
    private String name;
    private boolean expanded = false;
    private int priority = 0;

    public ProductGroup (List<CustomerProduct> products, String name)
    {
        this.products = products;
        this.name = name;
    }

    @Override
    public int getViewType ()
    {
        return priority;
    }

    public List<CustomerProduct> getProducts ()
    {
        return products;
    }

    public String getName ()
    {
        return name;
    }

    public boolean isExpanded ()
    {
        return expanded;
    }

    public void setExpanded (boolean expanded)
    {
        this.expanded = expanded;
    }

}
