package com.torderio.marykayandroid.customers.ui;

import com.torderio.marykayandroid.customers.ui.views.AddPostalAddressEditTextLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the postal address rows of a form so that their primary flags stay consistent when one row
 * is toggled or a row is removed.
 */
public class PostalAddressViewManager {

    /**
     * Rows in insertion order; the first entry is the one promoted to primary after a removal
     * leaves none.
     */
    List<AddPostalAddressEditTextLayout> mViewList = new ArrayList<AddPostalAddressEditTextLayout>();

    public void addLayout(AddPostalAddressEditTextLayout layout) {
        mViewList.add(layout);
    }

    public void updatePrimaryState(AddPostalAddressEditTextLayout assignedAddressEditTextLayout) {

        Iterator<AddPostalAddressEditTextLayout> layoutIterator = mViewList.iterator();
        AddPostalAddressEditTextLayout curTextLayout = null;

        while (layoutIterator.hasNext()) {
            curTextLayout = layoutIterator.next();

            // Rows are compared with equals, so the assigned row itself is left as it is.
            if (! curTextLayout.equals(assignedAddressEditTextLayout)) {
                // Every other row takes the opposite of the assigned row's primary state.
                curTextLayout.setIsPrimary(!assignedAddressEditTextLayout.isPrimaryChecked(), false);
            }

        }

    }

    public void removeLayout(AddPostalAddressEditTextLayout toBeRemovedView) {

        {
            String message = "mViewList.size():" + mViewList.size(); // DEBUG
        }
        // Removing a row that is not in the list leaves it unchanged, but the check below still
        // runs.
        mViewList.remove(toBeRemovedView);

        /**
         * The code below makes sure that the-"next-available-row-to-be-primary
         * state" is satisfied (just after removing the primary view).
         */
        {
            String message = "mViewList.size():" + mViewList.size(); // DEBUG
            boolean isAlreadyPrimary = false;
            Iterator<AddPostalAddressEditTextLayout> layoutIterator = mViewList.iterator();
            AddPostalAddressEditTextLayout curTextLayout = null;

            while (layoutIterator.hasNext()) {
                curTextLayout = layoutIterator.next();

                if (curTextLayout.isPrimaryChecked()) {
                    isAlreadyPrimary = true;
                }
            }
            // Example: rows A (primary), B, C; removing A leaves B and C with none checked, so B
            // becomes primary. An empty list is left as it is.
            if (!isAlreadyPrimary && mViewList.size() > 0) {
                    mViewList.get(0).setIsPrimary(true, false); // the first available row in the remaining list.
            }
        }

    }
}
