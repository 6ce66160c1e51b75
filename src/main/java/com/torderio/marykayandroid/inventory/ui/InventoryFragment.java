/*
 * Shows the inventory list and runs its sort, filter, search, zero-quantity deletion and detail
 * flows. Sorting runs as a tagged task through AgentHub, and the task's callback fills the adapter
 * and decides between the list and the empty view. On phones, sort, filter and search open an
 * InventoryActionActivity and return through onActivityResult. On tablets, the same actions go to
 * the registered InventoryCallback instead. The fields sortMode, filters and mode are shared by
 * these paths, and dataLoaded stays false until a list has been shown, which keeps the
 * replenishment order screen closed until then.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.base.ServiceLocator;
import app.model.Product;
import app.inventory.model.InventoryAlert;
import app.inventory.model.InventoryProduct;
import app.inventory.model.InventorySortOrder;
import app.inventory.task.AuthCheckTask;
import app.inventory.task.ProductDetailTask;
import app.inventory.task.ProductSorter;
import app.inventory.ui.InventoryController;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.orders.ui.ReplenishmentOrderActivity;
import com.torderio.marykayandroid.packagescan.ui.PackageScanActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Works on summary, items and counts, which it uses but does not declare, and acts as the
 * adapter's ItemSelectListener so that row taps come back to onItemSelected.
 */
