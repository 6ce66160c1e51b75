/*
 * Hosts the inventory list and switches it between list, search, filter and sort modes, with a
 * product detail pane on tablets. On phones only the list fragment fills a single content frame.
 * On tablets the left pane holds the list or the active action fragment, and the right pane holds
 * an empty state or the detail fragment. Child fragments report through InventoryCallback:
 * onListLoaded changes mode and applies sort and filters, and onProductLoaded opens or clears the
 * detail pane. sortMode, filterList and currentMode hold the state these callbacks share.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.customers.ui.views.LayoutResourceFragment;

import app.inventory.model.InventoryAlert;
import app.inventory.model.InventoryProduct;
import app.inventory.model.InventorySortOrder;
import app.model.Product;

import java.util.ArrayList;

/**
 * Inventory List Activity.
 * Wraps the {@link InventoryFragment} and, on tablets, the search, filter, sort and detail panes.
 */
public class InventoryActivity extends BaseActivity implements InventoryCallbackFragment.InventoryCallback {
    private InventoryFragment inventoryFragment;
    /**
     * Filters last reported through onListLoaded; null until the first report, and passed as-is to
     * new filter and sort fragments.
     */
    protected ArrayList<InventoryAlert> filterList;
    private Toolbar toolBar;

    private String backStackTag = "fragTransactionShowInventoryDetails";

    /**
     * Sort id last reported by a child fragment; every new search, filter or sort fragment starts
     * from it.
     */
    private int sortMode = InventorySortOrder.NAME_ASCENDING.getId();

    // 1 = list, 2 = search, 3 = filter, 4 = sort
    private int currentMode = 1;

    /**
     * Mode 1 reuses the list fragment found under the "inventoryFragment" tag, or creates one with
     * an empty filter list and registers this activity as its filter listener; either way the
     * inventoryFragment field is refreshed. Modes 2 to 4 always build a new fragment from the
     * stored sort and filters, and any other mode gives null.
     */
    private Fragment createFragment(int mode) {
        inventoryFragment = (InventoryFragment) getSupportFragmentManager().findFragmentByTag("inventoryFragment");

        switch (mode) {
            case 1:
                if (inventoryFragment == null) {
                    inventoryFragment = InventoryFragment.newInstance(sortMode, mode, new ArrayList<InventoryAlert>());
                    inventoryFragment.setOnFilterListener(this);
                } else {
                    inventoryFragment.setMode(mode);
                }
                return inventoryFragment;
            case 2:
                return InventorySearchFragment.newInstance(sortMode);
            case 3:
                return InventoryFilterFragment.newInstance(sortMode, filterList);
            case 4:
                return SortFragment.newInstance(sortMode, filterList);
        }
        return null;
    }

