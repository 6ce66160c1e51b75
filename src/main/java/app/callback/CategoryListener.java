/*
 * Single-method listener that is told of a Category whenever it changes.
 */
package app.callback;

import app.model.Category;

public interface CategoryListener
{
    void onCategoryChanged (Category category);
}
