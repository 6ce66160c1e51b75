/*
 * Backs a RecyclerView of inventory products. setItems supplies the product list, the stored
 * inventory records keyed by product id and the pending counts, and it can narrow the list by
 * alert filters. Each bind looks up the row's record and pending count and hands them to
 * InventoryItemViewHolder with the cache key and current query. Rows whose product is in
 * removedItems show an undo button instead, which cancels any removal Runnable queued on the
 * handler. setQuery rebinds only the rows for the old and new query ids.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Product;
import app.inventory.model.InventoryAlert;
import app.inventory.model.InventoryProduct;
import app.inventory.model.InventoryProductMap;

import com.torderio.marykayandroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventoryListAdapter extends RecyclerView.Adapter<InventoryItemViewHolder> implements InventoryItemViewHolder.OnItemClickListener {
    private Context context;
    LayoutInflater inflater;
    /**
     * Rows shown; replaced by a copy or by a filtered list on each setItems call.
     */
    List<Product> items;
    InventoryProductMap itemStore;
    private ItemSelectListener listener;
    /**
     * Pending count per product id; it may be null and is read through getPendingQuantity.
     */
    Map<String, Integer> quantityByProductId;
    private String query;

    /**
     * Products shown in the undo state; pendingRemovals holds the task queued on handler for each
     * one, and undo clears both entries.
     */
    List<Product> removedItems;

    private String filterKey;
    private Handler handler;
    HashMap<Product, Runnable> pendingRemovals;

    // Applies the no-CDS and reorder-level alert filters to the product list
    private List<Product> filterAvailable(ArrayList<InventoryAlert> alerts, List<Product> products) {
        boolean filterCDS;
        boolean filterReorder;

        // Returns an empty list before a store is set, since the reorder check needs each
        // product's record.
        if (itemStore == null) {
            return new ArrayList();
        }

        List<Product> filteredProducts = new ArrayList();
        // A product is kept only if both flags stay true. An alert of type 2 drops products
        // available for CDS. An alert of type 1 keeps only products whose reorder level is 0 or
        // more and whose available amount is at or below it. With neither type present, every
        // product is kept.
        for (Product product : products) {
            filterReorder = true;
            filterCDS = true;
            for (InventoryAlert alert : alerts) {
                if (alert.getFilterType() == 2 && product.isAvailableForCds()) {
                    filterCDS = false;
                }
                if (alert.getFilterType() == 1) {
                    InventoryProduct p = itemStore.getProduct(product.getProductId());
                    // E.g. quantity 4, 1 pending and level 3 give 3, which is not above 3, so
                    // filterReorder stays true and the product is kept.
                    if (p.getReorderLevel() < 0 || (p.getQuantity() - getPendingQuantity(product)) > p.getReorderLevel()) {
                        filterReorder = false;
                    } else {
                        filterReorder = true;
                    }
                }
            }
            if (filterReorder && filterCDS) {
                filteredProducts.add(product);
            }
        }
        return filteredProducts;
    }

    private int getPendingQuantity(Product item) {
        if (item == null) {
            return 0;
        }
        String giPID = item.getProductId();
        // Products without an entry, or a null map, count as 0 pending.
        if (quantityByProductId != null && quantityByProductId.containsKey(giPID)) {
            return quantityByProductId.get(giPID);
        }
        return 0;
    }

    public InventoryListAdapter(Context context) {
        // new Handler() binds to the looper of the thread that builds the adapter, so queued
        // removal tasks run there.
        handler = new Handler();
        pendingRemovals = new HashMap<>();
        items = new ArrayList<>();
        itemStore = null;
        this.context = context;
        removedItems=new ArrayList<>();
    }

    @Override
    public void onItemClick(Product item) {
        ItemSelectListener itemSelectListener = listener;
        if (itemSelectListener != null) {
            itemSelectListener.onItemSelected(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearQuery() {
        setQuery(null);
    }

    public LayoutInflater getInflater(Context ctx) {
        if (inflater == null) {
            inflater = LayoutInflater.from(ctx);
        }
        return inflater;
    }

    public String getQuery() {
        return query;
    }

    public void notifyItemForProduct(String productId) {
        for (int i = 0; i < items.size(); i++) {
            // Only the first row with this id is refreshed.
            if (((Product) items.get(i)).getProductId().equals(productId)) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public void onBindViewHolder(final InventoryItemViewHolder holder, int position) {
        final Product item = (Product) items.get(position);
        // Needs itemStore from setItems; before that, items is empty and no row is bound.
        final InventoryProduct inventoryItem = itemStore.getProduct(item.getProductId());
        holder.setItemClickListener(this);
        int notDelivered = getPendingQuantity(item);

        if (removedItems.contains(item)) {
            // we need to show the undo state of the row
            holder.itemView.setBackgroundColor(Color.RED);
            holder.contentView.setVisibility(View.GONE);
            holder.undoButton.setVisibility(View.VISIBLE);
            holder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // user wants to undo the removal, let's cancel the pending task
                    Runnable pendingRemovalRunnable = pendingRemovals.get(item);
                    pendingRemovals.remove(item);
                    if (pendingRemovalRunnable != null)
                        handler.removeCallbacks(pendingRemovalRunnable);
                    removedItems.remove(item);
                    // this will rebind the row in "normal" state
                    notifyItemChanged(items.indexOf(item));
                }
            });
        } else {
            holder.bindSelected(this.context, item, inventoryItem, notDelivered, this.filterKey, this.query);
        }

    }

    @Override
    public InventoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater(parent.getContext()).inflate(R.layout.inventory_list_item, parent, false);

        InventoryItemViewHolder inventoryItemViewHolder = new InventoryItemViewHolder(view);
        return inventoryItemViewHolder;
    }

    public void setListener(ItemSelectListener newListener) {
        listener = newListener;
    }

    public void setQuery(String q) {
        String oldQuery = query;
        query = q;
        // The query is matched as a product id: the old row and the new one are both rebound so
        // each redraws against the current query.
        if (oldQuery != null) {
            notifyItemForProduct(oldQuery);
        }
        if (query != null) {
            notifyItemForProduct(query);
        }
    }

    public boolean setItems(List<Product> products, InventoryProductMap productStore, Map<String, Integer> qcmap, String cacheKey, ArrayList<InventoryAlert> alerts) {
        itemStore = productStore;
        quantityByProductId = qcmap;
        // Without alerts the list is copied, so later changes to the caller's list don't reach the
        // adapter.
        if (alerts == null || alerts.isEmpty()) {
            items = new ArrayList<>(products);
        } else {
            items = filterAvailable(alerts, products);
        }
        filterKey = cacheKey;
        notifyDataSetChanged();
        // Returns true when nothing is left to show, e.g. when every product was filtered out.
        return items.isEmpty();
    }
}
