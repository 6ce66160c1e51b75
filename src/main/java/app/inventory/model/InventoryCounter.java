/*
 * Tracks one product during a quantity check, together with an offset counted against its stored
 * quantity. Callers set the product and offset, change the product's quantity through the increase
 * and decrease methods, and read the adjusted quantity, its display text and whether it has
 * reached the reorder level.
 */
package app.inventory.model;

import android.content.Context;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;

/**
 * Helper object used during quantity checks keeping track of a product, its current quantity,
 * and how many have been added.
 *
 */
public class InventoryCounter {
    private InventoryProduct product;
    private int offset = 0;

    /**
     * Going through setQuantity also marks the product dirty; with no product this does nothing.
     */
    public void decreaseQuantity(int count) {
        if (product != null) {
            int quantity = product.getQuantity();
            product.setQuantity(quantity - count);
        }
    }

    /**
     * Stored quantity minus offset, e.g. 5 - 2 = 3; with no product, an offset of 2 gives -2 and a
     * zero or negative offset gives 0.
     */
    public int getAdjustedQuantity() {
        if (product != null) {
            return product.getQuantity() - offset;
        }

        return (offset > 0) ? 0 - offset : 0;
    }

    public String getDisplayQuantity() {
        Context ctx = TordeRioApplication.getAppContext();
        String totalSymbol = ctx.getString(R.string.plus_sign);

        return hasProduct() ? String.valueOf(getAdjustedQuantity()) : totalSymbol;
    }

    public InventoryProduct getProduct() {
        return product;
    }

    public void increaseQuantity(int count) {
        if (product != null) {
            int quantity = product.getQuantity();
            product.setQuantity(quantity + count);
        }
    }

    public boolean isValid() {
        // The default reorder level of -1 never passes; e.g. level 3 with adjusted quantity 3
        // gives true.
        return product != null &&
                product.getReorderLevel() >= 0 &&
                getAdjustedQuantity() <= product.getReorderLevel();
    }

    public boolean hasProduct() {
        return (product != null) || (offset > 0);
    }

    public void setProduct(InventoryProduct product) {
        this.product = product;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
