/*
 * Lists every InventorySortOrder as a row, marks the one whose id equals the mode given at
 * construction, and passes row clicks on to a SortSelectionListener. Each holder is wired to this
 * adapter once, when it is created, and the adapter forwards the chosen order only if a listener
 * is set.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.inventory.model.InventorySortOrder;

import com.torderio.marykayandroid.R;

import java.util.Arrays;
import java.util.List;

public class SortAdapter extends RecyclerView.Adapter<SortCriterionViewHolder> implements SortCriterionViewHolder.OnCriterionClickListener{

    private int selectedSortMode;
    private SortSelectionListener listener;
    /**
     * Rows follow the enum's declaration order.
     */
    private List<InventorySortOrder> sortModes = Arrays.asList(InventorySortOrder.values());

    public interface SortSelectionListener {
        void onSortSelected(InventorySortOrder order);
    }

    public SortAdapter(Context context, int selectedSortMode) {
        this.selectedSortMode = selectedSortMode;
    }

    @Override
    public SortCriterionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the item root's layout_ attributes are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inventory_sort_item, parent, false);
        SortCriterionViewHolder holder = new SortCriterionViewHolder(view);
        // Set at creation rather than on bind, since every holder reports to this same adapter.
        holder.setListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(SortCriterionViewHolder holder, int position) {
        InventorySortOrder criterion = sortModes.get(position);
        // Selection is decided by comparing ids, so a mode that matches no order marks no row.
        holder.bind(criterion, criterion.getId() == selectedSortMode);
    }

    @Override
    public int getItemCount() {
        return sortModes != null ? sortModes.size() : 0;
    }


    @Override
    public void onCriterionSelected(InventorySortOrder criterion) {
        if (listener != null) {
            listener.onSortSelected(criterion);
        }
    }

    public void setListener(SortSelectionListener listener) {
        this.listener = listener;
    }
}
