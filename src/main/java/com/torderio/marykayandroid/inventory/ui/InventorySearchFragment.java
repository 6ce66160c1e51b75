/*
 * Drives inventory search from the activity toolbar's text field, switching one RecyclerView
 * between a recent-searches adapter for an empty query and a sorted product adapter otherwise.
 * Each text change goes to handleQueryChange, or waits in pendingSearch until the inherited
 * summary exists and onCountsLoaded replays it. A non-empty query runs a CatalogTask, and
 * ProductSorter orders the returned products, which are shown only if the field still holds that
 * query. Both sticky-header decorations are removed before either adapter is set, so only the
 * matching one stays attached. Picking a product saves the term as a recent search and opens its
 * detail screen.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.inventory.task.ProductSorter;
import app.inventory.model.InventorySortOrder;
import app.model.Product;
import app.product.task.CatalogTask;
import app.search.listener.SearchTextListener;
import app.search.model.RecentSearch;
import app.search.model.SearchResultItem;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.handle.RequestHandle;
import common.widget.stickyheaders.StickyHeaderAdapter;
import common.widget.stickyheaders.StickyHeaderDecoration;

import task.cache.DataListLoadTask;
import task.cache.EligibilityCheckTask;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.home.ui.SearchActivity;

import java.util.ArrayList;
import java.util.List;

public class InventorySearchFragment extends InventoryCallbackFragment implements SearchTextListener, ItemSelectListener {

    private EditText searchEditText;
    private RecyclerView resultsRecyclerView;
    private SearchResultsAdapter resultsAdapter;
    private MenuItem clearMenuItem;
    /**
     * Set when text changes before summary is loaded; onCountsLoaded reruns the query from the
     * field and clears it.
     */
    private boolean pendingSearch;
    private StickyHeaderDecoration resultsDecoration;
    private InventoryListAdapter2 inventoryAdapter;
    private StickyHeaderDecoration inventoryDecoration;
    private List<Product> inventoryItems;
    /**
     * Handle of the latest CatalogTask; cleared when its result arrives or when the query becomes
     * empty.
     */
    private RequestHandle currentRequest;
    /**
     * Read from the "argMode" argument and compared with SearchActivity.searchMode in
     * onCreateView.
     */
    private int mode;
    private View progressView;
    private LoadingIconController loadingIndicator;
    View rootView;
    private View emptyStateView;
    private View emptyResultsView;
    /**
     * Passed to ProductSorter for every inventory search; nothing in this class changes it.
     */
    private InventorySortOrder sortOrder = InventorySortOrder.NAME_ASCENDING;

    /**
     * Only onTextChanged acts, forwarding each edit to onSearchTextChanged, including edits made
     * by setText.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onSearchTextChanged(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private Callback<List<RecentSearch>, Void> recentSearchesCallback = new SimpleCallback<List<RecentSearch>, Void>() {
        @Override
        public void onResult(String id, List<RecentSearch> result) {
            // A null or empty list shows the empty-state view and leaves the current adapter and
            // its rows as they are.
            if (result == null || result.size() <= 0) {
                emptyStateView.setVisibility(View.VISIBLE);
            } else {
                emptyStateView.setVisibility(View.GONE);
                List<SearchResultItem> items = new ArrayList<>();
                for (RecentSearch search : result) {
                    items.add(new SearchResultItem(search));
                }
                setEmptyResultsVisible(false);
                resultsAdapter.items = items;
                // Both decorations are removed first, so resultsDecoration ends up attached
                // exactly once and the inventory decoration not at all.
                removeResultDecorations();
                resultsRecyclerView.setAdapter(resultsAdapter);
                resultsRecyclerView.addItemDecoration(resultsDecoration);
                resultsAdapter.notifyDataSetChanged();
            }
        }
    };

    private Callback<Pair<List<Product>, String>, Void> productSearchCallback = new SimpleCallback<Pair<List<Product>, String>, Void>() {
        @Override
        public void onResult(String id, Pair<List<Product>, String> result) {
            // Cleared before the results are shown, so a later empty query has no request to
            // cancel.
            currentRequest = null;
            // A zero-size product list switches to the empty-results view, and showSearchResults
            // then stops the loading indicator for that case.
            setEmptyResultsVisible(result.first.size() == 0);
            showSearchResults(result);
        }
    };

    private Callback<Boolean, Void> saveSearchCallback = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onResult(String id, Boolean result) {
            // The result is not used.
        }
    };

    /**
     * inventoryDecoration is null until the first inventory result arrives, hence the check.
     * Removing resultsDecoration when it is not attached has no effect, so that call needs no
     * check.
     */
    private void removeResultDecorations() {
        if (inventoryDecoration != null) {
            resultsRecyclerView.removeItemDecoration(inventoryDecoration);
        }
        resultsRecyclerView.removeItemDecoration(resultsDecoration);
    }

    private void clearSearchText() {
        // Setting empty text fires the watcher, which takes the empty-query path and shows recent
        // searches again.
        searchEditText.setText("");
    }

    protected void hideKeyboard(View view) {
        FragmentActivity activity = getActivity();
        // Needs an attached activity; the window token comes from the given view.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void loadRecentSearches() {
        // Results go to recentSearchesCallback, which fills resultsAdapter and puts it back on the
        // list.
        ExecutionBuilder execution = AgentHub.prepareWithTag(this, new DataListLoadTask(getActivity().getApplicationContext(), 4));
        execution.onSuccess(recentSearchesCallback);
        execution.setCacheable(true);
        execution.build();
    }

    private void searchProducts(String query) {
        // Loading is turned off by showSearchResults for empty results, or by the inventory
        // callback once a matching sorted result is displayed.
        setLoadingVisible(true);
        // Cancels the earlier catalog request so that currentRequest always tracks the newest
        // query.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        ExecutionBuilder execution = AgentHub.prepareWithTag(this, new CatalogTask(getContext(), query));
        execution.onSuccess(productSearchCallback);
        execution.setCacheable(true);
        currentRequest = execution.build();
    }

    /**
     * The mode goes into the arguments bundle, which the framework keeps across fragment
     * recreation; onCreate reads it back.
     */
    public static InventorySearchFragment newInstance(int mode) {

        Bundle bundle = new Bundle();
        bundle.putInt("argMode", mode);
        InventorySearchFragment inventorySearchFragment = new InventorySearchFragment();
        inventorySearchFragment.setArguments(bundle);
        return inventorySearchFragment;
    }

    private void setSearchText(String text) {
        // Setting the text fires the watcher, so this reruns the search for that text; the
        // selection then moves the cursor to the end.
        searchEditText.setText(text);
        searchEditText.setSelection(searchEditText.getText().length());
    }

    private void saveRecentSearch(String searchTerm) {
        RecentSearch recentSearch = new RecentSearch();
        recentSearch.setTerm(searchTerm);
        recentSearch.setLastSearchTime(System.currentTimeMillis());
        // Uses the same type value, 4, that loadRecentSearches passes to DataListLoadTask.
        recentSearch.setType(4);
        ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, new EligibilityCheckTask(recentSearch));
        executionBuilder.onSuccess(saveSearchCallback);
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    /**
     * Keeps the list and the empty-results view mutually exclusive: exactly one of them is
     * visible.
     */
    private void setEmptyResultsVisible(boolean visible) {
        if (visible) {
            resultsRecyclerView.setVisibility(View.GONE);
            emptyResultsView.setVisibility(View.VISIBLE);
        } else {
            resultsRecyclerView.setVisibility(View.VISIBLE);
            emptyResultsView.setVisibility(View.GONE);
        }
    }

    /**
     * The progress container and the icon animation are always toggled together.
     */
    private void setLoadingVisible(boolean visible) {
        if (visible) {
            progressView.setVisibility(View.VISIBLE);
            loadingIndicator.start();
        } else {
            progressView.setVisibility(View.GONE);
            loadingIndicator.stop();
        }
    }

    private void searchInventoryItems(final String query) {
        // Sorting uses the latest catalog products, the inherited summary and counts, and the
        // current sortOrder.
        ExecutionBuilder execution =
                AgentHub.prepareWithTag(this,
                        ProductSorter.create(inventoryItems, summary, counts, sortOrder));

        execution.onSuccess(new SimpleCallback<List<Product>, Void>() {
            @Override
            public void onResult(String id, List<Product> products) {
                // Created on the first result and reused afterwards; it reports selections back to
                // this fragment.
                if (inventoryAdapter == null) {
                    inventoryAdapter = new InventoryListAdapter2(getContext());
                    inventoryAdapter.setItemListener(InventorySearchFragment.this);
                }
                String editQuery =
                        searchEditText.getText() != null ? searchEditText.getText().toString() :
                                "";
                // Drops stale results. If the user types "lip" and then "lips", the sort for "lip"
                // may finish while the field reads "lips"; it is skipped, and the loading
                // indicator stays on for the newer search.
                if (editQuery.equals(query)) {
                    removeResultDecorations();
                    // Built once against the single inventory adapter and reused across searches.
                    if (inventoryDecoration == null) {
                        inventoryDecoration = new StickyHeaderDecoration(inventoryAdapter);
                    }
                    resultsRecyclerView.setAdapter(inventoryAdapter);
                    resultsRecyclerView.addItemDecoration(inventoryDecoration);
                    // summary is passed as the pricing map and counts as the highlight map keyed
                    // by product ID.
                    inventoryAdapter.updateProducts(products, summary, counts, query);
                    setLoadingVisible(false);
                }
            }
        });

        execution.setCacheable(true);
        execution.build();
    }

    private void handleQueryChange(String query) {
        // An empty query cancels any pending catalog request, hides loading and shows recent
        // searches instead of searching.
        if (query.length() == 0) {
            if (currentRequest != null) {
                currentRequest.cancel();
                currentRequest = null;
            }
            setLoadingVisible(false);
            loadRecentSearches();
        } else {
            searchProducts(query);
        }
    }

    @Override
    public void onSearchTextChanged(CharSequence s) {
        // The sorter needs summary, so until it exists the query is only flagged and replayed
        // later.
        if (summary != null) {
            handleQueryChange(s.toString());
        } else {
            pendingSearch = true;
        }

        // clearMenuItem is null until the options menu is created; after that it is shown only for
        // non-empty text.
        if (clearMenuItem != null) {
            if (s.length() == 0) {
                clearMenuItem.setVisible(false);
            } else {
                clearMenuItem.setVisible(true);
                emptyStateView.setVisibility(View.GONE);

            }
        }
    }

    @Override
    protected void onCountsLoaded() {
        super.onCountsLoaded();
        // Reads the current field text rather than the text from when the flag was set, so only
        // the latest query runs.
        if (pendingSearch && searchEditText != null) {
            handleQueryChange(searchEditText.getText().toString());
            pendingSearch = false;
        }
    }

    protected void showSearchResults(Pair<List<Product>, String> result) {
        // Stored so that searchInventoryItems sorts this list.
        inventoryItems = result.first;
        // A null list is not treated as empty and goes on to sorting.
        if (inventoryItems != null && inventoryItems.isEmpty()) {
            setLoadingVisible(false);
            setEmptyResultsVisible(true);
        } else {
            setEmptyResultsVisible(false);
            searchInventoryItems(result.second);
        }
    }

    @Override
    public void onItemSelected(Product item) {
        AnalyticsEvents.trackSearch(item.getFullDisplayName());
        // The term is trimmed here, while the editor search action in onCreateView saves it
        // untrimmed.
        saveRecentSearch(searchEditText.getText().toString().trim());
        hideKeyboard(searchEditText);
        Intent intent = InventoryItemDetailActivity.createIntent(getContext(), item.getProductId(), item.getPartNumber());
        getActivity().startActivity(intent);
        // Replaces the default activity transition with a fade.
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, mode stays 0.
            mode = getArguments().getInt("argMode");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
        clearMenuItem = menu.findItem(R.id.action_clear);
        // Hidden at first; onSearchTextChanged and onPrepareOptionsMenu show it when the field has
        // text.
        clearMenuItem.setVisible(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.inventory_search_fragment, container, false);
        FragmentActivity activity = getActivity();
        // The toolbar belongs to the activity, not to this fragment's layout, so all toolbar views
        // are looked up there.
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        if (toolbar != null) {
            // On tablets the action bar's up button and title settings are left unchanged.
            if (!isTablet()) {
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);
                }
            }
            toolbar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            TextView toolBarTitle = toolbar.findViewById(R.id.tool_bar_title);
            toolBarTitle.setVisibility(View.GONE);
            searchEditText = toolbar.findViewById(R.id.search_edit_text);
            searchEditText.setVisibility(View.VISIBLE);
            // In SearchActivity.searchMode no focus, keyboard, hint or watcher is set, so typing
            // in the field does not start searches through this fragment's watcher.
            if (mode != SearchActivity.searchMode) {
                searchEditText.requestFocus();
                // The keyboard is shown 100 ms later, after the focus request.
                searchEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(searchEditText);
                    }
                }, 100);
                String hintText = getResources().getString(R.string.inventory_search_hint);
                searchEditText.setHint(hintText);
                searchEditText.addTextChangedListener(searchTextWatcher);
            }
        }
        emptyStateView = rootView.findViewById(R.id.inventory_search_empty_state_container);
        emptyResultsView = rootView.findViewById(R.id.search_results_empty_view);
        // searchEditText stays null when the activity has no toolbar.
        if(searchEditText !=null){
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        hideKeyboard(v);
                        // Saves the term, then sets the same text again; this fires the watcher,
                        // which reruns the search, and moves the cursor to the end.
                        saveRecentSearch(searchEditText.getText().toString());
                        setSearchText(searchEditText.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
        }
        resultsRecyclerView = rootView.findViewById(R.id.search_results_recycler_view);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        resultsAdapter = new SearchResultsAdapter();
        // The list starts on the recent-search adapter with its decoration; the result callbacks
        // swap adapters later.
        resultsRecyclerView.setAdapter(resultsAdapter);
        resultsDecoration = new StickyHeaderDecoration(resultsAdapter);
        resultsRecyclerView.addItemDecoration(resultsDecoration);
        resultsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any vertical scroll hides the keyboard.
                if (dy != 0) {
                    hideKeyboard(recyclerView);
                }
            }
        });
        progressView = rootView.findViewById(R.id.inventory_list_progress_view);
        loadingIndicator = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchEditText != null) {
            // The field lives in the activity's toolbar and outlives this fragment, so it is
            // hidden and unhooked here to stop later edits from reaching this fragment.
            searchEditText.setVisibility(View.GONE);
            searchEditText.removeTextChangedListener(searchTextWatcher);
        }
        searchTextWatcher = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_clear:
                clearSearchText();
                return true;
            // Goes back first, then hides the keyboard.
            case android.R.id.home:
                getActivity().onBackPressed();
                hideKeyboard(searchEditText);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Restores the clear action when the menu is rebuilt while text is present, since
        // onCreateOptionsMenu hides it.
        if (searchEditText != null && searchEditText.getText().length() > 0) {
            clearMenuItem.setVisible(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Inventory is loaded on each start, and recent searches are fetched alongside it.
        loadInventory();
        loadRecentSearches();
    }

    /**
     * Shows recent searches, grouping the rows under sticky headers by item type.
     */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.SearchResultViewHolder> implements StickyHeaderAdapter<SearchResultsAdapter.SearchHeaderViewHolder> {
        private List<SearchResultItem> items = new ArrayList<>();

        @Override
        public long getHeaderId(int positon) {
            return items.get(positon).getType().getLabelResId();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindHeaderViewHolder(SearchHeaderViewHolder holder, int position) {
            holder.headerText.setText(getResources().getString(items.get(position).getType().getLabelResId()));
        }

        @Override
        public void onBindViewHolder(SearchResultViewHolder holder, int position) {
            SearchResultItem item = items.get(position);

            // Only recent-search rows get a click listener here.
            if (item.getType() == SearchResultItem.SearchItemType.RECENT_SEARCH) {
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saves the term again, then sets it as the field text, which fires the
                        // watcher and runs the search.
                        saveRecentSearch(item.getTerm());
                        setSearchText(item.getTerm());
                        hideKeyboard(searchEditText);
                    }
                });
            }
            String term = item.getTerm();
            holder.titleText.setText(term);
            // Product items that are not selected show the nocds icon.
            if (item.getType() == SearchResultItem.SearchItemType.PRODUCT && !item.isSelected()) {
                holder.nocdsIcon.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public SearchHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            FrameLayout item = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
            return new SearchHeaderViewHolder(item);
        }

        @Override
        public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of search_result_list_item must be a FrameLayout, both for this cast and
            // for the holder constructor.
            FrameLayout item = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_list_item, parent, false);
            return new SearchResultViewHolder(item);
        }

        public class SearchResultViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout container;
            public TextView titleText;
            public ImageView nocdsIcon;

            public SearchResultViewHolder(FrameLayout itemView) {
                super(itemView);
                container = itemView;
                titleText = container.findViewById(R.id.search_results_txt);
                nocdsIcon = container.findViewById(R.id.search_results_nocds);
            }
        }

        public class SearchHeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView headerText;

            public SearchHeaderViewHolder(FrameLayout itemView) {
                super(itemView);
                headerText = itemView.findViewById(R.id.header_text_view);
            }
        }
    }
}
