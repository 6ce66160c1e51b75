/*
 * Shows the customer list, and on tablets swaps search, sort and filter panes into the left side
 * of a dual-pane layout while the right side starts with an empty-state placeholder. onCreate
 * reads mode, sort, filters, result code and catalog flag from the Intent, derives the archived
 * flag from the filters, sets up toolbar and FAB, and adds the list fragment. onModeChanged, the
 * listener callback that the home button also uses, stores new state, replaces or updates the left
 * pane, and refreshes FAB and title. mDualPaneModel remembers the showing pane so the next change
 * and the home button can act on it.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.home.ui.SearchActivity;
import com.torderio.marykayandroid.customers.ui.views.LayoutResourceFragment;

import app.customer.controller.CustomerCreationUriHandler;
import app.customers.model.CustomerListFilter;

import java.util.ArrayList;

public class CustomerListActivity extends BaseActivity implements CustomerListCallbacks.CustomerListListener {

    private static final String TAG = CustomerListActivity.class.getSimpleName();

    /**
     * Result code from the Intent, -1 when absent. It is handed to the list fragments, and
     * createFragment passes resultCode == -1 as the search fragment's third argument.
     */
    private int resultCode;
    /**
     * Current filters, which may be null when the Intent carried none; a filter with limit 5
     * decides the archived flag.
     */
    private ArrayList<CustomerListFilter> mFilterList;
    /**
     * Null on layouts without a tool_bar view, so every toolbar update checks it first.
     */
    public Toolbar toolbar;
    boolean fromCatalog;

    // Pane modes: 1 list, 2 search, 3 filter, 4 sort
    private int mDualPaneModel = 1;

    /**
     * Copied from isIncludeInactive of a limit-5 filter; it chooses between the archived and
     * normal list titles and the close icon.
     */
    private boolean archived = false;

    /**
     * Caller's list mode, default 1. Modes 4 and 6 hide the FAB and menu icons in onCreate, and a
     * value equal to SearchActivity.searchMode changes how the list fragment is built.
     */
    private int mMode = 1;

    /**
     * Sort type, default 1, passed to the sort, filter and catalog list fragments.
     */
    private int mSortType = 1;

    /**
     * Scans every filter and lets the last one with limit 5 set archived; limits [5 including
     * inactive, 2, 5 not including] end with archived false. With no such filter, or a null or
     * empty list, archived keeps its previous value.
     */
    private void updateArchivedFromFilters() {

        if (mFilterList != null && mFilterList.size() != 0) {
            for (CustomerListFilter filter : mFilterList) {
                if (filter.getLimit() == 5) {
                    archived = filter.isIncludeInactive();
                }
            }
        }
    }

    /**
     * Factory method to create a Customer List Intent.
     */
    public static Intent createIntent(Context context, int startMode, int sortType,
            ArrayList<CustomerListFilter> mFilterList) {
        // -1 is the result code used when none is given.
        return createIntentWithResult(context, startMode, sortType, mFilterList, -1);
    }

    public static Intent createIntentWithResult(Context context, int startMode, int sortType,
            ArrayList<CustomerListFilter> mFilterList, int resultCode) {
        Intent intent = new Intent(context.getApplicationContext(), CustomerListActivity.class);
        intent.putExtra("extraSort", sortType);
        // Stored as a Parcelable list so onCreate can read it back with
        // getParcelableArrayListExtra.
        intent.putParcelableArrayListExtra("extraFilterList", mFilterList);
        intent.putExtra("extraMode", startMode);
        intent.putExtra("extraResultCode", resultCode);
        return intent;
    }

    public static Intent createListIntent(Context context, int sortType,
            ArrayList<CustomerListFilter> mFilterList) {
        // Mode 1 is the plain list mode, which onCreate titles as the customer list and leaves the
        // FAB visible for.
        return createIntent(context, 1, sortType, mFilterList);
    }

    /**
     * Same extras as createIntentWithResult, plus the catalog flag that onCreate reads into
     * fromCatalog.
     */
    public static Intent createIntentFromCatalog(Context context, int startMode, boolean fromCatalog,
            int sortType, ArrayList<CustomerListFilter> mFilterList, int resultCode) {
        Intent intent = new Intent(context.getApplicationContext(), CustomerListActivity.class);
        intent.putExtra("extraSort", sortType);
        intent.putExtra("extraFromCatalog", fromCatalog);
        intent.putParcelableArrayListExtra("extraFilterList", mFilterList);
        intent.putExtra("extraMode", startMode);
        intent.putExtra("extraResultCode", resultCode);
        return intent;
    }

    /**
     * Builds or finds the fragment for a pane mode, and returns null for any mode other than 1 to
     * 4.
     */
    private Fragment createFragment(int fragmentMode) {
        switch (fragmentMode) {
            case 2:
                // The search fragment gets the archived flag and whether resultCode equals -1; a
                // default Intent gives true.
                boolean searchResultSuccessful = resultCode == -1;
                return CustomerSearchFragment.newInstanceForCatalog(mMode,
                        archived, searchResultSuccessful);

            case 1:
                // The list fragment is reused when one is already registered under its tag, so
                // repeated calls return the same instance. Only a newly built one gets this
                // activity as its action listener.
                CustomerListFragment2 customerListFragment = (CustomerListFragment2)
                        getSupportFragmentManager().findFragmentByTag("fragCustomerList");

                if (customerListFragment == null) {
                    // In search mode the list always starts with sort 1 and ignores mSortType and
                    // fromCatalog; other modes use the catalog factory with the current sort.
                    if (mMode == SearchActivity.searchMode) {
                        customerListFragment = CustomerListFragment2.newInstance(mMode,
                                1, mFilterList, resultCode);
                    } else {
                        customerListFragment = CustomerListFragment2
                                .newInstanceFromCatalog(mMode, fromCatalog, mSortType, mFilterList, resultCode);
                    }

                    customerListFragment.setActionListener(this);
                }

                return customerListFragment;

            case 4:
                return CustomerSortFragment.newInstance(mMode, mSortType, mFilterList);

            case 3:
                return CustomerFilterFragment.newInstance(mMode, mSortType, mFilterList);
        }
        return null;
    }

    /**
     * Stores the new mode, sort and filters and recomputes archived before touching any pane, so
     * the fragment and title steps below see the new state.
     */
    @Override public void onModeChanged(int fragmentMode, int mode, int sortType,
            ArrayList<CustomerListFilter> filterList) {
        this.mMode = mode;
        this.mSortType = sortType;
        this.mFilterList = filterList;
        updateArchivedFromFilters();

        // Returning to the list removes whichever pane mDualPaneModel records, then pushes the new
        // filters into the list fragment that createFragment finds or builds. That fragment is not
        // added by this transaction.
        if(fragmentMode == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment currentFragment = fragmentManager.findFragmentByTag(getFragmentTag(mDualPaneModel));
            if(currentFragment != null) {
                transaction.remove(currentFragment);
                transaction.commit();
            }
            CustomerListFragment2 customerListFragment = (CustomerListFragment2) createFragment(fragmentMode);
            if (customerListFragment != null) {
                customerListFragment.updateFilters(mMode, mSortType, mFilterList);
            }

        }
        else {
            // Other modes add their pane into the left pane, tagged so that a later return to the
            // list can find and remove it.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.left_pane, createFragment(fragmentMode), getFragmentTag(fragmentMode)).commit();

        }
        updateFabVisibility(fragmentMode);
        updateToolbarTitle(fragmentMode);

        // Recorded last because the removal above must look up the pane that was showing before
        // this change. Going from filter (3) back to list removes fragFilter, then the mode
        // becomes 1.
        mDualPaneModel = fragmentMode;
    }

    /**
     * The list shows the archived or normal title, with a close icon only when archived; search
     * hides the title; sort and filter show their titles with a close icon. Passing 0 restores the
     * theme's default up indicator, and nothing happens without a toolbar and action bar.
     */
    private void updateToolbarTitle(int fragmentMode) {

        if (toolbar != null) {
            TextView textView = toolbar.findViewById(R.id.tool_bar_title);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                switch(fragmentMode) {
                    case 1:
                        if (archived) {
                            textView.setText(getString(R.string.customer_list_page_title_archived));
                            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                        } else {
                            actionBar.setHomeAsUpIndicator(0);
                            textView.setText(getString(R.string.customer_list_page_title));
                        }
                        textView.setVisibility(View.VISIBLE);

                        break;
                    case 2:
                        textView.setVisibility(View.GONE);
                        actionBar.setHomeAsUpIndicator(0);
                        break;
                    case 4:
                        textView.setText(getString(R.string.customer_sort_page_title));
                        textView.setVisibility(View.VISIBLE);
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                        break;
                    case 3:
                        textView.setText(getString(R.string.customer_filter_page_title));
                        textView.setVisibility(View.VISIBLE);
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                        break;
                }
            }
        }
    }

    private void updateFabVisibility(int fragmentMode) {

        // The FAB shows only on the list pane and never in mode 4.
        if (fragmentMode == 1 && mMode != 4) {
            // Show the FAB CTA button
            showFab();
        } else {
            hideFab();
        }
    }

    /**
     * These tags must match the ones used when adding panes in onCreate and onModeChanged; unknown
     * modes give null.
     */
    private String getFragmentTag(int fragmentMode) {
        switch (fragmentMode) {
            case 1:
                return "fragCustomerList";
            case 2:
                return "fragSearch";
            case 4:
                return "fragSort";
            case 3:
                return "fragFilter";
        }
        return null;
    }

    @Override
    protected int getLayoutResId() {
        // Tablets, detected by a boolean resource, get the dual-pane layout with left_pane and
        // right_pane; other devices use the base layout.
        if(getResources().getBoolean(R.bool.is_tablet)) {
            return R.layout.base_dual_pane_activity;
        }
        return super.getLayoutResId();
    }

    /**
     * Gives the FAB the new-customer icon; its click action is attached at the end of onCreate.
     */
    @Override protected void onMenuViewsReady() {
        getFab().setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.ic_fab_contextnewcustomer_wplus_noring));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = getIntent().getIntExtra("extraMode", 1);
        // Missing extras default to list mode 1, result code -1, not from catalog, sort 1, and a
        // null filter list.
        resultCode = getIntent().getIntExtra("extraResultCode", -1);
        fromCatalog = getIntent().getBooleanExtra("extraFromCatalog", false);
        mSortType = getIntent().getIntExtra("extraSort", 1);
        mFilterList = getIntent().getParcelableArrayListExtra("extraFilterList");

        // Reset first, then the last filter with limit 5 sets it, the same rule as
        // updateArchivedFromFilters.
        archived = false;
        if(mFilterList != null) {
            for(CustomerListFilter filter : mFilterList) {
                if(filter.getLimit() == 5)
                    archived = filter.isIncludeInactive();
            }
        }

        toolbar = findViewById(R.id.tool_bar);
        if (toolbar != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            TextView textView = toolbar.findViewById(R.id.tool_bar_title);
            // Any mode other than 1 uses the choose-customer title regardless of archived; mode 1
            // picks the archived or normal list title.
            if (mMode != 1) {
                textView.setText(getResources().getString(R.string.customer_list_choose_customer_title));
            }else if(archived) {
                textView.setText(getResources().getString(R.string.customer_list_page_title_archived));
            } else {
                textView.setText(getResources().getString(R.string.customer_list_page_title));
            }
            textView.setVisibility(View.VISIBLE);
            ImageView mylHeaderLogo = toolbar.findViewById(R.id.tool_bar_logo);
            mylHeaderLogo.setVisibility(View.GONE);
            TextView helloHeader = toolbar.findViewById(R.id.tool_bar_hello_msg);
            helloHeader.setVisibility(View.GONE);
        }

        // Outside list mode the FAB is hidden. Modes 4 and 6 instead set the FAB view gone
        // directly and also hide the menu icons.
        if (mMode != 1) {
            if (mMode == 4 ||
                    mMode == 6) {
                getFab().setVisibility(View.GONE);
                hideMenuIcons();
            } else {
                hideFab();
            }
        }

        // Panes are added only on first creation, since the fragment manager restores them after
        // recreation.
        if (savedInstanceState == null) {
            // Built on every first creation but added only on phones.
            CustomerListFragment2 customerListFragment = CustomerListFragment2.newInstanceFromCatalog(
                    mMode, fromCatalog, mSortType, mFilterList, resultCode);
            // On tablets the list comes from createFragment(1), which also sets this activity as
            // action listener; on phones the fragment built above is added without that call here.
            if (isTablet()) {
                // Load customer list in left pane
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.left_pane, createFragment(1), "fragCustomerList")
                        .commit();
                // Load empty customer state in right pane
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.right_pane,
                                LayoutResourceFragment.newInstance(R.layout.customer_dual_pane_empty_state),
                                "fragEmptyState")
                        .commit();
            } else {
                // Load customer list
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, customerListFragment, "fragCustomerList").commit();
            }
        }
        // The FAB click opens the customer creation URI through the base class's openUri.
        getFab().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri contactUri = CustomerCreationUriHandler.createUri();
                openUri(contactUri);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message = "onOptionsItemSelected() mCurrentDualPaneMode:" + mDualPaneModel;
        int id = item.getItemId();

        // On tablets the home button steps back in order: from any other pane to the list, then
        // out of the archived view, then a normal back press.
        if(id == android.R.id.home) {
            if(isTablet()) {
                if(mDualPaneModel != 1) {
                    // Reuses the stored mode, sort and filters, so only the pane changes.
                    onModeChanged(1, mMode, mSortType, mFilterList);
                    return true;
                } else if (archived) {
                    // Clears archived without changing mFilterList, then reloads the existing list
                    // fragment, which createFragment finds by its tag.
                    archived = false;
                    CustomerListFragment2 customerListFragment = (CustomerListFragment2)
                            createFragment(1);
                    if (customerListFragment != null) {
                        customerListFragment.reload();
                    }
                    return true;
                } else {
                    onBackPressed();
                    return true;
                }
            } else {
                // On phones the home press is reported as not handled, and the base class is not
                // consulted.
                return false;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
