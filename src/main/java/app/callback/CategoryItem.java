package app.callback;

/**
 * A catalog entry: a category or a product.
 */
public interface CategoryItem
{
}
