/*
 * Orders (product, inventory product, number) triples by the product's full display name using
 * String.compareTo, which is case-sensitive and ignores the other two elements.
 */
package app.inventory.ui;

import app.model.Product;
import app.util.misc.Triple;
import app.inventory.model.InventoryProduct;

import java.util.Comparator;

public class InventoryItemComparator implements Comparator<Triple<Product, InventoryProduct, Integer>> {
    @Override
    public int compare(Triple<Product, InventoryProduct, Integer> product1, Triple<Product, InventoryProduct, Integer> product2) {
        return (product1.first.getFullDisplayName()).compareTo(product2.first.getFullDisplayName());
    }
}
