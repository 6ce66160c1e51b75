/*
 * Runs a customer search screen whose text box lives in the host activity's toolbar. Typed text
 * flows through a TextWatcher into handleQuery, which either reloads recent searches or starts a
 * cancellable CustomerQueryTask, and both kinds of result land in the same SearchResultsAdapter.
 * Tapping a row acts by item type and by the integer mode read from the fragment arguments: recent
 * terms refill the box, product and tag rows open a filtered customer list, and customer rows open
 * a profile, notes, reminders, an order flow, a selection result or an unarchive prompt. Every
 * background job goes through AgentHub.prepareWithTag with this fragment as tag, and pendingSearch
 * is the only request handle kept. When the host activity implements CustomerListListener, several
 * routes switch its pane through onModeChanged instead of starting or finishing activities.
 */
package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.catalog.ui.CatalogItemDetailsActivity;
import com.torderio.marykayandroid.catalog.ui.CatalogSectionsActivity;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.SearchActivity;

import app.session.AppSession;
import app.search.listener.SearchTextListener;
import app.search.model.RecentSearch;
import app.search.model.SearchResultItem;
import app.base.ServiceLocator;
import task.cache.DataListLoadTask;
import task.cache.EligibilityCheckTask;
import app.auth.model2.UserProfile;
import app.customers.model.Address2;
import app.customers.model.Customer;
import app.customers.model.CustomerListFilter;
import app.sync.customers.ContactFetchTask;
import app.sync.customers.CustomerQueryTask;
import app.sync.customers.CustomerRemoveTask;
import app.customer.controller.CustomerProfileUriHandler;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.account.task.CreateOrderTask;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.handle.RequestHandle;
import common.widget.stickyheaders.StickyHeaderAdapter;
import common.widget.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements SearchTextListener, so onSearchTextChanged can be called from outside as well as from
 * the watcher; in the mode equal to SearchActivity.searchMode no watcher is attached to the box.
 */
public class CustomerSearchFragment  extends CustomerBaseFragment implements SearchTextListener {
    /* constants */
    private static final String TAG = CustomerSearchFragment.class.getSimpleName();
    /* member variables */

    private SearchResultsAdapter resultsAdapter;
    /**
     * Visible except while setEmptyViewVisible(true) swaps it for resultsEmptyView.
     */
    private RecyclerView resultsRecyclerView;
    private EditText searchEditText;
    /**
     * Created in onCreateOptionsMenu, so it stays null until the menu exists; onSearchTextChanged
     * checks for that before touching it.
     */
    private MenuItem clearMenuItem;
    private View resultsEmptyView;
    /**
     * Shown when no recent searches come back; hidden once recent searches arrive or the text
     * becomes non-empty.
     */
    private View emptyStateContainer;
    /**
     * Read from "argMode" in onCreate and left at 0 without arguments; the code branches on 2, 3,
     * 4, 6 and SearchActivity.searchMode, with 6 returning a picked customer to the caller.
     */
    private int mode;
    /**
     * Read from "argShowCatalogOnCompletion"; only newInstanceForCatalog stores it, so fragments
     * from newInstance keep false. In the order flow it decides between a new ticket plus catalog
     * sections and reusing the application's current order.
     */
    private boolean showCatalogOnCompletion = false;
    /**
     * Handle of the CustomerQueryTask in flight; cleared when its result arrives or when the text
     * empties, and cancelled before each newer query starts.
     */
    private RequestHandle pendingSearch;
    /** The customer list host on a tablet, where this search is one of its panes; else null. */
    private CustomerListCallbacks.CustomerListListener listHost;

    /**
     * Read from "argArchiveSearch"; passed to CustomerQueryTask, adds an include-inactive filter
     * to filtered lists, and turns a customer tap into an unarchive prompt.
     */
    private boolean archiveSearch;
    /* public/private views */
    View rootView;

    /**
     * With the watcher attached, emptying the box also runs handleQuery(""), which cancels any
     * query and reloads recent searches.
     */
    private void clearSearchText() {
        searchEditText.setText("");
    }

    private void openCustomerList(ArrayList<CustomerListFilter> filterList) {
        // The list screen receives the current mode, the filter list and sort value 1 under the
        // "extra..." keys.
        Intent intent = new Intent(getActivity(), CustomerListActivity.class);
        intent.putExtra("extraMode", mode);
        intent.putParcelableArrayListExtra("extraFilterList", filterList);
        intent.putExtra("extraSort", 1);
        startActivity(intent);
    }