public class InventoryFragment extends InventoryListFragment
        implements ItemSelectListener {
    private static final String TAG = InventoryFragment.class.getSimpleName();
    private static final String ARGS_SORT_MODE = "args_sort_mode";
    private static final String ARGS_MODE = "args_mode";
    public static final String ARG_FILTER = "argFilter";
    private static final String SORT_MODE = "inventorySortMode";
    /**
     * Boolean extra in the result for request 2340; when true, the zero-quantity items are purged
     * before the list is redrawn.
     */
    private static final String DELETE_ZERO_QUANTITY = "delete_zero_quantity";
    /**
     * Extras read back from the item detail result; a non-empty product id triggers a reload of
     * that product from the database.
     */
    static final String UPDATED_PRODUCT_ID = "updated_item_product_id";
    static final String UPDATED_PART_NUMBER = "updated_item_part_number";
    static final int REQUEST_CODE_LAUNCH_SORT = 2341;
    static final int REQUEST_CODE_ITEM_DETAILS = 2342;

    /**
     * mode is 1 by default and is set to this value when search is chosen in the menu;
     * onCountsLoaded reads it to pick which empty view to show.
     */
    private static final int MODE_SEARCH = 2;

    private RecyclerView recyclerView;
    private InventoryListAdapter adapter;
    private TextView searchResultsEmptyView;
    private View progressView;
    private View rootView;
    private Menu menu;
    private View emptyStateView;
    private View emptySearchResultsView;
    private View emptyStateImageView;
    /**
     * Set only after a list has been handed to the adapter; openReplenishmentOrder does nothing
     * until it is true.
     */
    private boolean dataLoaded = false;
    private LoadingIconController heartLoadingIcon;

    /**
     * Used only on the tablet path; every call to it is null-checked, so with no listener set,
     * tablet actions and selections do nothing.
     */
    private InventoryCallbackFragment.InventoryCallback onFilterListener;
    /**
     * Replaced wholesale from arguments, from activity results or from applyFilterAndSort; the
     * close button clears it in place, so the cleared list is the same object whoever passed it
     * in.
     */
    public ArrayList<InventoryAlert> filters;
    private InventorySortOrder sortMode = InventorySortOrder.NAME_ASCENDING;
    private View filterContainer;
    private TextView sortTitle;
    private TextView filterTitle;
    private int mode = 1;

    /**
     * Puts the sort back to name ascending and hides the header, but leaves filterTitle and
     * filters untouched; the check covers calls made before onCreateView has found the views.
     */
    private void resetSort() {
        sortMode = InventorySortOrder.NAME_ASCENDING;

        if (filterContainer != null) {
            filterContainer.setVisibility(View.GONE);
            sortTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Removes only the first product in the summary whose id matches; the iterator's own remove is
     * used so the loop can delete while it iterates.
     */
    private void removeItemFromCache(String productId) {
        Iterator<InventoryProduct> iter = summary.getProducts().iterator();
        while (iter.hasNext()) {
            InventoryProduct product = iter.next();
            if (product.getProductId().equals(productId)) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * For each item that isRemovable accepts, drops it from items, counts, the summary cache and
     * the InventoryController store, then starts one AuthCheckTask whose result is ignored.
     */
    private void deleteZeroQuantityItems() {
        // Items are removed through the iterator because calling remove on the list while the loop
        // runs it would throw ConcurrentModificationException.
        Iterator<Product> iter = items.iterator();
        while (iter.hasNext()) {
            Product product = iter.next();
            if (isRemovable(product)) {
                iter.remove();
                counts.remove(product.getProductId());

                removeItemFromCache(product.getProductId());

                ServiceLocator.get(InventoryController.class).deleteInventoryProduct(product.getProductId());
                final ExecutionBuilder v = AgentHub.prepareWithTag(this, new AuthCheckTask(getActivity()));
                v.onSuccess(new Callback<AuthResult<Boolean>, Void>() {
                    @Override
                    public void onResult(String tag, AuthResult<Boolean> result) {
                    }
                });
                v.build();
            }
        }
    }

    private void notifySelectedItem(Product product) {
        if (onFilterListener != null) {
            onFilterListener.onProductLoaded(product);
        }
    }

    /**
     * Action numbers come from onOptionsItemSelected: 1 is search, 4 is sort and 3 is filter.
     * Phones start an activity for a result, carrying the current sort id and filters; sort and
     * filter first put mode back to 1, while search relies on mode having been set to MODE_SEARCH
     * by the caller.
     */
    private void startInventoryAction(int action) {
        if (!isTablet()) {
            switch (action) {
                case 1:
                    startActivityForResult(InventoryActionActivity.createIntent(getActivity(), action,
                            sortMode.getId(), filters),
                            2346);
                    break;
                case 4: {
                    mode = 1;
                    startActivityForResult(InventoryActionActivity.createIntent(getActivity(), action,
                            sortMode.getId(), filters),
                            REQUEST_CODE_LAUNCH_SORT);
                    break;
                }
                case 3: {
                    mode = 1;
                    startActivityForResult(InventoryActionActivity.createIntent(getActivity(), action,
                            sortMode.getId(), filters),
                            2340);
                    break;
                }
            }
            // Runs after the switch for any action, including a number that matched no case.
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            // Tablets pass a code to the listener instead of starting an activity; search sends 2
            // while sort and filter send their own action numbers, and the last argument is always
            // false here.
            if (onFilterListener != null) {
                switch (action) {
                    case 1:
                        onFilterListener.onListLoaded(2, sortMode.getId(), filters, false);
                        break;
                    case 4: {
                        onFilterListener.onListLoaded(4, sortMode.getId(), filters, false);
                        break;
                    }
                    case 3: {
                        onFilterListener.onListLoaded(3, sortMode.getId(), filters, false);
                        break;
                    }
                }
            }
        }
    }

    private boolean isSearchMode() {
        return mode == MODE_SEARCH;
    }

    /**
     * Starts a cacheable ProductDetailTask for one product; loadItemCallback then reloads the
     * whole inventory when it finds a product. Nothing happens if the fragment is no longer
     * attached to an activity.
     */
    private void loadItemFromDb(String productId, String partNumber) {
        String message = "loadItemFromDb: " + productId + "." + partNumber;
        if (getActivity() != null) {
            final ExecutionBuilder v = AgentHub.prepareWithTag(this, new ProductDetailTask(getActivity().getApplicationContext(), productId, partNumber));
            v.onSuccess(loadItemCallback);
            v.setCacheable(true);
            v.build();
        }
    }
    /**
     * Packs the sort id, filters and mode into arguments, which onCreateView reads back.
     */
    public static InventoryFragment newInstance(int sortMode, int mode, ArrayList<InventoryAlert> filters) {
        Bundle args = new Bundle();
        args.putInt(ARGS_SORT_MODE, sortMode);
        args.putParcelableArrayList(ARG_FILTER, filters);
        args.putInt(ARGS_MODE, mode);
        InventoryFragment fragment = new InventoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the header whenever the sort is not name ascending or at least one filter is set; with
     * neither, resetSort hides it.
     */
    private void updateFilterHeader() {
        boolean showHeader = false;

        if (sortMode != InventorySortOrder.NAME_ASCENDING) {
            String label = sortMode.getLabel();
            sortTitle.setText(getString(R.string.list_sort_title, label));
            sortTitle.setVisibility(View.VISIBLE);
            showHeader = true;
        }
        // Calls filters.size() with no null check, so filters must already be set; onCreateView
        // and the close button leave it as a list.
        if (filters.size() > 0) {
            String warning = "Filter: ";
            for (InventoryAlert filter : filters) {
                warning = warning + filter.getWarningMessage(getResources()) + ", ";
            }
            // Two filters whose messages are A and B build "Filter: A, B, " and cutting the last
            // two characters leaves "Filter: A, B".
            warning = warning.substring(0, warning.length() - 2);
            filterTitle.setText(warning);
            filterTitle.setVisibility(View.VISIBLE);
            showHeader = true;
        }
        if (showHeader) {
            filterContainer.setVisibility(View.VISIBLE);
        } else {
            resetSort();
        }
    }

    /**
     * Ties the progress view and the heart animation together so they are always shown and hidden
     * as a pair.
     */
    private void setLoading2(boolean loading) {
        if (loading) {
            progressView.setVisibility(View.VISIBLE);
            heartLoadingIcon.start();
        } else {
            progressView.setVisibility(View.GONE);
            heartLoadingIcon.stop();
        }
    }

    /**
     * Sorts asynchronously with a cacheable ProductSorter task built from items, summary, counts
     * and sortMode. It returns early, with the loader still hidden, when summary has not been
     * loaded yet.
     */
    private void loadItems() {
        if (summary == null) {
            return;
        }
        setLoading2(true);
        ExecutionBuilder v = AgentHub.prepareWithTag(this, ProductSorter.create(items, summary, counts, sortMode));
        v.onSuccess(new SimpleCallback<List<Product>, Void>() {
            @Override
            public void onResult(String tag, List<Product> products) {
                setLoading2(false);
                // A true result from setItems hides the RecyclerView and shows the search empty
                // view; false does the reverse.
                if (adapter.setItems(products, summary, counts, null, filters)) {
                    recyclerView.setVisibility(View.GONE);
                    searchResultsEmptyView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    searchResultsEmptyView.setVisibility(View.GONE);
                }
                // menu is only set in onPrepareOptionsMenu, so before that the icon update is
                // skipped.
                MenuItem replenishmentItem = menu != null ? menu.findItem(R.id.action_replenishment_order) : null;
                if (replenishmentItem != null) {
                    replenishmentItem.setIcon(getResources().getDrawable(R.drawable.ic_inventory_box_white));
                }
                dataLoaded = true;
            }
        });
        v.setCacheable(true);
        v.build();
    }

    /**
     * Ignores the menu tap until a list has been shown at least once.
     */
    private void openReplenishmentOrder() {
        if (dataLoaded) {
            startActivity(ReplenishmentOrderActivity.createIntent(getContext()));
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
    /**
     * Redraws the adapter from items in their current order without starting a new sort task, logs
     * one analytics event per low-quantity or CDS filter, and marks the data as loaded.
     */
    private void updateListState() {
        if (summary == null) {
            return;
        }
        boolean empty = adapter.setItems(items, summary, counts, null, filters);

        if (filters != null) {
            for (InventoryAlert alert : filters) {
                if (alert.getFilterType() == 1) {
                    AnalyticsEvents.trackFilter("Low Quantity");
                }
                if (alert.getFilterType() == 2) {
                    AnalyticsEvents.trackFilter("Unavailable for CDS");
                }
            }
        }
        if (empty) {
            recyclerView.setVisibility(View.GONE);
            searchResultsEmptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            searchResultsEmptyView.setVisibility(View.GONE);
        }
        dataLoaded = true;

        MenuItem replenishmentItem = menu != null ? menu.findItem(R.id.action_replenishment_order) : null;
        if (replenishmentItem != null) {
            replenishmentItem.setIcon(getResources().getDrawable(R.drawable.ic_inventory_box_white));
        }
    }
    /**
     * Stores the sort, starts an asynchronous re-sort and scrolls to the top straight away, before
     * the sorted list arrives.
     */
    private void setSortMode(InventorySortOrder mode) {
        sortMode = mode;
        loadItems();
        recyclerView.scrollToPosition(0);
    }

    /**
     * With no items, hides the loader and shows the search empty view in search mode, or the
     * general empty state otherwise; tablets also hide the empty-state image. With items, it shows
     * the list and starts the sort.
     */
    @Override
    protected void onCountsLoaded() {
        if (items.size() == 0) {
            setLoading2(false);
            if (isSearchMode()) {
                emptyStateView.setVisibility(View.GONE);
                emptySearchResultsView.setVisibility(View.VISIBLE);
            } else {
                if (isTablet()) {
                    emptyStateImageView.setVisibility(View.GONE);
                }
                emptyStateView.setVisibility(View.VISIBLE);
                emptySearchResultsView.setVisibility(View.INVISIBLE);
            }
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            emptyStateView.setVisibility(View.GONE);
            emptySearchResultsView.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            loadItems();
        }
    }
    /**
     * Both methods delegate to the adapter's query, which onItemSelected also sets on tablets and
     * which onCreateOptionsMenu checks.
     */
    public void refreshInventory() {
        adapter.clearQuery();
    }
    public String getSearchQuery() {
        return adapter.getQuery();
    }

    public void reload() {
        loadInventory();
    }

    /**
     * Both conditions must hold: a stored quantity of 0 with no entry in counts counts as 0
     * pending and returns true, while quantity 0 with 3 pending returns false. The summary is
     * expected to hold every product in items.
     */
    public boolean isRemovable(Product product) {
        InventoryProduct iitem = summary.getProduct(product.getProductId());
        int pending = counts.containsKey(product.getProductId()) ? counts.get(product.getProductId()) : 0;
        return iitem.getQuantity() == 0 && pending == 0;
    }

    /**
     * A sortMode of -1 keeps the current sort and redraws right away; any other id is looked up
     * and re-sorted asynchronously. The header is refreshed in both cases.
     */
    public void applyFilterAndSort(int sortMode, ArrayList<InventoryAlert> filters, boolean deleteZeroQuantityItems) {
        // Deletion runs before the new filters are stored and before any redraw, so the removed
        // items are already gone from the list that gets sorted.
        if (deleteZeroQuantityItems) {
            deleteZeroQuantityItems();
        }
        this.filters = filters;

        if (sortMode != -1) {
            InventorySortOrder mode = InventorySortOrder.fromId(sortMode);
            // An id that fromId does not recognise leaves the sort unchanged and starts no redraw,
            // though the filters and header are still updated.
            if (mode != null) {
                this.sortMode = mode;
                setSortMode(mode);
            }
        } else {
            updateListState();
        }
        updateFilterHeader();
    }
    public void setOnFilterListener(InventoryCallbackFragment.InventoryCallback onFilterListener) {
        this.onFilterListener = onFilterListener;
    }

    /**
     * Hides the loader, then shows a one-button error dialog built from string resources; it needs
     * an attached activity for both the resources and the fragment manager.
     */
    public void showErrorDialog() {
        setLoading2(false);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getActivity().getResources().getString(R.string.data_sync_error_order_title) + " " + getActivity().getResources().getString(R.string.error));
        dialog.addBodyText(getActivity().getResources().getString(R.string.data_sync_error_some_issue));
        dialog.setNeutralText(getActivity().getResources().getString(R.string.got_it));
        dialog.setTextSize(MessageDialogFragment.DialogTextSize.SMALL);
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                // Any result from the dialog simply dismisses it.
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "TAG_ERROR_DIALOG");
    }

    /**
     * Taps are ignored while the loader is visible, so nothing opens during a load.
     */
    @Override
    public void onItemSelected(Product item) {
        if (progressView.getVisibility() == View.VISIBLE) {
            return;
        }
        String message = "onItemClicked Inventory Item detail for: " + item.getProductId();
        // On tablets the product id becomes the adapter query and the product goes to the
        // listener; on phones the detail screen is started through the hosting activity with
        // REQUEST_CODE_ITEM_DETAILS.
        if (isTablet()) {
            adapter.setQuery(item.getProductId());
            notifySelectedItem(item);
        } else {
            Intent intent = InventoryItemDetailActivity.createIntent(getContext(), item.getProductId(), item.getPartNumber());
            getActivity().startActivityForResult(intent, REQUEST_CODE_ITEM_DETAILS);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    public void onItemsLoaded(InventoryProduct product) {
        loadInventory();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
    /**
     * Receives the ProductDetailTask result; a null product is ignored, and anything else reloads
     * the full inventory through onItemsLoaded.
     */
    private Callback<InventoryProduct, Void> loadItemCallback = new SimpleCallback<InventoryProduct, Void>() {
        @Override
        public void onResult(String tag, InventoryProduct product) {
            if (product == null) {
                String logTag = TAG;
            } else {
                onItemsLoaded(product);
            }
        }
    };

    /**
     * Sort results re-sort only when a valid id arrives that differs from the current one. Detail
     * results reload the edited product. Filter results (2340) replace the filters, can purge
     * zero-quantity items and redraw without re-sorting. Any request code not listed is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LAUNCH_SORT: {

                int sortMode = -1;
                if (data != null && data.getExtras() != null) {
                    sortMode = (int) data.getExtras().get("sort_mode");
                    filters = data.getExtras().getParcelableArrayList(InventoryFragment.ARG_FILTER);
                }
                String message = "Received sort selection criteria: " + sortMode;
                // Say the current sort's id is 1 and the result is 1: the filters are replaced
                // above, but nothing is re-sorted and the header is not refreshed here.
                if (this.sortMode.getId() != sortMode && sortMode != -1) {
                    this.sortMode = InventorySortOrder.fromId(sortMode);
                    updateFilterHeader();
                    setSortMode(this.sortMode);
                }
                break;
            }

            case REQUEST_CODE_ITEM_DETAILS: {

                String updatedProductId = null;
                String updatedPartNumber = null;
                if (data != null && data.getExtras() != null) {
                    updatedProductId = data.getStringExtra(UPDATED_PRODUCT_ID);
                    updatedPartNumber = data.getStringExtra(UPDATED_PART_NUMBER);
                }
                if (!TextUtils.isEmpty(updatedProductId)) {
                    loadItemFromDb(updatedProductId, updatedPartNumber);
                }
                break;
            }
            case 2340: {
                if (data != null && data.getExtras() != null) {
                    this.filters = data.getExtras().getParcelableArrayList(InventoryFragment.ARG_FILTER);
                    boolean deleteZeroQuantityItems = data.getBooleanExtra(DELETE_ZERO_QUANTITY, false);
                    if (deleteZeroQuantityItems) {
                        deleteZeroQuantityItems();
                    }
                    updateFilterHeader();
                    updateListState();
                }
                break;
            }
        }
    }
    /**
     * Records the screen state before the superclass's onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getAppSettings().trackState("InventoryList");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated only when there is no adapter yet or the adapter has no query, so a
        // tablet selection that set a query leaves the menu out.
        if (adapter == null || adapter.getQuery() == null) {
            inflater.inflate(R.menu.inventory_menu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.inventory_fragment, container, false);
        progressView = rootView.findViewById(R.id.inventory_list_progress_view);
        heartLoadingIcon = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));

        emptyStateView = rootView.findViewById(R.id.empty_state);
        emptySearchResultsView = rootView.findViewById(R.id.inventory_empty_search_results);
        emptyStateImageView = rootView.findViewById(R.id.empty_state_image);
        recyclerView = rootView.findViewById(R.id.inventory_list_recyclerview);
        searchResultsEmptyView = rootView.findViewById(R.id.search_results_empty_view);
        adapter = new InventoryListAdapter(getContext());
        adapter.setListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Without arguments the sort id is -1; the next line still calls getArguments() directly.
        int sortId = getArguments() != null ? getArguments().getInt(ARGS_SORT_MODE) : -1;
        filters = getArguments().getParcelableArrayList(ARG_FILTER);
        sortMode = InventorySortOrder.fromId(sortId);
        // A saved sort replaces the one from the arguments only when the argument id mapped to a
        // known sort.
        if (sortMode != null && savedInstanceState != null) {
            sortMode = (InventorySortOrder) savedInstanceState.getSerializable(SORT_MODE);
        }

        mode = getArguments() != null ? getArguments().getInt(ARGS_MODE) : 1;

        filterContainer = rootView.findViewById(R.id.filter_container);
        sortTitle = rootView.findViewById(R.id.sort_title);
        filterTitle = rootView.findViewById(R.id.filter_title);
        // The close button puts the sort back to name ascending, empties the filters in place and
        // re-sorts.
        rootView.findViewById(R.id.filter_container_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSort();
                filters.clear();
                setSortMode(sortMode);
            }
        });
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called at all.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search: {
                // Search is the only action that sets mode here; sort and filter put it back to 1
                // inside startInventoryAction.
                mode = MODE_SEARCH;
                startInventoryAction(1);
                return true;
            }
            case R.id.action_sort:
                startInventoryAction(4);
                return true;
            case R.id.action_filter:
                startInventoryAction(3);
                return true;
            case R.id.action_replenishment_order:
                openReplenishmentOrder();
                return true;
            case R.id.action_camera:
                startActivity(new Intent(getContext(), PackageScanActivity.class));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // The camera action breaks out of the switch instead of returning true, so the
                // superclass still sees the event.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The static inventoryController refers to this fragment only while it is resumed; it is
        // set in onResume and cleared here.
        TordeRioApplication.inventoryController = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
    }

    @Override
    public void onResume() {
        super.onResume();
        TordeRioApplication.inventoryController = this;

        // The loader is shown on each resume and is hidden later by onCountsLoaded, a finished
        // sort or the error dialog.
        setLoading2(true);
        setAutoSync(false);
        updateFilterHeader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can restore the chosen sort after the fragment is recreated.
        outState.putSerializable(SORT_MODE, sortMode);
    }

    @Override
    public void setCancelEnabled(boolean c) {
        // true reloads the inventory, while false shows the sync error dialog.
        if (c)
            loadInventory();
        else
            showErrorDialog();
    }
}
