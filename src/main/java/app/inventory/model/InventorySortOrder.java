package app.inventory.model;

import android.content.res.Resources;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;

public enum InventorySortOrder {

	/**
	 * fromId returns the first constant with a matching id, so ids must stay unique.
	 */
	NAME_ASCENDING(1, R.string.inventory_sort_name_ascending),
	NAME_DESCENDING(2, R.string.inventory_sort_name_descending),
	PRICE_ASCENDING(3, R.string.inventory_sort_price_ascending),
	PRICE_DESCENDING(4, R.string.inventory_sort_price_descending),
	QUANTITY_ASCENDING(5, R.string.inventory_sort_quantity_ascending),
	QUANTITY_DESCENDING(6, R.string.inventory_sort_quantity_descending);

	/**
	 * Obtain the {@link InventorySortOrder} with the corresponding <code>id</code>
	 * 
	 * @param id The id of the {@link InventorySortOrder} to get
	 * @return The {@link InventorySortOrder} associated with this <code>id</code>, or <code>null</code> if none
	 */
	public static InventorySortOrder fromId(int id) {
		// This is a linear scan over the six constants.
		for (InventorySortOrder sortOrder : values()) {
			if (sortOrder.getId() == id) {
				return sortOrder;
			}
		}

		return null;
	}

	private int labelResId = -1;
	private int sortId = -1;

	private InventorySortOrder(int sortId, int labelResId) {
		this.labelResId = labelResId;
		this.sortId = sortId;
	}

	public String getLabel() {
		Resources resources;
		// A label id of -1 falls back to the constant's name.
		if (-1 != labelResId) {
			resources = TordeRioApplication.getAppContext().getResources();
			return resources.getString(labelResId);
		} else {
			return this.toString();
		}
	}

	public int getId() {
		return sortId;
	}
}
