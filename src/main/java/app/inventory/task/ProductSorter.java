/*
 * Maps an inventory sort order to a ready-to-run SortedProductsTask, choosing the comparator and
 * whether its order is reversed. The products, inventory and quantities are handed through
 * unchanged.
 */
package app.inventory.task;

import java.util.List;
import java.util.Map;

import app.inventory.model.InventoryProductMap;
import app.inventory.model.InventorySortOrder;
import app.inventory.ui.InventoryItemComparator;
import app.inventory.ui.PriceComparator;
import app.inventory.ui.QuantityComparator;
import app.model.Product;

public class ProductSorter {

    public static SortedProductsTask create(List<Product> products,
                                            InventoryProductMap inventory,
                                            Map<String, Integer> quantities,
                                            InventorySortOrder sortOrder) {
        // A null sortOrder throws NullPointerException at the switch, and any order value not
        // listed falls to default and yields null, so callers must check the return.
        switch(sortOrder) {
            case NAME_ASCENDING:
                return new SortedProductsTask(products, inventory, quantities,
                        new InventoryItemComparator(), false);
            // Each descending case sets the last argument to true, which makes SortedProductsTask
            // wrap the given comparator in Collections.reverseOrder, on top of whatever the
            // comparator's own int argument selects.
            case NAME_DESCENDING:
                return new SortedProductsTask(products, inventory, quantities,
                        new InventoryItemComparator(), true);
            case PRICE_ASCENDING:
                return new SortedProductsTask(products, inventory, quantities,
                        new PriceComparator(1), false);
            case PRICE_DESCENDING:
                return new SortedProductsTask(products, inventory, quantities,
                        new PriceComparator(-1), true);
            case QUANTITY_ASCENDING:
                return new SortedProductsTask(products, inventory, quantities,
                        new QuantityComparator(1), false);
            case QUANTITY_DESCENDING:
                return new SortedProductsTask(products, inventory, quantities,
                        new QuantityComparator(-1), true);
            default:
                return null;
        }
    }

}
