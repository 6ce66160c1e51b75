/*
 * Indexes inventory products by product id in a TreeMap, so getProducts returns them in ascending
 * id order and adding a product with an existing id replaces the earlier one.
 */
package app.inventory.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InventoryProductMap {

	private Map<String, InventoryProduct> products = new TreeMap<String, InventoryProduct>();

	public void addProducts(List<InventoryProduct> products) {
		for (InventoryProduct inventoryProduct : products) {
			this.products.put(inventoryProduct.getProductId(), inventoryProduct);
		}
	}

	public InventoryProduct getProduct(String id) {
		return products.get(id);
	}

	public Collection<InventoryProduct> getProducts() {
		return products.values();
	}

	public void addProduct(InventoryProduct value) {
		products.put(value.getProductId(), value);
	}

}
