/*
 * Lets the user search orders from an EditText that lives in the activity toolbar. An empty box
 * shows recent searches, and typed text shows query suggestions grouped under sticky headers by
 * result type. Each text change goes through the TextWatcher to onSearchTextChanged and
 * onQueryChanged, which load either recent searches or a QueryOrderListTask; suggestionsTask keeps
 * at most one suggestions request pending. The callbacks replace the adapter's items and switch
 * between the list and its empty view. Tapping a product, customer, order-number or tag result
 * saves the typed term, builds a ScheduleEntry filter list, and then opens OrderListActivity,
 * passes the list to the tablet host, or returns it as the activity result, depending on mode and
 * device.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.handle.RequestHandle;
import app.order.model.ScheduleEntry;
import app.account.task.QueryOrderListTask;
import app.search.listener.SearchTextListener;
import app.search.model.RecentSearch;
import app.search.model.SearchResultItem;
import task.cache.DataListLoadTask;
import task.cache.EligibilityCheckTask;
import common.widget.stickyheaders.StickyHeaderAdapter;
import common.widget.stickyheaders.StickyHeaderDecoration;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.home.ui.SearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchFragment extends OrderFragment implements SearchTextListener {

    private static final String TAG = SearchFragment.class.getSimpleName();

    View rootView;
    private EditText searchEditText;
    private View customerEmptyStateContainer;
    private RecyclerView resultsRecyclerView;
    private View resultsEmptyView;

    private SearchResultsAdapter resultsAdapter;

    private int mode;
    /**
     * When true, suggestions are queried with this flag, and every filter list built here gets a
     * second ScheduleEntry(6) marked active.
     */
    private boolean archiveSearch;
    private MenuItem clearMenuItem;

    /**
     * Handle of the suggestions request still pending, or null when there is none. It is cleared
     * when results arrive and when the query becomes empty.
     */
    private RequestHandle suggestionsTask;

    /**
     * Attached only when mode is not SearchActivity.searchMode, so in search mode typing starts no
     * query here. It is detached and nulled in onDestroy.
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
     * Wraps each RecentSearch in a SearchResultItem and replaces the adapter contents with them. A
     * null or empty list only shows the empty-state container and leaves the current items in
     * place.
     */
    private Callback<List<RecentSearch>, Void> recentSearchesCallback = new SimpleCallback<List<RecentSearch>, Void>() {
        @Override
        public void onResult(String tag, List<RecentSearch> payload) {
            if (payload != null && payload.size() > 0) {
                customerEmptyStateContainer.setVisibility(View.GONE);
                List<SearchResultItem> items = new ArrayList<>();

                for (RecentSearch search : payload) {
                    items.add(new SearchResultItem(search));
                }

                updateResultsVisibility(false);
                resultsAdapter.items = items;
                resultsAdapter.notifyDataSetChanged();
            } else {
                customerEmptyStateContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Clears the handle first, so the next keystroke does not try to cancel a request that has
     * already finished. The payload must not be null, because size() is called on it; an empty
     * list shows resultsEmptyView in place of the list.
     */
    private Callback<List<SearchResultItem>, Void> suggestionsCallback = new SimpleCallback<List<SearchResultItem>, Void>() {
        @Override
        public void onResult(String tag, List<SearchResultItem> payload) {
            suggestionsTask = null;

            updateResultsVisibility(payload.size() == 0);
            resultsAdapter.items = payload;
            resultsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The result of saving a recent search is ignored.
     */
    private Callback<Boolean, Void> saveSearchCallback = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onResult(String tag, Boolean payload) {
            // No op
        }
    };

    /**
     * Setting empty text fires the watcher when it is attached, which reloads recent searches and
     * hides the clear menu item.
     */
    private void clearSearchText() {
        searchEditText.setText("");
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void loadRecentSearches() {
        // The handle returned by build() is not kept, so this request is never cancelled from
        // here.
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new DataListLoadTask(getActivity().getApplicationContext(), 2));
        builder.onSuccess(recentSearchesCallback);
        builder.setCacheable(true);
        builder.build();
    }

    private void loadSuggestions(String query) {
        // Cancel the previous suggestions request before starting a new one
        if (suggestionsTask != null) {
            suggestionsTask.cancel();
        }

        // The query is sent together with the archive flag. The handle is stored so the next
        // change in the text can cancel this request.
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new QueryOrderListTask(query, archiveSearch));
        builder.onSuccess(suggestionsCallback);
        builder.setCacheable(true);
        suggestionsTask = builder.build();
    }

    /**
     * Builds a tag filter, ScheduleEntry(5) holding the tag, then routes it in one of three ways.
     * In search mode a new OrderListActivity starts with the "extra*" keys and sort 1. Otherwise a
     * tablet calls the host with sort 1, and a phone returns the result with the "mode",
     * "argFilter" and "argSort" keys and finishes.
     */
    private void openOrderListWithTag(String tagName) {
        ScheduleEntry entry = new ScheduleEntry(5);
        entry.addTag(tagName);

        ArrayList<ScheduleEntry> filters = new ArrayList<>();
        filters.add(entry);

        // For example, with archiveSearch true and tag "vip", filters ends up as [type 5 with tag
        // "vip", type 6 active].
        if (archiveSearch) {
            ScheduleEntry activeEntry = new ScheduleEntry(6);
            activeEntry.setActive(true);

            filters.add(activeEntry);
        }

        // Clearing here fires the watcher, so recent searches reload before the list opens.
        clearSearchText();
        if (mode == SearchActivity.searchMode) {
            Intent intent = new Intent(getActivity(), OrderListActivity.class);
            intent.putExtra("extraMode", mode);
            intent.putParcelableArrayListExtra("extraFilterList", filters);
            intent.putExtra("extraSort", 1);
            startActivity(intent);
        } else {
            if (isTablet()) {
                addressHost.applyAdjustment(1, mode, 1, filters);
            } else {
                Intent intent = new Intent(getActivity(), OrderListActivity.class);
                intent.putExtra("mode", mode);
                intent.putParcelableArrayListExtra("argFilter", filters);
                intent.putExtra("argSort", 1);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * Same routing as the tag path, but the entry is type 7, with the customer id as title and the
     * name as description. In search mode a fade transition is also applied.
     */
    private void openOrderListWithCustomer(String customerID, String customerName) {
        ArrayList<ScheduleEntry> filters = new ArrayList<>();
        ScheduleEntry entry = new ScheduleEntry(7);
        entry.setTitle(customerID);
        entry.setDescription(customerName);
        filters.add(entry);

        if (archiveSearch) {
            ScheduleEntry activeEntry = new ScheduleEntry(6);
            activeEntry.setActive(true);

            filters.add(activeEntry);
        }
        // Clear Search Text
        clearSearchText();
        if (mode == SearchActivity.searchMode) {
            Intent intent = new Intent(getActivity(), OrderListActivity.class);
            intent.putExtra("extraMode", mode);
            intent.putParcelableArrayListExtra("extraFilterList", filters);
            intent.putExtra("extraSort", 1);
            startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            if (isTablet()) {
                addressHost.applyAdjustment(1, mode, 1, filters);
            } else {
                Intent intent = new Intent(getActivity(), OrderListActivity.class);
                intent.putExtra("mode", mode);
                intent.putParcelableArrayListExtra("argFilter", filters);
                intent.putExtra("argSort", 1);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * The entry is type 12, with the number as title and a readable description: order "1234"
     * gives "Order #: 1234". Routing matches the customer path, including the fade in search mode.
     */
    private void openOrderListWithOrderNumber(String orderNumber) {
        ArrayList<ScheduleEntry> filters = new ArrayList<>();
        ScheduleEntry entry = new ScheduleEntry(12);
        entry.setTitle(orderNumber);
        entry.setDescription("Order #: " + orderNumber);
        filters.add(entry);

        if (archiveSearch) {
            ScheduleEntry activeEntry = new ScheduleEntry(6);
            activeEntry.setActive(true);

            filters.add(activeEntry);
        }
        // Clear Search Text
        clearSearchText();
        if (mode == SearchActivity.searchMode) {
            Intent intent = new Intent(getActivity(), OrderListActivity.class);
            intent.putExtra("extraMode", mode);
            intent.putParcelableArrayListExtra("extraFilterList", filters);
            intent.putExtra("extraSort", 1);
            startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            if (isTablet()) {
                addressHost.applyAdjustment(1, mode, 1, filters);
            } else {
                Intent intent = new Intent(getActivity(), OrderListActivity.class);
                intent.putExtra("mode", mode);
                intent.putParcelableArrayListExtra("argFilter", filters);
                intent.putExtra("argSort", 1);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * The entry is type 8, with the product code as title and the name as description. The text is
     * cleared before the filters are built rather than after, and search mode uses no fade.
     */
    private void openOrderListWithProduct(String productName, String productCode) {
        clearSearchText();

        ArrayList<ScheduleEntry> filters = new ArrayList<>();
        ScheduleEntry entry = new ScheduleEntry(8);
        entry.setTitle(productCode);
        entry.setDescription(productName);
        filters.add(entry);

        if (archiveSearch) {
            ScheduleEntry activeEntry = new ScheduleEntry(6);
            activeEntry.setActive(true);

            filters.add(activeEntry);
        }

        if (mode == SearchActivity.searchMode) {
            Intent intent = new Intent(getActivity(), OrderListActivity.class);
            intent.putExtra("extraMode", mode);
            intent.putParcelableArrayListExtra("extraFilterList", filters);
            intent.putExtra("extraSort", 1);
            startActivity(intent);
        } else {
            if (isTablet()) {
                addressHost.applyAdjustment(1, mode, 1, filters);
            } else {
                Intent intent = new Intent(getActivity(), OrderListActivity.class);
                intent.putExtra("mode", mode);
                intent.putParcelableArrayListExtra("argFilter", filters);
                intent.putExtra("argSort", 1);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * Both keys are read in onCreate. A missing archive flag reads as false.
     */
    public static SearchFragment newInstance(int mode, boolean shouldSearchArchive) {
        Bundle args = new Bundle();
        args.putInt("argMode", mode);
        args.putBoolean("argArchiveSearch", shouldSearchArchive);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * setText fires the watcher when it is attached, so the query for value runs again. The cursor
     * is then placed after the last character.
     */
    private void setSearchText(String value, boolean selectText) {
        searchEditText.setText(value);
        searchEditText.setSelection(searchEditText.getText().length());
    }

    /**
     * Stamps the term with the current time and type 2, then hands it to EligibilityCheckTask. The
     * outcome goes to saveSearchCallback, which ignores it.
     */
    private void saveRecentSearch(String term) {
        RecentSearch search = new RecentSearch();
        search.setTerm(term);
        search.setLastSearchTime(System.currentTimeMillis());
        search.setType(2);

        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new EligibilityCheckTask(search));
        builder.onSuccess(saveSearchCallback);
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Keeps exactly one of the results list and the results empty view visible.
     */
    private void updateResultsVisibility(boolean isEmpty) {
        if (isEmpty) {
            resultsRecyclerView.setVisibility(View.GONE);
            resultsEmptyView.setVisibility(View.VISIBLE);
        } else {
            resultsRecyclerView.setVisibility(View.VISIBLE);
            resultsEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * An empty query cancels and forgets any pending suggestions request, then loads recent
     * searches. Any other text starts a new suggestions query.
     */
    private void onQueryChanged(String query) {
        if (query.length() == 0) {
            if (suggestionsTask != null) {
                suggestionsTask.cancel();
                suggestionsTask = null;
            }
            loadRecentSearches();
        } else {
            loadSuggestions(query);
        }
    }

    /**
     * The callbacks replace items wholesale, and getHeaderId returns the label resource of each
     * item's type. Items of the same type therefore share a header id, and the header shows that
     * label.
     */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder>
            implements StickyHeaderAdapter<SearchResultsAdapter.HeaderViewHolder> {

        private List<SearchResultItem> items = new ArrayList<SearchResultItem>();

        @Override
        public long getHeaderId(int position) {
            return items.get(position).getType().getLabelResId();
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header, parent, false);
            HeaderViewHolder headerViewHolder = new HeaderViewHolder(frameLayout);

            return headerViewHolder;
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder viewholder, int position) {
            SearchResultItem item = items.get(position);

            viewholder.headerText.setText(getResources().getString(item.getType().getLabelResId()));
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_list_item, parent, false);
            ResultViewHolder resultViewHolder = new ResultViewHolder(frameLayout);

            return resultViewHolder;
        }

        /**
         * Only the five listed result types get a click listener. A recent-search tap refills the
         * box, which through the watcher starts a suggestions query for that term.
         */
        @Override
        public void onBindViewHolder(ResultViewHolder viewHolder, final int position) {
            final SearchResultItem item = items.get(position);

            if (item.getType() == SearchResultItem.SearchItemType.RECENT_SEARCH) {
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving the term again gives the recent search a new timestamp.
                        saveRecentSearch(item.getTerm());

                        setSearchText(item.getTerm(), true);

                        hideKeyboard(searchEditText);
                    }
                });
            }

            if (item.getType() == SearchResultItem.SearchItemType.PRODUCT) {
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Analytics records the result's own term, but the saved recent search is
                        // the trimmed text the user typed.
                        AnalyticsEvents.trackSearch(items.get(position).getTerm());
                        saveRecentSearch(searchEditText.getText().toString().trim());

                        openOrderListWithProduct(item.getTerm(), item.getId());

                        hideKeyboard(searchEditText);
                    }
                });
            }

            if (item.getType() == SearchResultItem.SearchItemType.CUSTOMER) {
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvents.trackSearch(items.get(position).getTerm());
                        saveRecentSearch(searchEditText.getText().toString().trim());

                        openOrderListWithCustomer(item.getId(), item.getTerm());

                        hideKeyboard(searchEditText);
                    }
                });
            }

            if (item.getType() == SearchResultItem.SearchItemType.ORDER_NUMBER) {
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvents.trackSearch(items.get(position).getTerm());
                        saveRecentSearch(searchEditText.getText().toString().trim());

                        openOrderListWithOrderNumber(item.getId());

                        hideKeyboard(searchEditText);
                    }
                });
            }


            if (item.getType() == SearchResultItem.SearchItemType.TAG) {
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvents.trackSearch(items.get(position).getTerm());
                        saveRecentSearch(searchEditText.getText().toString().trim());

                        openOrderListWithTag(item.getId());

                        hideKeyboard(searchEditText);
                    }
                });
            }

            // Bold the part of the result that matches the typed query
            String term = item.getTerm();
            // Finds where the typed text appears in the term, ignoring case, and the matched slice
            // from there is later bolded.
            int index = term.toLowerCase().indexOf(searchEditText.getText().toString().toLowerCase());

            if (index > -1) {
                int start = index;
                // end holds the query length, not an end index, so substring(start, end + index)
                // spans exactly the match. For example, with term "Jane Smith" and query "sm":
                // index 5, end 2, substring(5, 7) is "Sm".
                int end = searchEditText.getText().toString().length();

                String matchingTerm = term.substring(start, end + index);

                // Pattern.quote makes regex characters in the query match literally, and "(?i)"
                // with $0 bolds every case-insensitive occurrence while keeping its original case:
                // "Jane <b>Sm</b>ith". An empty query gives index 0 and an empty match, which
                // inserts empty bold pairs that bold nothing.
                term = term.replaceAll("(?i)" + Pattern.quote(matchingTerm), "<b>$0</b>");
            }
            viewHolder.resultText.setText(Html.fromHtml(term));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ResultViewHolder extends RecyclerView.ViewHolder {

            /**
             * The root FrameLayout of the row, which receives the click listener set in
             * onBindViewHolder.
             */
            public FrameLayout container;
            public TextView resultText;

            public ResultViewHolder(FrameLayout itemView) {
                super(itemView);

                container = itemView;
                resultText = (TextView) itemView.findViewById(R.id.search_results_txt);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public TextView headerText;

            public HeaderViewHolder(FrameLayout itemView) {
                super(itemView);

                headerText = (TextView) itemView.findViewById(R.id.header_text_view);
            }
        }
    }


    /**
     * Runs the query first, then syncs the clear item. Before the menu is created clearMenuItem is
     * null and only the query runs; non-empty text also hides the empty-state container.
     */
    @Override
    public void onSearchTextChanged(CharSequence s) {
        onQueryChanged(s.toString());

        if (clearMenuItem != null) {
            if (s.length() == 0) {
                clearMenuItem.setVisible(false);
            } else {
                clearMenuItem.setVisible(true);
                customerEmptyStateContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments, mode stays 0 and archiveSearch stays false.
            mode = getArguments().getInt("argMode");
            archiveSearch = getArguments().getBoolean("argArchiveSearch");
        }
        String message = "mMode:" + mode;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
        clearMenuItem = menu.findItem(R.id.action_clear);
        // Starts hidden. onSearchTextChanged and onPrepareOptionsMenu show it once there is text.
        clearMenuItem.setVisible(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_fragment, container, false);

        // The search box belongs to the activity's toolbar, not to this fragment's layout. If no
        // toolbar is found, searchEditText stays null.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        if (toolbar != null) {
            if (!isTablet()) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);
                }
            }

            View logoImage = toolbar.findViewById(R.id.tool_bar_logo);
            logoImage.setVisibility(View.GONE);
            View titleText = toolbar.findViewById(R.id.tool_bar_title);
            titleText.setVisibility(View.GONE);

            searchEditText = (EditText) toolbar.findViewById(R.id.search_edit_text);
            searchEditText.setVisibility(View.VISIBLE);

            // Focus, keyboard, hint and watcher are set up only outside search mode. In search
            // mode the box is merely made visible.
            if (mode != SearchActivity.searchMode) {
                searchEditText.requestFocus();
                showKeyboard(searchEditText);
                searchEditText.setHint(getResources().getString(R.string.order_search_hint));
                searchEditText.addTextChangedListener(searchTextWatcher);
            }
        }

        customerEmptyStateContainer = rootView.findViewById(R.id.customer_search_empty_state_container);
        TextView emptyMessageTextView = (TextView) rootView.findViewById(R.id.search_empty_state_message);
        emptyMessageTextView.setText(R.string.order_search_empty_state_message);

        resultsEmptyView = rootView.findViewById(R.id.search_results_empty_view);

        if (searchEditText != null)

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On the keyboard's search action, the typed text is saved untrimmed, unlike
                // result taps, and set back into the box so the watcher re-runs the query.
                // Returning true consumes the action; any other action returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(v);

                    saveRecentSearch(searchEditText.getText().toString());

                    setSearchText(searchEditText.getText().toString(), true);

                    return true;
                }
                return false;
            }
        });

        resultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.search_results_recycler_view);
        resultsRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        resultsRecyclerView.setLayoutManager(linearLayoutManager);

        resultsAdapter = new SearchResultsAdapter();
        resultsRecyclerView.setAdapter(resultsAdapter);

        // The decoration draws the sticky headers from the adapter's header ids and header view
        // holders.
        StickyHeaderDecoration decoration = new StickyHeaderDecoration(resultsAdapter);
        resultsRecyclerView.addItemDecoration(decoration);

        resultsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any vertical scroll of the results hides the keyboard.
                if (dy != 0)
                    hideKeyboard(recyclerView);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The toolbar box outlives this fragment, so it is hidden and its watcher detached;
        // otherwise typing could still reach this destroyed fragment.
        if (searchEditText != null) {
            searchEditText.setVisibility(View.GONE);
            searchEditText.removeTextChangedListener(searchTextWatcher);
        }
        searchTextWatcher = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_clear:
                // The emptied text fires the watcher, which reloads recent searches and hides this
                // item again.
                clearSearchText();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only ever shows the item; hiding is left to onSearchTextChanged. This relies on
        // onCreateOptionsMenu having set clearMenuItem first.
        if (searchEditText != null && searchEditText.getText().length() > 0) {
            clearMenuItem.setVisible(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Recent searches load on every start, so the list is filled before the user types.
        loadRecentSearches();
    }
}