    private void setupToolbar() {
        toolBar = (Toolbar) findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();
        if (null != toolBar && null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            TextView title = (TextView) toolBar.findViewById(R.id.tool_bar_title);
            title.setText(getResources().getString(R.string.inventory_screen_title));
            title.setVisibility(View.VISIBLE);
            ImageView logo = (ImageView) toolBar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);
            TextView helloMessage = (TextView) toolBar.findViewById(R.id.tool_bar_hello_msg);
            helloMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until setupToolbar has found the toolbar. Mode 3 and unknown modes fall through
     * and leave the toolbar unchanged.
     */
    private void updateToolbar(int mode) {
        if (null != toolBar) {
            TextView title = (TextView) toolBar.findViewById(R.id.tool_bar_title);
            ActionBar actionBar = getSupportActionBar();
            if (null != actionBar) {
                switch (mode) {
                    case 1:
                        // With no search query in the list, the default up indicator (resource 0)
                        // and the screen title show. With a query, a close icon and the edit title
                        // show. The options menu is rebuilt so its items match.
                        if (null == inventoryFragment || null == inventoryFragment.getSearchQuery()) {
                            actionBar.setHomeAsUpIndicator(0);
                            title.setText(getString(R.string.inventory_screen_title));
                            title.setVisibility(View.VISIBLE);
                            if (null != inventoryFragment)
                                invalidateOptionsMenu();
                        } else {
                            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                            title.setText(getString(R.string.inventory_edit_title));
                            title.setVisibility(View.VISIBLE);
                            invalidateOptionsMenu();
                        }
                        break;
                    case 2:
                        title.setVisibility(View.GONE);
                        actionBar.setHomeAsUpIndicator(0);
                        break;
                    case 4:
                        title.setText(getString(R.string.inventory_sort_title));
                        title.setVisibility(View.VISIBLE);
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                        break;
                }
            }
        }
    }


    @Override
    public void onRefreshRequested() {
        // The list is looked up in the left pane, so this acts only in the dual-pane layout;
        // otherwise the lookup is null and the request is dropped.
        InventoryFragment fragment = (InventoryFragment) getSupportFragmentManager().findFragmentById(R.id.left_pane);
        if (fragment != null) {
            fragment.loadInventory();
        }
    }

    @Override
    public void onInventoryChanged(InventoryProduct inventoryProduct) {
        InventoryFragment fragment = (InventoryFragment) getSupportFragmentManager().findFragmentById(R.id.left_pane);
        if (fragment != null) {
            fragment.onItemsLoaded(inventoryProduct);
        }
    }

    @Override
    public void onListLoaded(int mode, int sort, ArrayList<InventoryAlert> alerts, boolean shouldDeleteZeroItems) {
        sortMode = sort;
        filterList = alerts;
        if (mode == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // For example, leaving sort mode 4 removes the fragment tagged "sort", then the kept
            // list fragment is re-sorted by the chosen id with the new filters.
            if (currentMode != 1) {
                Fragment fragment = fragmentManager.findFragmentByTag(getFragmentTag(currentMode));
                if (null != fragment) {
                    transaction.remove(fragment);
                    transaction.commit();
                }
            }
            inventoryFragment = (InventoryFragment) createFragment(mode);
            if (null != inventoryFragment) {
                inventoryFragment.applyFilterAndSort(sortMode, alerts, shouldDeleteZeroItems);
            }
        } else {
            // Entering search, filter or sort adds the new fragment to the left pane under its
            // mode's tag and resets the right pane to the empty state, so no stale detail stays
            // beside it.
            getSupportFragmentManager().beginTransaction().add(R.id.left_pane, createFragment(mode), getFragmentTag(mode)).commit();
            getSupportFragmentManager().beginTransaction().replace(R.id.right_pane, LayoutResourceFragment.newInstance(R.layout.inventory_dual_pane_empty_state), "empty_state").commit();
        }

        updateToolbar(mode);
        currentMode = mode;
    }

    @Override
    public void onBackPressed() {
        // Pops back to and including the entry pushed by onProductLoaded. When that succeeds, the
        // list refreshes with auto-sync off and the toolbar is restored. If there is nothing to
        // pop, or no list fragment yet, the default back handling runs.
        if (inventoryFragment != null && getSupportFragmentManager().popBackStackImmediate(backStackTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            inventoryFragment.setAutoSync(false);
            inventoryFragment.refreshInventory();
            updateToolbar(currentMode);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restore the fragments already exist, so only the field is refetched by tag. The
        // tablet list goes through createFragment, which registers the filter listener, while the
        // phone list is created directly.
        if (savedInstanceState == null) {
            if (isTablet()) {
                getSupportFragmentManager().beginTransaction().add(R.id.left_pane, createFragment(1) , "inventoryFragment").commit();
                getSupportFragmentManager().beginTransaction().add(R.id.right_pane, LayoutResourceFragment.newInstance(R.layout.inventory_dual_pane_empty_state), "empty_state").commit();
            } else {
                inventoryFragment = InventoryFragment.newInstance(sortMode, currentMode, new ArrayList<InventoryAlert>());
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, inventoryFragment, "inventoryFragment").commit();
            }
        } else {
            inventoryFragment = (InventoryFragment) getSupportFragmentManager().findFragmentByTag("inventoryFragment");
        }

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // On tablets, up in search, filter or sort mode returns to the list with the
                // stored sort and filters and no zero-quantity deletion; in list mode, as on
                // phones, it acts like back.
                if (isTablet()) {
                    if (currentMode != 1) {
                        onListLoaded(1, sortMode, filterList, false);
                    } else {
                        onBackPressed();
                    }
                } else {
                    onBackPressed();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        // The tablet branches in this class place fragments in left_pane and right_pane, the
        // containers of the dual-pane layout chosen here.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            return R.layout.base_dual_pane_activity_no_fab;
        } else {
            return R.layout.base_activity_no_fab;
        }
    }

    @Override
    public void onProductLoaded(Product selectedProduct) {
        // A selected product opens its detail fragment in the right pane, and the replacement is
        // pushed under backStackTag so back closes it. With no product, the left-pane list is
        // re-sorted by name ascending with the stored filters and the empty state returns;
        // sortMode itself is not changed.
        if (selectedProduct != null) {
            InventoryDetailFragment fragment = InventoryDetailFragment.newInstance(selectedProduct.getProductId(), selectedProduct.getPartNumber());
            fragment.setCallback(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.right_pane, fragment, "item_detail").addToBackStack(backStackTag).commit();
            updateToolbar(currentMode);
        } else {
            ((InventoryFragment) getSupportFragmentManager().findFragmentById(R.id.left_pane)).applyFilterAndSort(InventorySortOrder.NAME_ASCENDING.getId(), filterList, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.right_pane, LayoutResourceFragment.newInstance(R.layout.inventory_dual_pane_empty_state), "empty_state").commit();
        }

    }

    /**
     * Gives the tag each mode's fragment is added under, so onListLoaded can find it again;
     * unknown modes give null.
     */
    private String getFragmentTag(int mode) {
        switch (mode) {
            case 1:
                return "inventoryFragment";
            case 3:
                return "filter";
            case 2:
                return "search";
            case 4:
                return "sort";
        }
        return null;
    }
}
