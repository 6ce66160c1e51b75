/*
 * Loads the inventory in two chained tasks and hands the results to subclasses. loadInventory
 * starts a session task, whose callback stores the product list and summary and then starts a
 * product count task. That task's callback stores the counts and calls onCountsLoaded, where
 * items, summary and counts are all set.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.util.Pair;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.inventory.model.InventoryProductMap;
import app.inventory.task.LoadSessionTask;
import app.inventory.task.ProductCountTask;
import app.model.Product;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import java.util.List;
import java.util.Map;

/**
 * The base class for the inventory fragments.
 * Loads the inventory and then the product counts.
 *
 */

public class InventoryListFragment extends BaseFragment {
    private static final String TAG = InventoryListFragment.class.getSimpleName();

    protected List<Product> items;
    protected Map<String, Integer> counts;
    protected InventoryProductMap summary;

    /**
     * Inventory callback structure.
     */
    Callback<Pair<List<Product>, InventoryProductMap>, Void> inventoryCallback = new SimpleCallback<Pair<List<Product>, InventoryProductMap>, Void>() {

        @Override
        public void onResult(String uniqueIdentifier, Pair<List<Product>, InventoryProductMap> inventoryUpdate) {
            // A null result counts as a failed load: an error dialog appears and the count step
            // never starts.
            if (inventoryUpdate == null) {
                showSimpleError(getString(R.string.inventory_update_error), "inventoryErrorDialog");
            } else {
                onInventoryLoaded(inventoryUpdate.first, inventoryUpdate.second);
            }
        }
    };

    private Callback<Map<String, Integer>, Void> countsCallback = new SimpleCallback<Map<String, Integer>, Void>() {
        @Override
        public void onResult(String uniqueIdentifier, Map<String, Integer> result) {
            counts = result;
            onCountsLoaded();
        }
    };

    /**
     * Both loaders skip the request when the fragment has no context, for example while detached,
     * so the chain simply stops.
     */
    private void loadCounts() {
        if (getContext() != null) {
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ProductCountTask(getContext().getApplicationContext(), null));
            builder.onSuccess(countsCallback);
            builder.setCacheable(true);
            builder.build();
        }
    }

    protected void loadInventory() {
        if (getContext() != null) {
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new LoadSessionTask(getContext().getApplicationContext()));
            builder.onSuccess(inventoryCallback);
            builder.setCacheable(true);
            builder.build();
        }
    }

    protected void onInventoryLoaded(List<Product> result, InventoryProductMap summary) {
        this.summary = summary;
        this.items = result;
        loadCounts();
    }

    /**
     * Hook that subclasses override; it runs after items, summary and counts are stored.
     */
    protected void onCountsLoaded() {

    }

    /**
     * Panes report to the host activity only in the tablet's dual-pane layout.
     */
    protected boolean isCallbackEnabled() {
        return isTablet();
    }
}
