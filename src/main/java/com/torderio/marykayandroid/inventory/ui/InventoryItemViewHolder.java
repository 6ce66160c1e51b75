package com.torderio.marykayandroid.inventory.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.inventory.model.InventoryProduct;
import app.model.Product;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.catalog.ui.ColorGridLayout;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Row for one product in the inventory list. A click anywhere on the row reports the bound product
 * to the listener set through setItemClickListener.
 */
public class InventoryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * The child views.
     */
    private final TextView descriptionView;
    private final ColorGridLayout imageGrid;
    private final TextView plusView;
    private final View thresholdWarning;
    private final ImageView noCdsIcon;
    /**
     * Each bind tags this view with the product id, and bindSelected sets its selected state.
     */
    private View itemLayout;

    /**
     * Interface for click event handler.
     */
    public interface OnItemClickListener {
        /**
         * Called when the item is clicked.
         * @param item The clicked item.
         */
        void onItemClick(@NonNull Product item);
    }

    private OnItemClickListener listener;
    /**
     * Public so the owner can reach the content area and undo button directly; this class never
     * changes either of them.
     */
    public View contentView;

    /**
     * The item to display.
     */
    private Product item;

    /** Text to filter. */
    private String filterText;

    public Button undoButton;

    public InventoryItemViewHolder(@NonNull View itemView) {
        super(itemView);
        itemLayout = itemView.findViewById(R.id.inventory_item_layout);
        imageGrid = (ColorGridLayout) itemView.findViewById(R.id.inventory_item_image);
        descriptionView = (TextView) itemView.findViewById(R.id.inventory_item_description);
        plusView = (TextView) itemView.findViewById(R.id.inventory_item_plus);
        thresholdWarning = itemView.findViewById(R.id.inventory_item_threshold_warning);
        noCdsIcon = (ImageView) itemView.findViewById(R.id.inventory_list_nocds);
        itemView.setOnClickListener(this);

        contentView = itemView.findViewById(R.id.inventory_list_item_content);
        undoButton = (Button) itemView.findViewById(R.id.undo_button);
    }

    private static int getColor(@NonNull Context context, @ColorRes int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * Bind the image from the {@link Product} item.
     * @param item The item containing the image data.
     */
    private void bindImage(@Nullable Product item) {
        // A null item leaves the grid exactly as the previous bind left it.
        if (item != null) {
            // Swatches show only when the product has a shade name and at least one shade color.
            // Otherwise the grid is hidden, so a recycled row does not keep another product's
            // colors.
            if (TextUtils.isEmpty(item.getShadeName())) {
                imageGrid.setVisibility(View.GONE);
            } else {
                int[] colors = item.getShadeColorInts();
                if (colors.length == 0) {
                    imageGrid.setVisibility(View.GONE);
                } else {
                    imageGrid.setColorGrid(colors);
                    imageGrid.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Bind the description from the {@link Product} item.
     * @param context the context to work with.
     * @param item The item to work with.
     */
    private void bindDescription(@NonNull Context context, @NonNull Product item) {
        // The price is always formatted as US currency, whatever the device locale. For example,
        // 18.5 becomes "$18.50".
        String price = NumberFormat.getCurrencyInstance(Locale.US).format(item.getPrice());
        // Both parts go through Html.fromHtml, so entities in names render as characters. The
        // leading &nbsp; becomes a non-breaking space between the name and this tail.
        Spanned priceDescr = Html.fromHtml(
            "&nbsp;" + (TextUtils.isEmpty(item.getShadeName()) ? "" : item.getShadeName())
                + " #" + item.getDisplayPartNumber() + " " + price);
        Spanned fullDescription = (Spanned) TextUtils.concat(
                Html.fromHtml(item.getFullDisplayName()),
                priceDescr
        );
        // The styled range is measured back from the end, so it covers exactly the shade, part
        // number and price tail. For example, a 20-char name with a 15-char tail gives range
        // 20..35, however the name's HTML changed its length.
        int priceStart = fullDescription.length() - priceDescr.length();
        int priceEnd = fullDescription.length();
        Spannable spannable = new SpannableString(fullDescription);
        spannable.setSpan(new RelativeSizeSpan(0.75f), priceStart, priceEnd, 0);
        spannable.setSpan(new ForegroundColorSpan(getColor(context, R.color.mk_gray02)),
            priceStart, priceEnd, 0);

        // If the search filter matches the text, boldface it.
        if (!TextUtils.isEmpty(filterText)) {
            // The match ignores case, and only the first occurrence is bolded. It can fall inside
            // the smaller gray price tail; both styles then apply.
            int filterStart = fullDescription.toString().toLowerCase().indexOf(filterText.toLowerCase());
            if (filterStart > -1) {
                int filterEnd = filterStart + filterText.length();
                spannable.setSpan(new StyleSpan(Typeface.BOLD), filterStart, filterEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        descriptionView.setText(spannable);
    }

    /**
     * Bind data to the view holder.
     * @param context The context to work with.
     * @param item The item to work with.
     * @param inventoryItem The inventory list item to work with.
     * @param plusModifier The amount subtracted from the item's quantity.
     * @param filter The filter text to match and boldface in the item's description.
     */
    public void bind(
            @NonNull Context context,
            @NonNull Product item,
            @Nullable InventoryProduct inventoryItem,
            int plusModifier,
            @Nullable String filter
    ) {
        descriptionView.setText(item.getFullDisplayName() + " " + item.getPrice());
        bindImage(item);
        // Must be set before bindDescription, which reads it to bold the match.
        this.filterText = filter;
        bindDescription(context, item);
        // onClick reports this stored product, so it must be updated on every bind.
        this.item = item;
        itemLayout.setTag(item.getProductId());

        if (inventoryItem != null) {
            // Set up notification icons if required.
            if (item.isAvailableForCds()) {
                noCdsIcon.setVisibility(View.GONE);
            } else {
                noCdsIcon.setVisibility(View.VISIBLE);
            }
            // The shown count is the stock quantity minus plusModifier. For example, quantity 5
            // and modifier 2 show "3"; the result can go below zero.
            int plus = inventoryItem.getQuantity() - plusModifier;
            plusView.setText(Integer.toString(plus));
            // A negative reorder level turns the warning off. Otherwise it shows when the count is
            // at or below the level: level 3 with count 3 shows it.
            if (inventoryItem.getReorderLevel() >= 0 && plus <= inventoryItem.getReorderLevel()) {
                thresholdWarning.setVisibility(View.VISIBLE);
            } else {
                thresholdWarning.setVisibility(View.GONE);
            }
        } else {
            // With no inventory record, the row shows the plus label and no warning. The no-CDS
            // icon is hidden.
            noCdsIcon.setVisibility(View.GONE);
            plusView.setText(R.string.inventory_plus);
            thresholdWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Bind selected state to the view holder.
     * @param context The context to work with.
     * @param item The item to work with.
     * @param inventoryItem The inventory list item to work with.
     * @param plusModifier The amount subtracted from the item's quantity.
     * @param filter The filter text to match and boldface in the item's description.
     * @param selected The id of the selected product.
     */
    public void bindSelected(
            @NonNull Context context,
            @NonNull Product item,
            @Nullable InventoryProduct inventoryItem,
            int plusModifier,
            @Nullable String filter,
            @Nullable String selected
    ) {
        bind(context, item, inventoryItem, plusModifier, filter);
        // Both branches set the state so a recycled row never stays highlighted. A null selected
        // id compares unequal and deselects the row.
        if (item.getProductId().equals(selected)) {
            itemLayout.setSelected(true);
        } else {
            itemLayout.setSelected(false);
        }
    }

    /**
     * Set the item click listener for the view holder.
     * @param listener The listener to include for the view holder.
     */
    public void setItemClickListener(@Nullable OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Clicks with no listener, or before the first bind, are ignored.
        if (listener != null && item != null) {
            listener.onItemClick(item);
        }
    }
}