    /**
     * Hides the soft keyboard for the window holding the given view; any view in that window
     * works, which is why the scroll listener can pass the RecyclerView itself.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Loads stored recent searches through DataListLoadTask (list id 1) on the application
     * context; the list arrives in customersCallback, which swaps it into the adapter or shows the
     * empty state.
     */
    private void loadRecentSearches()
    {
        // create the task
        DataListLoadTask task = new DataListLoadTask(getActivity().getApplicationContext(), 1);

        ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, task);
        executionBuilder.onSuccess(customersCallback);
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    /* UI interactions */

    private void searchCustomers(String query)
    {
        // Mode 6 is the pick-a-customer mode, so the query asks only for selectable customers.
        boolean selectableOnly = (mode == 6);

        // Only one query stays live: the previous handle is cancelled before a new task starts, so
        // each keystroke replaces the search before it.
        if ( pendingSearch != null )
        {
            pendingSearch.cancel();
        }

        // create the task to asynchronously query for customers
        final ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, new CustomerQueryTask(query, selectableOnly, archiveSearch));
        executionBuilder.onSuccess(searchResultsCallback);
       executionBuilder.setCacheable(true);
       // Kept so the next keystroke or an empty box can cancel it; searchResultsCallback clears it
       // when the result arrives.
       pendingSearch = executionBuilder.build();
    }

    /**
     * Fetches the contact before navigating, so a customer that cannot be loaded gets the
     * not-found dialog instead of a profile; the profile opens through BaseActivity.openUri, so
     * the host must be a BaseActivity.
     */
    private void selectCustomer(final String customerId)
    {
        ContactFetchTask agent = new ContactFetchTask(getActivity(), customerId);
        final ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, agent);
        executionBuilder.onSuccess(new SimpleCallback<Customer, Void>() {
            @Override
            public void onResult(String key, Customer result) {
                // A null record means the fetch found no customer for this id.
                if ( result != null ) {
                    ((BaseActivity) getActivity()).openUri(CustomerProfileUriHandler.createUri(customerId));
                }
                else {
                    CustomerNavigationHelper.showCustomerNotFoundDialog(getActivity());
                }
            }
        });
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    private void openFilteredList(String segment, int type)
    {

        // One filter of the given type carries the tapped id as its tag; product rows pass type 6
        // and tag rows type 4.
        CustomerListFilter filter = new CustomerListFilter(type);
        filter.addTag(segment);

        ArrayList<CustomerListFilter> filterList = new ArrayList<>();
        filterList.add(filter);

        // In archive search the list must also show inactive customers, so a type-5 filter with
        // setIncludeInactive(true) is appended after the main filter.
        if ( archiveSearch ) {
            CustomerListFilter archiveFilter = new CustomerListFilter(5);
            archiveFilter.setIncludeInactive(true);
            filterList.add(archiveFilter);
        }

        // Three routes: the search mode opens the list on top and keeps this screen; an embedded
        // host or mode 6 switches the host pane in place with onModeChanged(1, mode, 1, filters);
        // any other mode opens the list and finishes this activity, so back skips the search.
        if ( mode == SearchActivity.searchMode )
        {
            openCustomerList(filterList);
        }
        else if ( isEmbedded() || mode == 6 )
        {
            // display selection results inside of tab fragment
            listHost.onModeChanged(1, mode, 1, filterList);
        }
        else
        {
            openCustomerList(filterList);
            getActivity().finish();
        }
    }

    /**
     * Values go into the arguments bundle and are read back in onCreate, so a fragment recreated
     * by the system keeps its mode and archive flag.
     */
    public static CustomerSearchFragment newInstance(int mode, boolean archivedSearch) {
        Bundle args = new Bundle();
        args.putInt("argMode", mode);
        args.putBoolean("argArchiveSearch", archivedSearch);
        CustomerSearchFragment fragment = new CustomerSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }
