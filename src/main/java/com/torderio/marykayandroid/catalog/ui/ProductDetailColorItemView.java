/*
 * Compound view for one shade row. Every constructor inflates its layout, and setters fill the
 * name, inventory count, badges, dividers, colour swatches and order-quantity incrementer. A click
 * on the inventory count sends the row's product id and part number, joined by '%', to the
 * listener set through setInventoryBadgeListener. The visibility setters differ: the low-inventory
 * warning and an empty colour grid use INVISIBLE and keep their space, while the no-cds badge uses
 * GONE.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.ExpandableValueIncrementerView;

public class ProductDetailColorItemView extends FrameLayout implements View.OnClickListener {

    private TextCallback inventoryBadgeListener;
    private TextView colorName;
    private TextView inventoryCountView;
    private View noCdsBadge;
    private View lowInventoryWarning;
    private ColorGridLayout colorGrid;
    private View colorGridParent;
    private ExpandableValueIncrementerView incrementer;
    private View divider;
    private View leftDivider;
    private String productId;
    private String partNumber;

    public ProductDetailColorItemView(Context context) {
        super(context);
        setUpView(context);
    }

    public ProductDetailColorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView(context);
    }

    public ProductDetailColorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpView(context);
    }

    /**
     * attachToRoot true makes the layout's views children of this FrameLayout, so the findViewById
     * calls below can reach them.
     */
    private void setUpView(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.product_detail_shade_container, this, true);

        colorName =
                (TextView) findViewById(R.id.color_name);
        inventoryCountView = (TextView) findViewById(R.id.color_inventory_count);
        // Only the count view reacts to clicks, not the whole row.
        inventoryCountView.setOnClickListener(this);
        noCdsBadge = findViewById(R.id.badge_no_cds);
        lowInventoryWarning = findViewById(R.id.inventory_item_threshold_warning);
        colorGrid = (ColorGridLayout) findViewById(R.id.color_grid);
        colorGridParent = findViewById(R.id.color_grid_parent_container);
        incrementer = (ExpandableValueIncrementerView) findViewById(R.id.item_color_order_total);
        leftDivider = findViewById(R.id.left_divider);
        divider = findViewById(R.id.divider);
    }

    public ExpandableValueIncrementerView getIncrementer() {
        return incrementer;
    }

    @Override
    public void onClick(View view) {
        // With no listener set the click does nothing. A product id or part number never set would
        // appear as "null" in the message.
        if (inventoryBadgeListener != null) {
            // Product id and part number are passed joined by '%'
            inventoryBadgeListener.onUserAction(productId + "%" + partNumber);
        }
    }

    /**
     * An empty array hides the whole grid container but keeps its space. A later non-empty call
     * fills the grid and makes the container visible again.
     */
    public void setColorGrid(int... colors) {
        if (colors.length == 0) {
            colorGridParent.setVisibility(View.INVISIBLE);
        } else {
            colorGridParent.setVisibility(View.VISIBLE);
            colorGrid.setColorGrid(colors);
        }
    }

    public void setColorName(CharSequence name) {
        colorName.setText(name);
    }

    public void setDividerVisibility(int visible) {
        divider.setVisibility(visible);
    }

    public void setIncrementerListener(ExpandableValueIncrementerView.IncrementListener incrementListener,
                                       String skuId, String brand) {
        // findViewById gives null when the layout has no such view, and then the listener and the
        // total are ignored.
        if (incrementer != null) {
            incrementer.setListener(incrementListener, skuId, brand);
        }
    }

    public void setIncrementerTotal(int total) {
        if (incrementer != null) {
            incrementer.setTotal(total);
        }
    }

    /**
     * onClick reads the stored ids, so call this again whenever the row shows another shade.
     */
    public void setInventoryBadgeListener(TextCallback listener, String productId, String partNumber) {
        inventoryBadgeListener = listener;
        this.productId = productId;
        this.partNumber = partNumber;
    }

    public void setInventoryCount(String count) {
        inventoryCountView.setText(count);
    }

    public void setLeftDividerVisibility(int visible) {
        leftDivider.setVisibility(visible);
    }

    /**
     * false hides the warning with INVISIBLE, so the row keeps its layout.
     */
    public void setLowInventoryWarning(boolean showWarning) {
        int visibility = showWarning ? VISIBLE : INVISIBLE;
        lowInventoryWarning.setVisibility(visibility);
    }

    /**
     * The flag is inverted: true hides the badge with GONE, and false shows it. Example:
     * setNoCdsVisibility(false) makes the badge visible.
     */
    public void setNoCdsVisibility(boolean noCds) {
        if (!noCds) {
            noCdsBadge.setVisibility(VISIBLE);
        } else {
            noCdsBadge.setVisibility(GONE);
        }
    }
}
