/*
 * AppCompat spinner whose OnItemSelectedListener is also called when the item that is already
 * selected is chosen again. Both setSelection overloads note whether the requested position equals
 * the current one before delegating to the base class. In that case they call the listener
 * themselves with the selected view, position and id.
 */
package com.torderio.marykayandroid.core.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class SameItemSelectionHandlingSpinner extends AppCompatSpinner {

    public SameItemSelectionHandlingSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SameItemSelectionHandlingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SameItemSelectionHandlingSpinner(Context context) {
        super(context);
    }

    @Override
    public void setSelection(int position) {
        // The comparison must happen before super.setSelection changes the selected position. With
        // current position 2, a request for 2 gives true; a request for 3 gives false and leaves
        // the notification to the base class.
        boolean sameItem = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameItem) {
            // Spinner does not call back setOnItemSelectedListener
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(
                        this,
                        getSelectedView(),
                        position,
                        getSelectedItemId()
                );
            }
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Same check as the one-argument overload, made before the base call for the same reason.
        boolean sameItem = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameItem) {
            // Spinner does not call back setOnItemSelectedListener
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(
                        this,
                        getSelectedView(),
                        position,
                        getSelectedItemId()
                );
            }
        }
    }
}
