/*
 * Runs product search from a field in the host activity's toolbar. onCreateView takes over that
 * field, and unless mode equals SearchActivity.searchMode it shows the keyboard and watches
 * typing. Each edit goes through onSearchTextChanged to submitQuery: empty text cancels the
 * pending product search and reloads recent searches, and other text starts a ProductSearchTask
 * scoped to categoryId. Both results reach SearchResultsAdapter by replacing its searchItems list
 * and calling notifyDataSetChanged, and the adapter groups rows under sticky headers keyed by item
 * type. A keyboard search or a tap on a row saves a recent search, and tapping a product also
 * opens its details.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.product.task.ProductSearchTask;
import app.search.listener.SearchTextListener;
import app.search.model.RecentSearch;
import app.search.model.SearchResultItem;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.handle.RequestHandle;
import common.widget.stickyheaders.StickyHeaderAdapter;
import common.widget.stickyheaders.StickyHeaderDecoration;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.home.ui.SearchActivity;
import task.cache.DataListLoadTask;
import task.cache.EligibilityCheckTask;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements SearchTextListener {

    private static final String TAG = SearchFragment.class.getSimpleName();

    private View rootView;
    private RecyclerView resultsRecycler;
    private EditText searchEditText;
    private SearchResultsAdapter resultsAdapter;
    private View resultsEmptyView;
    private View emptyStateView;
    private MenuItem clearMenuItem;
    /**
     * Read from the arguments, replaced by a successful result for request code 1, and passed on
     * to the product details screen.
     */
    private int mode;

    /**
     * Handle of the product search in flight, or null. A newer query or emptied text cancels it,
     * and it is cleared when results arrive.
     */
    private RequestHandle pendingRequest;
    private String orderGuid;
    private String categoryId;
    /**
     * Holds the RecentSearch record most recently built by saveSearch.
     */
    private RecentSearch pendingSearchItem;

    /**
     * Only onTextChanged is used. setText calls from this class, as in clearSearchText and
     * setSearchText, also fire it, so they re-run the query too. The watcher is attached only
     * outside SearchActivity.searchMode.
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

    /**
     * Fills the list only when recent searches exist; otherwise it clears the list and shows the
     * empty-state panel.
     */
    private Callback<List<RecentSearch>, Void> recentSearchesCallback = new SimpleCallback<List<RecentSearch>, Void>() {

        @Override
        public void onResult(String tag, List<RecentSearch> result) {
            if (result != null && result.size() > 0) {

                emptyStateView.setVisibility(View.GONE);
                List<SearchResultItem> items = new ArrayList<>(result.size());
                for (RecentSearch recentSearch : result) {
                    items.add(new SearchResultItem(recentSearch));
                }

                // Brings the recycler back and hides the no-results view, since an earlier product
                // search may have left them swapped.
                showEmptyState(false);
                resultsAdapter.searchItems = items;
                resultsAdapter.notifyDataSetChanged();
            } else {
                emptyStateView.setVisibility(View.VISIBLE);
                resultsEmptyView.setVisibility(View.GONE);
                // A fresh empty list removes any product rows still shown.
                resultsAdapter.searchItems = new ArrayList<>();
                resultsAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * A finished search clears pendingRequest, and an empty result shows the no-results view in
     * place of the recycler.
     */
    private Callback<List<SearchResultItem>, Void> searchResultsCallback = new SimpleCallback<List<SearchResultItem>, Void>() {

        @Override
        public void onResult(String tag, List<SearchResultItem> result) {
            pendingRequest = null;

            showEmptyState(result.size() == 0);
            resultsAdapter.searchItems = result;
            resultsAdapter.notifyDataSetChanged();
        }
    };

    private Callback<Boolean, Void> saveSearchCallback = new SimpleCallback<Boolean, Void>() {

        @Override
        public void onResult(String tag, Boolean result) {

        }
    };

    /**
     * The two-argument form stores an empty category id, which is then passed to ProductSearchTask
     * as is.
     */
    public static SearchFragment newInstance(int mode, String orderGuid, String categoryId) {
        Bundle args = new Bundle();
        args.putInt("argMode", mode);
        args.putString("ARG_ORDER_GUID", orderGuid);
        args.putString("EXTRA_CATEGORY_ID", categoryId);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static SearchFragment newInstance(int mode, String orderGuid) {
        Bundle args = new Bundle();
        args.putInt("argMode", mode);
        args.putString("ARG_ORDER_GUID", orderGuid);
        args.putString("EXTRA_CATEGORY_ID", "");
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK updates state. mode keeps its value when the extra is
        // absent, but orderGuid becomes null, because getStringExtra returns null for a missing
        // key.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            mode = data.getIntExtra("EXTRA_ORDER_MODE", mode);
            orderGuid = data.getStringExtra("EXTRA_ORDER_GUID");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments, mode stays 0 and orderGuid and categoryId stay null.
        if (getArguments() != null) {
            mode = getArguments().getInt("argMode");
            orderGuid = getArguments().getString("ARG_ORDER_GUID");
            categoryId = getArguments().getString("EXTRA_CATEGORY_ID");

        }
        String guidMessage = "onCreate() mOrderGuid:" + orderGuid;
        String modeMessage = "mMode:" + mode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_fragment, container, false);

        // The toolbar and its search field belong to the activity's layout, not this fragment's.
        // Without a toolbar, searchEditText stays null, which the editor-action setup below checks
        // for.
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);

        if (mToolbar != null) {
            // Only phones get the up button and a hidden title; on tablets the action bar is left
            // alone.
            if (!isTablet()) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                ActionBar bar = appCompatActivity.getSupportActionBar();
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(true);
                    bar.setHomeButtonEnabled(true);
                    bar.setDisplayShowTitleEnabled(false);
                }
            }


            mToolbar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            mToolbar.findViewById(R.id.tool_bar_title).setVisibility(View.GONE);


            searchEditText = (EditText) mToolbar.findViewById(R.id.search_edit_text);
            searchEditText.setVisibility(View.VISIBLE);
            // In SearchActivity.searchMode the field is shown but gets no keyboard, focus, hint or
            // watcher, so typing does not search.
            if (mode != SearchActivity.searchMode) {
                showKeyboard(searchEditText);

                searchEditText.requestFocus();
                searchEditText.setHint(getResources().getString(R.string.product_search_hint));
                searchEditText.addTextChangedListener(searchTextWatcher);
            }
        }

        emptyStateView = rootView.findViewById(R.id.customer_search_empty_state_container);
        TextView emptyStateMessageView = (TextView) rootView.findViewById(R.id.search_empty_state_message);
        emptyStateMessageView.setText(R.string.product_search_empty_state_message);
        resultsEmptyView = rootView.findViewById(R.id.search_results_empty_view);

        if (searchEditText != null) {
            // On the keyboard's Search action, the keyboard is hidden, the term is saved, and the
            // same text is set again, which moves the cursor to the end and, through the watcher,
            // runs the search again. Returning true consumes the action; other actions keep their
            // default handling.
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        hideKeyboard(v);
                        saveSearch(searchEditText.getText().toString());
                        setSearchText(searchEditText.getText().toString(), true);
                        return true;
                    }

                    return false;
                }
            });
        }

        resultsRecycler = (RecyclerView) rootView.findViewById(R.id.search_results_recycler_view);
        resultsRecycler.setHasFixedSize(true);
        resultsRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        resultsAdapter = new SearchResultsAdapter();
        resultsRecycler.setAdapter(resultsAdapter);

        // The decoration draws headers through the adapter's StickyHeaderAdapter methods.
        StickyHeaderDecoration itemDecoration = new StickyHeaderDecoration(resultsAdapter);
        resultsRecycler.addItemDecoration(itemDecoration);
        resultsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView also calls onScrolled with zero deltas after a layout pass, so only
                // a real vertical scroll hides the keyboard.
                if (dy != 0) {
                    hideKeyboard(recyclerView);
                }
            }
        });

        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like the back button of the host activity.
                getActivity().onBackPressed();
                return true;
            case R.id.action_clear:
                clearSearchText();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);

        // The clear item starts hidden; onPrepareOptionsMenu and onSearchTextChanged show it when
        // there is text.
        clearMenuItem = menu.findItem(R.id.action_clear);
        clearMenuItem.setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        //If text is already entered, we would like to show clear menu item
        if (searchEditText.getText().length() > 0) {
            clearMenuItem.setVisible(true);
        }
    }

    @Override
    public void onSearchTextChanged(CharSequence text) {
        // The query runs first. clearMenuItem is null until the options menu is created, so before
        // that only the query happens. Non-empty text also hides the recent-search empty panel.
        this.submitQuery(text.toString());
        if (clearMenuItem != null) {
            if (text.length() == 0) {
                clearMenuItem.setVisible(false);
            } else {
                clearMenuItem.setVisible(true);
                emptyStateView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Recent searches are reloaded each time the fragment starts.
        loadRecentSearches();
    }

    /**
     * Sets the text and places the cursor after its last character.
     */
    private void setSearchText(String text, boolean isActualSearch) {
        searchEditText.setText(text);
        searchEditText.setSelection(searchEditText.getText().length());
    }

    /**
     * For empty text, any in-flight product search is cancelled and forgotten before recent
     * searches load.
     */
    private void submitQuery(String searchQuery) {
        if (searchQuery.length() == 0) {
            if (this.pendingRequest != null) {
                this.pendingRequest.cancel();
                this.pendingRequest = null;
            }
            loadRecentSearches();
        } else {
            searchProducts(searchQuery);
        }
    }

    private void clearSearchText() {
        // Through the watcher, clearing also reloads recent searches and hides the clear item.
        searchEditText.setText("");
    }


    /**
     * Toggles only the recycler and the no-results view; the recent-search empty panel is handled
     * by the callers.
     */
    private void showEmptyState(boolean show) {
        if (show) {
            resultsRecycler.setVisibility(View.GONE);
            resultsEmptyView.setVisibility(View.VISIBLE);
        } else {
            resultsRecycler.setVisibility(View.VISIBLE);
            resultsEmptyView.setVisibility(View.GONE);
        }
    }

    private void openProductDetails(String term, String productId, String displayName) {
        clearSearchText();
        // The text is cleared before leaving, and productId and displayName are joined into one
        // string, so id "123" and name "Lip Gloss" give "123%Lip Gloss".
        Intent i = CatalogItemDetailsActivity.createIntent(getActivity(), productId + '%' + displayName, mode, orderGuid, true);
        getActivity().startActivity(i);
    }

    protected void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The window token of any view in the fragment's window is enough to close the keyboard.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void loadRecentSearches() {

        // The result lands in recentSearchesCallback, tagged with this fragment and marked
        // cacheable like the other tasks here.
        ExecutionBuilder recentSearchPreparer = AgentHub.prepareWithTag(this, new DataListLoadTask(getActivity().getApplicationContext(), 3));
        recentSearchPreparer.onSuccess(this.recentSearchesCallback);
        recentSearchPreparer.setCacheable(true);
        recentSearchPreparer.build();

    }

    /**
     * Builds a RecentSearch stamped with the current time and type 3, keeps it in
     * pendingSearchItem, and hands it to EligibilityCheckTask.
     */
    private void saveSearch(String query) {
        this.pendingSearchItem = new RecentSearch();
        this.pendingSearchItem.setTerm(query);
        this.pendingSearchItem.setLastSearchTime(System.currentTimeMillis());
        this.pendingSearchItem.setType(3);

        EligibilityCheckTask persistingPreparer = new EligibilityCheckTask(this.pendingSearchItem);
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, persistingPreparer);
        builder.onSuccess(this.saveSearchCallback);
        builder.setCacheable(true);
        builder.build();
    }

    private void searchProducts(String query) {
        // Each query cancels the one before it: typing "li" then "lip" cancels the "li" request
        // when "lip" starts. The new handle is stored so the next query or emptied text can cancel
        // it.
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
        }

        ProductSearchTask searchTask = new ProductSearchTask(query, this.categoryId);
        ExecutionBuilder searchPreparer = AgentHub.prepareWithTag(this, searchTask);
        searchPreparer.onSuccess(this.searchResultsCallback);
        searchPreparer.setCacheable(true);

        this.pendingRequest = searchPreparer.build();
    }

    /**
     * The fragment's callbacks replace searchItems wholesale; as an inner class, its private field
     * is reachable from the outer fragment.
     */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder> implements StickyHeaderAdapter<SearchResultsAdapter.HeaderViewHolder> {

        public class ResultViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout itemLayout;
            public TextView titleText;
            public ImageView noCdsIcon;

            public ResultViewHolder(FrameLayout layout) {
                super(layout);
                itemLayout = layout;
                titleText = (TextView) layout.findViewById(R.id.search_results_txt);
                noCdsIcon = (ImageView) itemLayout.findViewById(R.id.search_results_nocds);
                ImageView cdsEligibility = (ImageView) itemLayout.findViewById(R.id.search_results_last);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView headerText;

            public HeaderViewHolder(FrameLayout headerLayout) {
                super(headerLayout);
                headerText = (TextView) headerLayout.findViewById(R.id.header_text_view);
            }
        }

        private List<SearchResultItem> searchItems = new ArrayList<>();

        @Override
        public long getHeaderId(int position) {
            // The header id is the item type's label resource id, so adjacent items of the same
            // type share one header.
            return searchItems.get(position).getType().getLabelResId();
        }

        @Override
        public int getItemCount() {
            return searchItems.size();
        }

        @Override
        public SearchResultsAdapter.ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout itemLayout = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_list_item, parent, false);

            return new ResultViewHolder(itemLayout);
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            FrameLayout headerLayout = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(headerLayout);
        }

        @Override
        public void onBindHeaderViewHolder(SearchResultsAdapter.HeaderViewHolder viewHolder, int position) {
            // The header shows the same label resource that supplies its id.
            viewHolder.headerText.setText(getResources().getString(searchItems.get(position).getType().getLabelResId()));
        }

        @Override
        public void onBindViewHolder(SearchResultsAdapter.ResultViewHolder holder, int position) {
            final SearchResultItem item = searchItems.get(position);
            // Click listeners are set only for recent-search and product rows.
            if (item.getType() == SearchResultItem.SearchItemType.RECENT_SEARCH) {
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saving again refreshes the entry's time. Putting the term in the field
                        // then runs a product search for it through the watcher.
                        saveSearch(item.getTerm());
                        setSearchText(item.getTerm(), true);
                        hideKeyboard(searchEditText);
                    }
                });
            }

            if (item.getType() == SearchResultItem.SearchItemType.PRODUCT) {
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Analytics gets the product's term, but the recent search saved is the
                        // trimmed text typed in the field.
                        AnalyticsEvents.trackSearch(searchItems.get(position).getTerm());
                        saveSearch(searchEditText.getText().toString().trim());
                        openProductDetails(item.getTerm(), item.getId(), item.getSecondaryText());
                        hideKeyboard(searchEditText);
                    }
                });
            }

            String resultText = item.getTerm();
            // The typed text is lowercased and trimmed before matching.
            String matchedText = searchEditText.getText().toString().toLowerCase().trim();

            // Bolds the first case-insensitive match of the typed text, keeping the term's own
            // casing. For example, "Lip Gloss" with typed "gloss" gives start 4, end 9, and "Lip
            // <b>Gloss</b>". When the text is not found, indexOf returns -1, substring throws, the
            // exception is logged and the term is shown without bold.
            try {
                if (!resultText.isEmpty()) {
                    // With an empty field, as when recent searches are listed, indexOf returns 0,
                    // so the bold tags wrap nothing and the whole term shows plain.
                    int start = resultText.toLowerCase().indexOf(matchedText);
                    int end =start + matchedText.length();
                    String preText = resultText.substring(0, start);
                    String finalTextMatched = "<b>" + resultText.substring(start, end) + "</b>";
                    String postText = resultText.substring(end, resultText.length());
                    holder.titleText.setText(Html.fromHtml(preText + finalTextMatched + postText));
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, e.toString());
                holder.titleText.setText(resultText);
            }

            // Product rows show the icon when the item is not selected; other rows hide it.
            if (item.getType() == SearchResultItem.SearchItemType.PRODUCT) {
                if (!item.isSelected()) {
                    holder.noCdsIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.noCdsIcon.setVisibility(View.GONE);
                }
            } else {
                holder.noCdsIcon.setVisibility(View.GONE);
            }
        }

    }
}
