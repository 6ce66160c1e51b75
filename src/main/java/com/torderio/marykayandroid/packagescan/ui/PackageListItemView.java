/*
 * Inflates the package_scan_list_item layout into this FrameLayout and writes a product name and
 * quantity into two child text views. All three constructors run the same inflation, so the view
 * works whether it is built in code or from XML.
 */
package com.torderio.marykayandroid.packagescan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torderio.marykayandroid.R;

public class PackageListItemView extends FrameLayout {

    TextView nameView;
    TextView quantityView;

    public PackageListItemView(Context context) {
        super(context);
        setUpView(context);
    }

    public PackageListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView(context);
    }

    public PackageListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpView(context);
    }

    /**
     * The layout is attached to this view (attachToRoot true), so findViewById searches the
     * children just inflated. The fields stay null until this runs, so the setters depend on it.
     */
    private void setUpView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.package_scan_list_item, this, true);
        nameView = findViewById(R.id.package_item_name);
        quantityView = findViewById(R.id.package_item_quantity);
    }

    /**
     * Set the product name.
     *
     * @param name product name.
     */
    public void setName(String name) {
        nameView.setText(name);
    }

    /**
     * Set the quantity of the product.
     *
     * @param quantity product quantity.
     */
    public void setQuantity(int quantity) {
        // String.valueOf is needed because setText(int) would treat the number as a string
        // resource id. A quantity of 3 shows as "3".
        quantityView.setText(String.valueOf(quantity));
    }
}
