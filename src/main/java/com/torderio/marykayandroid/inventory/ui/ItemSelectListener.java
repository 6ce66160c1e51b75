/*
 * Callback that receives the selected Product.
 */
package com.torderio.marykayandroid.inventory.ui;

import app.model.Product;

public interface ItemSelectListener {
    void onItemSelected(Product product);
}
