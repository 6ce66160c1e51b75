/*
 * Runs a tabbed search over three pages (customers, orders and catalog) that share one search box
 * in the toolbar. setupPager fills the pager adapter, the tab layout mirrors its pages, and every
 * text change goes to the page currently shown, which must implement SearchTextListener. The hint
 * follows the selected tab. Any broadcast with the close action finishes the activity; the
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.torderio.marykayandroid.home.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.search.listener.SearchTextListener;

import com.google.android.material.tabs.TabLayout;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.catalog.ui.SearchFragment;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.customers.ui.CustomerSearchFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

    /**
     * Public static mode value passed to all three search fragments when they are created.
     */
    public static int searchMode = 4478;
    ViewPager viewPager;
    SearchPagerAdapter pagerAdapter;
    Toolbar toolbar3;
    EditText searchEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager is filled before the tabs are linked to it, so setupWithViewPager finds the
        // adapter and its page titles in place.
        viewPager = findViewById(R.id.search_pager);
        setupPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.search_tabs);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }

        toolbar3 = findViewById(R.id.tool_bar);

        if (toolbar3 != null) {
            searchEditText = toolbar3.findViewById(R.id.search_edit_text);
            // The customer hint is set here because the pager starts on page 0, the customers
            // page; onPageSelected changes it later.
            searchEditText.setHint(getResources().getString(R.string.customer_search_hint));

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }
            // Hide title and icon by default
            toolbar3.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolbar3.findViewById(R.id.tool_bar_title).setVisibility(View.GONE);

            searchEditText = toolbar3.findViewById(R.id.search_edit_text);
            searchEditText.setVisibility(View.VISIBLE);
            // Focus here, together with the always-visible soft input mode set in onResume, opens
            // the keyboard on the search box.
            searchEditText.requestFocus();
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                // Each keystroke goes only to the page in front. Other pages get the text when the
                // pager scrolls to them while the box is not empty.
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    ((SearchTextListener) pagerAdapter.getItem(viewPager.getCurrentItem())).onSearchTextChanged(s);
                }

                @Override
                public void afterTextChanged(Editable edit) {
                }
            });
        }

        IntentFilter closeFilter = new IntentFilter();
        // A plain string action with no further filtering; any broadcast carrying it closes this
        // screen.
        closeFilter.addAction("CLOSE_ALL_BASE_CATALOG_ACTIVITY_ACTION");
        registerReceiver(closeReceiver, closeFilter);
    }

    private void setupPager(ViewPager viewPager) {
        // Page order (customers, orders, catalog) fixes positions 0, 1 and 2, which onPageSelected
        // maps to hints.
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());

        pagerAdapter.addFragment(CustomerSearchFragment.newInstance(searchMode, false), getResources().getString(R.string.title_customers));
        pagerAdapter.addFragment(com.torderio.marykayandroid.orders.ui.SearchFragment.newInstance(searchMode, false), getResources().getString(R.string.title_orders));
        // This is the catalog SearchFragment imported by simple name. The orders one above is
        // written in full because both classes share the name SearchFragment.
        pagerAdapter.addFragment(SearchFragment.newInstance(searchMode, null), getResources().getString(R.string.title_catalog));
        viewPager.setAdapter(pagerAdapter);

        viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires repeatedly during a swipe and resends the current text to whichever page
                // is current at that moment, so a page reached by swiping sees the text already
                // typed. Nothing is sent while the box is empty.
                if (!searchEditText.getText().toString().isEmpty()) {
                    ((SearchTextListener) pagerAdapter.getItem(SearchActivity.this.viewPager.getCurrentItem())).onSearchTextChanged(searchEditText.getText().toString());
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (searchEditText.getText().toString().isEmpty()) {
                    searchEditText.getText().clear();
                }

                if (position == 0) {
                    searchEditText.setHint(getResources().getString(R.string.customer_search_hint));
                }

                if (position == 1) {
                    searchEditText.setHint(getResources().getString(R.string.order_search_hint));
                }

                if (position == 2) {
                    searchEditText.setHint(getResources().getString(R.string.product_search_hint));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Left empty, so the activity handles no result itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_activity_with_tabs;
    }

    /**
     * Initialised as a field before onCreate, so it already exists when onCreate registers it and
     * when onDestroy unregisters it.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so the keyboard shows again when the user returns to this
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * getItem returns the stored instance instead of creating a new one. instantiateItem replaces
     * it with the instance the pager actually shows, so the activity reaches that page through getItem.
     */
    class SearchPagerAdapter extends FragmentPagerAdapter {

        /**
         * Parallel lists: index i holds the fragment and title of page i, kept in step by
         * addFragment.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SearchPagerAdapter(FragmentManager fragManager) {
            super(fragManager);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the fragment manager restores fragments by tag, so the instances
            // built in setupPager are never attached. This swap lets onTextChanged reach the
            // restored page.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The TabLayout reads these titles for its tab labels.
            return titles.get(position);
        }

    }
}
