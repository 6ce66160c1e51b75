/*
 * Sorts a product list by pairing each product with its inventory record and quantity, ordering
 * those triples with a comparator, and delivering only the products in the new order. run builds
 * the triples with buildEntries, sorts them with sortItems, then delivers the list under getKey.
 * The inputs are held in final fields and read only when run executes.
 */
package app.inventory.task;

import androidx.annotation.NonNull;

import agent.task.AbstractAgentTask;
import app.inventory.model.InventoryProduct;
import app.inventory.model.InventoryProductMap;
import app.model.Product;
import app.util.misc.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SortedProductsTask extends AbstractAgentTask<List<Product>, Void> {
    private String key;
    private final List<Product> products;
    private final InventoryProductMap inventory;
    private final Map<String, Integer> quantities;
    private final Comparator<Triple<Product, InventoryProduct, Integer>> comparator;

    public SortedProductsTask(List<Product> products,
                              InventoryProductMap inventory,
                              Map<String, Integer> quantities,
                              Comparator<Triple<Product, InventoryProduct, Integer>> comparator,
                              boolean descending) {
        this.products = products;
        this.inventory = inventory;
        this.quantities = quantities;
        // Reversal is fixed at construction: Collections.reverseOrder flips the comparator, so one
        // comparator serves both directions.
        if(descending) {
            this.comparator = Collections.reverseOrder(comparator);
        } else {
            this.comparator = comparator;
        }
    }


    @NonNull
    private List<Product> sortItems(List<Triple<Product, InventoryProduct, Integer>> entries) {
        // Collections.sort is stable, so entries that compare equal keep the order of the input
        // product list; the entries list is sorted in place.
        Collections.sort(entries, comparator);
        List<Product> sortedProducts = new ArrayList<Product>(entries.size());
        for(Triple<Product, InventoryProduct, Integer> entry : entries) {
            sortedProducts.add(entry.first);
        }
        return sortedProducts;
    }

    protected List<Triple<Product, InventoryProduct, Integer>> buildEntries(List<Product> products,
                                                                            InventoryProductMap inventory,
                                                                            Map<String, Integer> quantities) {
        List<Triple<Product, InventoryProduct, Integer>> entries
                = new ArrayList<Triple<Product, InventoryProduct, Integer>>(products.size());
        for(Product product : products) {
            // Products missing from quantities get 0; for example ids A and B with quantities
            // {A=3} give triples holding 3 and 0.
            Integer quantity = 0;
            if(quantities.containsKey(product.getProductId())) {
                quantity = quantities.get(product.getProductId());
            }
            // Looked up by product id; whatever getProduct returns for an id absent from the
            // inventory is stored in the triple as is.
            InventoryProduct inventoryProduct = inventory.getProduct(product.getProductId());
            Triple<Product, InventoryProduct, Integer> entry
                    = new Triple<Product, InventoryProduct, Integer>(product, inventoryProduct, quantity);
            entries.add(entry);
        }

        return entries;
    }

    @Override
    public String getKey() {
        // Computed once from the hash codes of the inventory, the product list and the final
        // comparator, so changes to these objects after the first call don't alter the key.
        if(key == null) {
            key = SortedProductsTask.class.getCanonicalName() + inventory.hashCode() + products.hashCode() + comparator.hashCode();
        }
        return key;
    }

    @Override
    public void run() {
        List<Triple<Product, InventoryProduct, Integer>> entries
                = buildEntries(products, inventory, quantities);
        List<Product> sortedProducts = sortItems(entries);

        getCallback().deliver(getKey(), sortedProducts);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void finish() {

    }
}
