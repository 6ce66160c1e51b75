/*
 * Lets the host activity receive inventory events through the list fragment. On attach it adopts
 * the activity as its InventoryCallback, but only when callbacks are enabled and the activity
 * implements the interface. It turns on the options menu only to empty it.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import app.model.Product;
import app.inventory.model.InventoryAlert;
import app.inventory.model.InventoryProduct;

import java.util.ArrayList;

public class InventoryCallbackFragment extends InventoryListFragment {
    protected InventoryCallback callback;

    public interface InventoryCallback {
        void onInventoryChanged(InventoryProduct inventoryProduct);

        void onListLoaded(int itemCount, int filteredCount, ArrayList<InventoryAlert> alerts, boolean filtered);

        void onProductLoaded(Product product);

        void onRefreshRequested();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When either check fails, callback stays null, so every use of it needs a null check.
        if (isCallbackEnabled() && (getActivity() instanceof InventoryCallback)) {
            callback = (InventoryCallback) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }
}
