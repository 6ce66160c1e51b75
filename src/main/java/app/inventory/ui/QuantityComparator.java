/*
 * Orders inventory list entries, each a product, its inventory record and an integer, by the
 * record's quantity minus that integer. When the quantities tie, the display names decide, scaled
 * by order.
 */
package app.inventory.ui;

import app.inventory.model.InventoryProduct;
import app.model.Product;
import app.util.misc.Triple;

import java.util.Comparator;

/**
 * Compare quantities between inventory items.
 *
 */
public class QuantityComparator implements Comparator<Triple<Product, InventoryProduct, Integer>> {

    private int order = 1;

    public QuantityComparator(int order) {
        this.order = order;
    }

    private int compareDifference(Triple<Product, InventoryProduct, Integer> item1,
                                  Triple<Product, InventoryProduct, Integer> item2) {
        Integer difference1 = differenceOf(item1.second.getQuantity(),
                item1.third);
        Integer difference2 = differenceOf(item2.second.getQuantity(),
                item2.third);

        return difference1.equals(difference2) ? 0 : (difference1 > difference2 ? 1 : -1);
    }

    /**
     * A null operand counts as zero: quantity 5 with difference null gives 5, and null with 2
     * gives -2.
     */
    private Integer differenceOf(Integer quantity, Integer difference) {
        if (quantity == null && difference == null) {
            return 0;
        } else if (quantity == null) {
            return -1 * difference;
        } else if (difference == null) {
            return quantity;
        }
        return quantity - difference;
    }

    @Override
    public int compare(Triple<Product, InventoryProduct, Integer> item1, Triple<Product, InventoryProduct, Integer> item2) {
        int comp;

        if(item1.second != null && item2.second != null) {
            comp = compareDifference(item1, item2);
        } else if (item1.second != null) {
            // An entry with an inventory record sorts after one without, whatever order is.
            comp = 1;
        } else if (item2.second != null) {
            comp = -1;
        } else {
            // With no inventory record on either side, names decide directly, and this result is
            // not scaled by order.
            comp = item1.first.getFullDisplayName().compareTo(item2.first.getFullDisplayName());
        }

        // Only this name tie-break uses order, so -1 reverses names among equal differences but
        // not the quantity ordering itself.
        if(comp == 0) {
            return (item1.first.getFullDisplayName().compareTo(item2.first.getFullDisplayName()) * order);
        }

        return comp;
    }
}
