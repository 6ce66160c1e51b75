/*
 * Holds a search result: a list of suggestion strings, a list of Order objects and a timestamp.
 * The timestamp starts at 0, and both lists are null until their setters are called.
 */
package app.order.model;

import java.util.List;

public class ProductSearchResult
{

    private long timestamp;
    private List<String> suggestions;
    private List<Order> products;

    public List<String> getSuggestions()
    {
        return suggestions;
    }

    public List<Order> getProducts()
    {
        return products;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setSuggestions(List<String> suggestions)
    {
        this.suggestions = suggestions;
    }

    public void setProducts(List<Order> products)
    {
        this.products = products;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public ProductSearchResult()
    {
        timestamp = 0;
    }
}
