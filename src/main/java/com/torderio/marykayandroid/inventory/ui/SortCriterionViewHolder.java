package com.torderio.marykayandroid.inventory.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.inventory.model.InventorySortOrder;

import com.torderio.marykayandroid.R;

/**
 * Displays the sort criterion that the user can select.
 */
public class SortCriterionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Interface for click handling.
     */
    public interface OnCriterionClickListener {
        /**
         * Called when the listened item is clicked.
         * @param criterion The criterion that was clicked.
         */
        void onCriterionSelected(@NonNull InventorySortOrder criterion);
    }

    protected TextView titleView;
    protected ImageView checkmarkView;

    private OnCriterionClickListener listener;
    private InventorySortOrder selectedCriterion;

    public SortCriterionViewHolder(@NonNull View itemView) {
        super(itemView);
        // The whole row is clickable, not only the title or checkmark.
        itemView.setOnClickListener(this);
        titleView = (TextView) itemView.findViewById(R.id.sort_criterion_title);
        checkmarkView = (ImageView) itemView.findViewById(R.id.sort_criterion_checkmark);
    }

    /**
     * Bind data to the criterion list item.
     * @param criterion Sort criterion to bind.
     */
    public void bind(@NonNull InventorySortOrder criterion, boolean isSelected) {
        titleView.setText(criterion.getLabel());
        // A click reports the criterion from the most recent bind.
        selectedCriterion = criterion;
        if (isSelected) {
            checkmarkView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the checkmark's space, so titles stay aligned
            // whether or not the row is selected.
            checkmarkView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the listener for click handling.
     * @param listener The listener to set.
     */
    public void setListener(OnCriterionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View dontCare) {
        // Without a listener, clicks are ignored.
        if (listener != null) {
            listener.onCriterionSelected(selectedCriterion);
        }
    }
}
