/*
 * Holds one inventory row in memory and converts it to and from the columns of
 * InventoryProductTable. fromCursor builds it from a query row, getValues produces the
 * ContentValues for writing it back, and the setters for levels and quantity set the dirty flag so
 * edited products can be told apart from stored ones.
 */
package app.inventory.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.inventory.db.InventoryProductTable;
import com.torderio.marykayandroid.db.ContentValuesProvider;

/**
 * Represents a product in the inventory.
 *
 */
public class InventoryProduct implements ContentValuesProvider {

	private String partNumber;
	private final String productId;
    private int maxLevel;
    /**
     * -1 marks an unset reorder level; InventoryCounter.isValid treats a negative level as never
     * reached.
     */
    private int reorderLevel = -1;
    private int quantity;
	private boolean dirty;

    public InventoryProduct(String id, String partNumber) {
        this.productId = id;
        this.partNumber = partNumber;
    }

	public static InventoryProduct fromCursor(Cursor cursor) {
		InventoryProduct product = new InventoryProduct(
				cursor.getString(cursor.getColumnIndexOrThrow(InventoryProductTable.COLUMN_PRODUCT_ID)),
				cursor.getString(cursor.getColumnIndexOrThrow(InventoryProductTable.COLUMN_PART_NUMBER)));
		product.setMaxLevel(cursor.getInt(cursor.getColumnIndexOrThrow(InventoryProductTable.COLUMN_MAX_LEVEL)));
		product.setReorderLevel(cursor.getInt(cursor.getColumnIndexOrThrow(InventoryProductTable.COLUMN_REORDER_LEVEL)));
		product.setQuantity(cursor.getInt(cursor.getColumnIndexOrThrow(InventoryProductTable.COLUMN_QUANTITY)));
		// The earlier setters each set dirty to true, so the stored flag is applied after them;
		// moving this line up would leave every loaded product dirty.
		product.setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(InventoryProductTable.COLUMN_DIRTY)) == 1);
		product.setPartNumber(cursor.getString(cursor.getColumnIndexOrThrow(InventoryProductTable.COLUMN_PART_NUMBER)));
		return product;
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(InventoryProductTable.COLUMN_PRODUCT_ID, getProductId());
		values.put(InventoryProductTable.COLUMN_MAX_LEVEL, getMaxLevel());
		values.put(InventoryProductTable.COLUMN_REORDER_LEVEL, getReorderLevel());
		values.put(InventoryProductTable.COLUMN_QUANTITY, getQuantity());
		// Stored as 1 or 0 so that fromCursor's == 1 check reads it back.
		values.put(InventoryProductTable.COLUMN_DIRTY, isDirty() ? 1 : 0);
		values.put(InventoryProductTable.COLUMN_PART_NUMBER, getPartNumber());
		return values;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public String getProductId() {
		return productId;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getReorderLevel() {
		return reorderLevel;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
		setDirty(true);
	}

	/**
	 * Unlike the level and quantity setters, this leaves the dirty flag unchanged.
	 */
	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
		setDirty(true);
	}

	public void setReorderLevel(int reorderLevel) {
		this.reorderLevel = reorderLevel;
		setDirty(true);
	}
}