//call this method instead of newInstance for catalog search
    public static CustomerSearchFragment newInstanceForCatalog(int mode, boolean archivedSearch, boolean showCatalogOnCompletion) {
        // Same as newInstance plus the catalog flag, which makes the mode-4 order flow create a
        // fresh ticket and open the catalog sections when the order is saved.
        Bundle args = new Bundle();
        args.putInt("argMode", mode);
        args.putBoolean("argArchiveSearch", archivedSearch);
        args.putBoolean("argShowCatalogOnCompletion", showCatalogOnCompletion);
        CustomerSearchFragment fragment = new CustomerSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /* event handling/listeners */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2222 is the one used when modes 2 and 3 open notes, reminders or a profile;
        // a result code of 1 from there finishes this activity too.
        if ( requestCode == 2222 ) {
            if ( resultCode == 1 ) {
                getActivity().finish();
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is remembered only when the context implements CustomerListListener; isEmbedded
        // and every onModeChanged route depend on this field.
        if (context instanceof CustomerListCallbacks.CustomerListListener) {
            listHost = (CustomerListCallbacks.CustomerListListener) context;
        }
    }

    private boolean isEmbedded() {
        return listHost != null;
    }

    @Override
    public void onCreate(@Nullable Bundle b) {
        // call base implementation
        super.onCreate(b);

        // Without arguments the mode stays 0 and both flags stay false.
        if (getArguments() != null)
        {
            mode = getArguments().getInt("argMode");
            showCatalogOnCompletion = getArguments().getBoolean("argShowCatalogOnCompletion");
            archiveSearch = getArguments().getBoolean("argArchiveSearch");
        }

        String m = "mMode:" + mode;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);

        // The clear item starts hidden; onPrepareOptionsMenu and onSearchTextChanged show it once
        // text exists.
        clearMenuItem = menu.findItem(R.id.action_clear);
        clearMenuItem.setVisible(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get the view
        rootView = inflater.inflate(R.layout.search_fragment, container, false);

        // The search box belongs to the host activity's toolbar, not to this fragment's layout, so
        // without a tool_bar view searchEditText stays null and the later null checks skip all box
        // wiring.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);

        if ( toolbar != null ) {
            // Up navigation is enabled unless the fragment sits embedded in a list host outside
            // mode 6.
            if ( !isEmbedded() || (mode == 6) ) {
                ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(true);
                    ab.setHomeButtonEnabled(true);
                    ab.setDisplayShowTitleEnabled(false);
                }
            }

            // Logo and title are hidden so the search box takes their place in the toolbar.
            View toolbarLogo = toolbar.findViewById(R.id.tool_bar_logo);
            toolbarLogo.setVisibility(View.GONE);

            View toolbarTitle = toolbar.findViewById(R.id.tool_bar_title);
            toolbarTitle.setVisibility(View.GONE);

            searchEditText = (EditText) toolbar.findViewById(R.id.search_edit_text);
            searchEditText.setVisibility(View.VISIBLE);
            // Outside the search mode the box takes focus, opens the keyboard, gets the customer
            // hint and drives queries through searchTextWatcher; in the search mode none of this
            // is wired and only the editor action below reacts to the box.
            if ( mode != SearchActivity.searchMode) {
                searchEditText.requestFocus();
                showKeyboard(searchEditText);
                searchEditText.setHint(getResources().getString(R.string.customer_search_hint));
                searchEditText.addTextChangedListener(searchTextWatcher);
            }
        }

        // Two separate empty views: the container is for "no recent searches", resultsEmptyView is
        // for "query found nothing".
        emptyStateContainer = (View) rootView.findViewById(R.id.customer_search_empty_state_container);
        resultsEmptyView = (View) rootView.findViewById(R.id.search_results_empty_view);

        if ( searchEditText != null ) {
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's search key saves the typed text, untrimmed, as a recent
                    // search and writes it back through setSearchText, which moves the cursor to
                    // the end and, with the watcher attached, runs the query again.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        hideKeyboard(v);

                        saveRecentSearch(searchEditText.getText().toString());
                        setSearchText(searchEditText.getText().toString());

                        return true;
                    }

                    return false;
                }
            });
        }

        // setup the simple list (roster)
        resultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.search_results_recycler_view);

        resultsRecyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager on the application context lays out one row per item.
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        // specify an adapter
        resultsAdapter = new CustomerSearchFragment.SearchResultsAdapter();
        resultsRecyclerView.setAdapter(resultsAdapter);

        // add the rich header decoration
        StickyHeaderDecoration decoration = new StickyHeaderDecoration(resultsAdapter);
        // StickyHeaderDecoration takes its headers from the adapter's getHeaderId and
        // onBindHeaderViewHolder.
        resultsRecyclerView.addItemDecoration(decoration);
        // hide keyboard on scroll
        resultsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any vertical movement of the list closes the keyboard; events with dy 0 leave it
                // open.
                if ( dy != 0 ) {
                    hideKeyboard(recyclerView);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The box lives on in the host toolbar after this fragment is destroyed, so it is hidden
        // here and the watcher is detached so later edits no longer reach this fragment.
        searchEditText.setVisibility(View.GONE);

        searchEditText.removeTextChangedListener(searchTextWatcher);
        searchTextWatcher = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        // The up button behaves exactly like the back button.
        if (i == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        else if (i == R.id.action_clear) {
            clearSearchText();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only shows the clear item when text exists; hiding it is left to onSearchTextChanged
        // when the text empties.
        if ( searchEditText != null ) {
            if (searchEditText.getText().length() > 0) {
                clearMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public void onSearchTextChanged(CharSequence text)
    {
        // The query runs before clearMenuItem is touched, so text still triggers a search while
        // the menu has not been created yet.
        handleQuery(text.toString());

        if (clearMenuItem != null) {
            if (text.length() == 0) {
                clearMenuItem.setVisible(false);
            } else {
                clearMenuItem.setVisible(true);

                // Any text hides the recent-search empty state; it comes back only through
                // customersCallback when no recent searches exist.
                emptyStateContainer.setVisibility(View.GONE);
            }
        }
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only onTextChanged forwards, once per edit, passing the full current text.
            onSearchTextChanged(s);
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private Callback<List<RecentSearch>, Void> customersCallback = new SimpleCallback<List<RecentSearch>, Void>() {
        @Override
        public void onResult(String tag, List<RecentSearch> result)
        {
            // Null or empty results keep the adapter's current rows and only show the empty-state
            // container.
            if (result != null && result.size() > 0) {
                // swap in the new results
                emptyStateContainer.setVisibility(View.GONE);
                // Each stored RecentSearch is wrapped as a SearchResultItem, so recent terms share
                // the adapter, click handling and headers with live results.
                List<SearchResultItem> list = new ArrayList<>();
                for (RecentSearch item : result) {
                    list.add(new SearchResultItem(item));
                }

                setEmptyViewVisible(false);
                resultsAdapter.items = list;
                resultsAdapter.notifyDataSetChanged();
            } else {
                emptyStateContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    private Callback<Pair<List<SearchResultItem>, String>, Void> searchResultsCallback = new SimpleCallback<Pair<List<SearchResultItem>, String>, Void>() {
        @Override
        public void onResult(String tag, Pair<List<SearchResultItem>, String> result)
        {
            // Cleared first, so a later handleQuery("") does not cancel a request that has already
            // delivered.
            pendingSearch = null;
            // swap in the new results
            List<SearchResultItem> items = result.first;

            // Zero rows swap the list for resultsEmptyView; a later non-empty result brings the
            // list back through the same call.
            setEmptyViewVisible(items.size() == 0);
            resultsAdapter.items = items;
            resultsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The outcome of saving a recent search is not used.
     */
    private Callback<Boolean, Void> saveSearchCallback = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onResult(String tag, Boolean success) {

        }
    };

    /**
     * The Boolean result is not read. Embedded, the host pane switches to a list filtered by a
     * type-5 filter that includes inactive customers; standalone, the activity finishes, guarded
     * because getActivity returns null once the fragment is detached.
     */
    private Callback<Boolean, Void> unarchiveCallback = new SimpleCallback<Boolean, Void>() {
       @Override
       public void onResult(String tag, Boolean success) {
           if ( isEmbedded() ){
               if(listHost != null) {
                   ArrayList<CustomerListFilter> fltrs = new ArrayList<>();
                   CustomerListFilter af = new CustomerListFilter(5);
                   af.setIncludeInactive(true);
                   fltrs.add(af);
                   listHost.onModeChanged(1, 1, 1, fltrs);
               }
           } else {
               if ( getActivity() != null ) {
                   getActivity().finish();
               }
           }
       }
    };

    @Override
    public void onStart() {
        super.onStart();

        // now perform the synchronous query
        if ( searchEditText == null || searchEditText.getText().length() == 0 ) {
            loadRecentSearches();
        }
    }

    /* adapter */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder>
                                      implements StickyHeaderAdapter<SearchResultsAdapter.HeaderViewHolder> {

        /**
         * Replaced as a whole by the callbacks rather than edited in place, which is why each
         * replacement is followed by notifyDataSetChanged.
         */
        private List<SearchResultItem> items = new ArrayList<>();

        public SearchResultsAdapter() { }

        public class ResultViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout itemLayout;
            public TextView titleText;
            public ResultViewHolder(FrameLayout layout) {
                super(layout);
                this.itemLayout = layout;
                this.titleText = (TextView) layout.findViewById(R.id.search_results_txt);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder{
            public TextView headerText;

            public HeaderViewHolder(FrameLayout layout)
            {
                super(layout);
                headerText = (TextView) layout.findViewById(R.id.header_text_view);
            }
        }

        /**
         * All rows share one layout; item types differ only in click listener and header, not in
         * view type.
         */
        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            FrameLayout layout;
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            layout = (FrameLayout) mInflater.inflate(R.layout.search_result_list_item, parent, false);
            ResultViewHolder vh = new ResultViewHolder(layout);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ResultViewHolder holder, final int position)
        {
            // The item is captured for the listeners below, which also reread items.get(position)
            // at click time.
            final SearchResultItem item = items.get(position);
            // Recent-search rows write their term back into the box, which through the watcher
            // reruns the query, and save the term again with a fresh timestamp.
            if(item.getType() == SearchResultItem.SearchItemType.RECENT_SEARCH)
            {
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        saveRecentSearch(item.getTerm());
                        setSearchText(item.getTerm());
                        hideKeyboard(searchEditText);
                    }
                });
            }

            if(item.getType() == SearchResultItem.SearchItemType.CUSTOMER)
            {
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        AnalyticsEvents.trackSearch(items.get(position).getTerm());
                        // Mode 6 hands the picked id back to the caller as a one-element
                        // "argCustomerList" with mode 6 and sort 1, sets RESULT_OK and finishes.
                        if(mode == 6){
                            Intent intent = new Intent();
                            Bundle extras = new Bundle();
                            List<String> list = new ArrayList<>();
                            list.add(items.get(position).getId());
                            extras.putInt("mode", 6);
                            extras.putInt("argSort", 1/* sort by name */);
                            extras.putStringArrayList("argCustomerList",new ArrayList<>(list));
                            intent.putExtras(extras);
                            getActivity().setResult(Activity.RESULT_OK,intent);
                            getActivity().finish();
                        } else if (mode == 2) {

                            // Mode 2: an embedded host opens the customer profile with the mode,
                            // otherwise the notes editor opens with section 10; the result returns
                            // under 2222 to onActivityResult.
                            Intent intent = isEmbedded() ? CustomerProfileActivity.createIntent(
                                    getActivity(), items.get(position).getId(), mode) :
                                            CustomerNotesCreateActivity.createIntentWithSection(getActivity(),
                                                    item.getId(), 10);
                            startActivityForResult(intent, 2222);
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R
                                    .anim.fade_out);
                        } else if (mode == 3) {
                            // Mode 3 follows the same pattern, with the reminders editor and
                            // section -1 in place of notes.
                            Intent intent = isEmbedded() ? CustomerProfileActivity.createIntent(
                                    getActivity(), items.get(position).getId(), mode) :
                                            CustomerRemindersCreateActivity.newIntentWithSection
                                                    (getActivity(), items.get(position).getId(),
                                                      -1);
                            startActivityForResult(intent, 2222);
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R
                                    .anim.fade_out);
                        }
                        else if ( mode == 4 ) {

                            // launch dialog to choose order type
                            BottomSheet.Builder builder = new BottomSheet.Builder(
                                    getActivity());
                            // build pop up window
                            builder.sheet(R.menu.choose_order_type_sheet);
                            // handle the chosen order type
                            builder.listener(new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    int orderType;
                                    Order.OrderType orderTypeEnum;

                                    // Any sheet choice other than cds_order counts as an inventory
                                    // order, orderType 3 with INVENTORY; cds_order gives 2 with
                                    // CDS. The integer later goes to the catalog intents.
                                    if ( which != R.id.cds_order )
                                    {
                                        AnalyticsEvents.logEvent("inventory_order");
                                        orderType = 3;
                                        orderTypeEnum = Order.OrderType.INVENTORY;
                                    }
                                    else
                                    {
                                        AnalyticsEvents.logEvent("cds_order");
                                        orderType = 2;
                                        orderTypeEnum = Order.OrderType.CDS;
                                    }

                                    // check eligibility if CDS
                                    AppSession session = ServiceLocator.get(AppSession.class);
                                    // Only CDS orders are checked against the session consultant:
                                    // a blocked consultant gets the blocked dialog, and the flow
                                    // continues only when isTrial and isActive both return true;
                                    // either failure returns before any fetch starts.
                                    if ( orderType == 2 )
                                    {
                                        UserProfile consultant = session.getConsultant();
                                        if ( consultant.isBlockedFromOrdering() )
                                        {
                                            showBlockedFromOrderingDialog();
                                            return;
                                        }

                                        if ( !consultant.isTrial() || !consultant.isActive() )
                                        {
                                            // inform the consultant that they are ineligible
                                            showIneligibleForCdsDialog();
                                            return;
                                        }
                                    }

                                    // The customer is fetched in full so the ticket gets addresses
                                    // and names; a null record shows a generic loading error
                                    // instead.
                                    ContactFetchTask agent = new ContactFetchTask(getActivity(), item.getId());
                                    final int typeValue = orderType;
                                    final Order.OrderType orderTypeFinal = orderTypeEnum;
                                    final ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(CustomerSearchFragment.this, agent);
                                    executionBuilder.onSuccess(new SimpleCallback<Customer, Void>() {
                                        @Override
                                        public void onResult(String tag, Customer result) {
                                            if ( result != null) {
                                                // create new ticket
                                                String keyGuid = UUID.randomUUID().toString();
                                                Order orderTicket = null;
                                                // Without the catalog flag the order in
                                                // TordeRioApplication.currentOrder is reused and
                                                // only its customer fields change; with the flag a
                                                // new sales ticket is built from the customer,
                                                // author guid, order type, a random UUID key and the
                                                // tax rate.
                                                if (!showCatalogOnCompletion) {
                                                    orderTicket = TordeRioApplication.currentOrder;
                                                } else {
                                                    orderTicket = Order.createSalesTicket(
                                                            result, getSyncRepository().getAuthorGuid(), orderTypeFinal, keyGuid, getSyncRepository().getTaxRate());
                                                }

                                                // must set customer email into the order
                                                if (!result.getAddresses().isEmpty()) {
                                                    // Only the first stored address is copied onto the
                                                    // order; a customer with no addresses leaves the
                                                    // order's address as it was.
                                                    Address2 customerAddress = result.getAddresses().get(0);
                                                    orderTicket.setAddress(customerAddress);
                                                }

                                                // Customer, guid, order type and names are written
                                                // on either kind of ticket, overwriting any earlier
                                                // values on a reused order.
                                                orderTicket.setCustomer(result);
                                                orderTicket.setCustomerGuid(result.getCustomerGuid());
                                                orderTicket.setOrderType(orderTypeFinal);
                                                orderTicket.setOrderFirstName(result.getFirstName());
                                                orderTicket.setOrderLastName(result.getLastName());

                                                // CreateOrderTask receives the ticket; its Boolean
                                                // result is not checked before navigating.
                                                CreateOrderTask agent = new CreateOrderTask(getActivity(),orderTicket);

                                                final ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(CustomerSearchFragment.this, agent);
                                                final Order finalOrderTicket = orderTicket;
                                                executionBuilder.onSuccess(new SimpleCallback<Boolean, Void>() {
                                                    @Override
                                                    public void onResult(String tag, Boolean result) {
                                                        if (mode == 4) {
                                                            // With the catalog flag, the catalog sections open
                                                            // for the new order's guid with the order type, and
                                                            // this activity finishes.
                                                            if ( showCatalogOnCompletion )
                                                            {
                                                                Intent startCatalogIntent =
                                                                        CatalogSectionsActivity.createIntent
                                                                                (getActivity(),
                                                                                        typeValue,
                                                                                        finalOrderTicket.getOrderGuid());
                                                                startActivity(startCatalogIntent);
                                                                getActivity().finish();
                                                            }
                                                            else
                                                            {
                                                                // Otherwise the first line of the reused order opens
                                                                // in item details, keyed as productId + "%" +
                                                                // partNumber, e.g. product "P1" with part "100"
                                                                // gives "P1%100".
                                                                OrderItem i = finalOrderTicket.getItems().get(0);
                                                                Intent startCatalogIntent =
                                                                        CatalogItemDetailsActivity.createIntent
                                                                                (getActivity(),i.getProductId()+"%"+i.getPartNumber(), typeValue,
                                                                                        finalOrderTicket.getOrderGuid(),false);
                                                                startActivity(startCatalogIntent);
                                                                // RESULT_CANCELED is set together with the details
                                                                // intent before this activity finishes.
                                                                getActivity().setResult(Activity.RESULT_CANCELED, startCatalogIntent);
                                                                getActivity().finish();
                                                            }
                                                        }
                                                    }
                                                });
                                                executionBuilder.setCacheable(true);
                                                executionBuilder.build();
                                            } else {
                                                // The tag names the error dialog fragment.
                                                showSimpleError(getString(R.string
                                                                .customer_generic_loading_error_message),
                                                    "customerLoadingErrorMessageDialog" );
                                            }
                                        }
                                    });
                                    executionBuilder.setCacheable(true);
                                    executionBuilder.build();
                                }
                            });
                            // show the pop up window
                            builder.show();
                        }
                        else
                        {
                            // Remaining modes: in archive search a tap asks to unarchive the
                            // customer; otherwise the trimmed text is saved as a recent search and
                            // the customer opens through selectCustomer.
                            if ( archiveSearch ) {
                                showUnarchiveDialog(item.getId());
                                hideKeyboard(searchEditText);
                            }
                            else {
                                saveRecentSearch(searchEditText.getText().toString().trim());
                                selectCustomer(item.getId());
                                hideKeyboard(searchEditText);
                            }
                        }
                    }
                });
            }

            if(item.getType() == SearchResultItem.SearchItemType.PRODUCT)
            {
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Product rows save the typed text and open a customer list filtered by
                        // the product id with filter type 6.
                        AnalyticsEvents.trackSearch(items.get(position).getTerm());
                        saveRecentSearch(searchEditText.getText().toString().trim());
                        openFilteredList(item.getId(), 6);
                        hideKeyboard(searchEditText);
                    }
                });
            }

            if(item.getType() == SearchResultItem.SearchItemType.TAG)
            {
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Tag rows do the same with filter type 4.
                        AnalyticsEvents.trackSearch(items.get(position).getTerm());
                        saveRecentSearch(searchEditText.getText().toString().trim());
                        openFilteredList(item.getId(), 4);
                        hideKeyboard(searchEditText);
                    }
                });
            }

            // The first case-insensitive hit of the typed text fixes partToBold in the term's own
            // casing, and replaceAll wraps every case-insensitive hit with that text. Example:
            // term "Hannah ANN", typed "ann": start 1, partToBold "ann", result "H<b>ann</b>ah
            // <b>ann</b>".
            String term = item.getTerm();
            String label = term.toLowerCase();
            int start = label.indexOf(searchEditText.getText().toString().toLowerCase());

            if (start > -1) {
                // bold every occurrence of the typed text
                String partToBold = term.substring(start, start + searchEditText.getText().toString().length());
                // Pattern.quote makes typed characters match literally, and quoteReplacement keeps
                // any $ or \ in the bolded text from being read as group references.
                term = term.replaceAll("(?i)" + Pattern.quote(partToBold), Matcher.quoteReplacement("<b>" + partToBold + "</b>"));
            }

            // The term is rendered as HTML so the inserted b tags show as bold; with no hit (start
            // -1) it is shown unchanged.
            holder.titleText.setText(Html.fromHtml(term));
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            FrameLayout layout = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(layout);
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder viewholder, int position)
        {
            // Header text is the string label of the item's type.
            viewholder.headerText.setText(getResources().getString(items.get(position).getType()
                                                                         .getLabelResId()));
        }

        // Return the size of the data set
        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public long getHeaderId(int position) {
            // The type's label resource id serves as header id, so neighbouring items of one type
            // return the same id.
            return items.get(position).getType().getLabelResId();
        }

        /**
         * Shown for a consultant blocked from ordering; any button dismisses it. It uses the same
         * fragment tag as the CDS-ineligible dialog.
         */
        private void showBlockedFromOrderingDialog() {
            final MessageDialogFragment ineligibleForCdsDialogFrag = new MessageDialogFragment();
            ineligibleForCdsDialogFrag.setTitle(getString(R.string.block_from_ordering_title));
            ineligibleForCdsDialogFrag.addBodyText(getString(R.string.block_from_ordering_body));
            ineligibleForCdsDialogFrag.setPositiveText(getString(R.string.ok));
            ineligibleForCdsDialogFrag.setResultListener(new MessageDialogFragment.ResultListener()
            {
                @Override
                public void onDialogResult(final MessageDialogFragment.DialogResult result)
                {
                    ineligibleForCdsDialogFrag.dismiss();
                }
            });
            ineligibleForCdsDialogFrag.show(getActivity().getSupportFragmentManager(),
                                            "ineligibleForCdsDialogFrag");
        }

        /**
         * Shown when the consultant fails the CDS trial/active check; any button only dismisses
         * it.
         */
        private void showIneligibleForCdsDialog() {
            final MessageDialogFragment ineligibleForCdsDialogFrag = new MessageDialogFragment();
            ineligibleForCdsDialogFrag.setTitle(getString(R.string.new_order_ineligible_for_cds_dialog_title));
            ineligibleForCdsDialogFrag.addBodyText(getString(R.string.new_order_ineligible_for_cds_dialog_body));
            ineligibleForCdsDialogFrag.setPositiveText(getString(R.string.ok));
            ineligibleForCdsDialogFrag.setResultListener(new MessageDialogFragment.ResultListener()
            {
                @Override
                public void onDialogResult(final MessageDialogFragment.DialogResult result)
                {
                    ineligibleForCdsDialogFrag.dismiss();
                }
            });
            ineligibleForCdsDialogFrag.show(getActivity().getSupportFragmentManager(),
                                            "ineligibleForCdsDialogFrag");
        }
    }

    /**
     * setText replaces the text, so with the watcher attached onSearchTextChanged fires and the
     * query runs; the selection then puts the cursor after the last character.
     */
    private void setSearchText(String text) {
        searchEditText.setText(text);
        searchEditText.setSelection(searchEditText.getText().length());
    }

    /**
     * Records the term with the current time and type 1 and hands it to EligibilityCheckTask;
     * saveSearchCallback ignores the outcome. Empty terms are not filtered here.
     */
    private void saveRecentSearch(String term) {
        RecentSearch search = new RecentSearch();
        search.setTerm(term);
        search.setLastSearchTime(System.currentTimeMillis());
        search.setType(1);

        EligibilityCheckTask agent = new EligibilityCheckTask(search);
        final ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, agent);
        executionBuilder.onSuccess(saveSearchCallback);
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    /**
     * After each call exactly one of the list and resultsEmptyView is visible.
     */
    private void setEmptyViewVisible(boolean visible) {
        if (visible) {
            resultsRecyclerView.setVisibility(View.GONE);
            resultsEmptyView.setVisibility(View.VISIBLE);
        } else {
            resultsRecyclerView.setVisibility(View.VISIBLE);
            resultsEmptyView.setVisibility(View.GONE);
        }
    }


    /**
     * Quantity 1 picks the singular texts since one customer is affected; only the positive button
     * unarchives, and every result dismisses the dialog.
     */
    private void showUnarchiveDialog(final String customerId)
    {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getResources().getQuantityString(R.plurals
                .customer_list_unarchive_customers_confirmation_dialog_title, 1));
        dialog.addBodyText(getResources().getQuantityString(R.plurals
                .customer_list_unarchive_customers_confirmation_dialog_message, 1 ));
        dialog.setPositiveText(getString(R.string
                .customer_list_unarchive_customers_confirmation_dialog_archive));
        dialog.setNegativeText(getString(R.string.cancel));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result)
            {
                if ( result.equals(MessageDialogFragment.DialogResult.POSITIVE) )
                {
                    unarchiveCustomer(customerId);
                }

                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "unarchiveCustomerDialogFrag");
    }

    private void unarchiveCustomer(String customerId) {
        // CustomerRemoveTask with false as its second argument performs the unarchive; the outcome
        // goes to unarchiveCallback, which moves the host pane or finishes the activity.
        CustomerRemoveTask agent = new CustomerRemoveTask(customerId, false);
        final ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, agent);
        executionBuilder.onSuccess(unarchiveCallback);
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    /**
     * Empty text cancels any query in flight and clears its handle, then shows recent searches
     * again; any other text starts a new search, which itself cancels the previous one.
     */
    private void handleQuery(String query) {
        if ( query.length() == 0 ) {
            if ( pendingSearch != null ) {
                pendingSearch.cancel();
                pendingSearch = null;
            }
            loadRecentSearches();
        }
        else {
            searchCustomers( query );
        }
    }
}
