/*
 * Single-method listener that receives a Category when one is chosen.
 */
package app.callback;

import app.model.Category;

public interface CategoryCallback
{
    void onCategorySelected (Category category);
}
