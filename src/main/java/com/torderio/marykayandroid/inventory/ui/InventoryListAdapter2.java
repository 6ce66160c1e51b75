/*
 * Shows a product list under a single sticky header and hands each row its product, its pricing
 * entry, a highlight index and the current query for binding. The owner pushes a whole new data
 * set through updateProducts, which replaces every value used in onBindViewHolder and redraws all
 * rows. Until the first push the list is empty, so no row is bound. Row clicks come back to this
 * adapter, which is every holder's click listener, and are passed on to the ItemSelectListener if
 * one is set.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.inventory.model.InventoryProduct;
import app.inventory.model.InventoryProductMap;
import app.model.Product;
import app.search.model.SearchResultItem;

import common.widget.stickyheaders.StickyHeaderAdapter;

import com.torderio.marykayandroid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A basic adapter for the inventory item list
 */
public class InventoryListAdapter2 extends RecyclerView.Adapter<InventoryItemViewHolder> implements StickyHeaderAdapter<InventoryListAdapter2.InventoryHeaderViewHolder>, InventoryItemViewHolder.OnItemClickListener {

    /**
     * Starts empty, so getItemCount is 0 until updateProducts supplies data.
     */
    List<Product> products = new ArrayList<>();
    LayoutInflater inflater;
    InventoryProductMap pricing = null;
    private Context context;
    /**
     * Keyed by product ID, not by name; set by updateProducts.
     */
    Map<String, Integer> indexByName;
    private ItemSelectListener itemListener;
    private String query;

    public InventoryListAdapter2(Context context) {
        this.context = context;
    }

    /**
     * Looks the product's ID up in indexByName; a null product, a null map or an ID missing from
     * the map all give 0.
     */
    private int getHighlightIndex(Product product) {
        if (product != null) {
            String name = product.getProductId();
            if (indexByName != null && indexByName.containsKey(name)) {
                return indexByName.get(name);
            }
        }
        return 0;
    }

    @Override
    public void onItemClick(Product product) {
        if (itemListener != null) {
            itemListener.onItemSelected(product);
        }
    }

    /**
     * Every position returns the same id, so the decoration draws one header over the whole list,
     * labelled in onBindHeaderViewHolder from the same resource.
     */
    @Override
    public long getHeaderId(int i) {
        return SearchResultItem.SearchItemType.PRODUCT.getLabelResId();
    }

    public class InventoryHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerText;
        public InventoryHeaderViewHolder(FrameLayout itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.header_text_view);
        }
    }

    /**
     * Lazily creates and caches the layout inflater.
     */
    public LayoutInflater getInflater(Context context) {
        // The inflater comes from the first context passed in and is reused on later calls, even
        // if a different context is given.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }


    @Override
    public void onBindHeaderViewHolder(InventoryHeaderViewHolder holder, int position) {
        holder.headerText.setText(context.getString(SearchResultItem.SearchItemType.PRODUCT.getLabelResId()));
    }

    @Override
    public void onBindViewHolder(InventoryItemViewHolder holder, int position) {
        Product product = products.get(position);
        // Pricing is looked up by the same product ID that getHighlightIndex uses.
        InventoryProduct inventoryProduct = pricing.getProduct(product.getProductId());
        // Set on every bind so recycled holders also report clicks to this adapter.
        holder.setItemClickListener(this);
        int index = getHighlightIndex(product);
        holder.bind(context, product, inventoryProduct, index, query);
    }

    @Override
    public InventoryHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The list_header layout's root must be a FrameLayout or this cast fails.
        FrameLayout item = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
        return new InventoryHeaderViewHolder(item);
    }

    @Override
    public InventoryItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = getInflater(viewGroup.getContext());
        View view = inflater.inflate(R.layout.inventory_list_item, viewGroup, false);
        return new InventoryItemViewHolder(view);
    }


    public void setItemListener(ItemSelectListener itemListener) {
        this.itemListener = itemListener;
    }

    public void updateProducts(List<Product> products, InventoryProductMap pricing, Map<String, Integer> productIds, String query) {
        // Copied so later changes to the caller's list don't alter the rows this adapter reports.
        this.products = new ArrayList<>(products);
        this.pricing = pricing;
        indexByName = productIds;
        this.query = query;
        // Redraws everything, since the entire data set may differ.
        notifyDataSetChanged();
    }
}
