package app.inventory.ui;

import app.inventory.model.InventoryProduct;
import app.model.Product;
import app.util.misc.Triple;

import java.util.Comparator;

/**
 * Compares the price of the products of two inventory items.
 *
 * In the event of a tie, the names will also be compared.
 *
 */
public class PriceComparator implements Comparator<Triple<Product, InventoryProduct, Integer>> {

    private int order = 1;

    public PriceComparator(int order) {
        this.order = order;
    }

    /**
     * The price always sorts ascending. Only the display-name tie-break below is scaled by order.
     */
    @Override
    public int compare(Triple<Product, InventoryProduct, Integer> item1, Triple<Product, InventoryProduct, Integer> item2) {
        int comp = Double.compare(item1.first.getPrice(), item2.first.getPrice());

        if(comp == 0) {
            // Multiplying by order lets a negative order reverse the name tie-break among equal
            // prices.
            return (item1.first.getFullDisplayName().compareTo(item2.first.getFullDisplayName())) * order;
        }

        return comp;
    }
}
