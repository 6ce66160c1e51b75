/*
 * Phone host for the sort screen. It reads the current sort id from the "sort_mode" extra,
 * defaulting to 0, and on first creation adds a SortFragment with no filter list. After a restore,
 * the existing fragment is found by its tag.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.os.Bundle;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

/**
 * Inventory Sort Activity.
 * Wraps {@link SortFragment}
 *
 */
public class InventorySortActivity extends BaseActivity {
    private SortFragment sortFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int currentSortMode = getIntent().getIntExtra("sort_mode", 0);
        if (savedInstanceState == null) {
            sortFragment = SortFragment.newInstance(currentSortMode, null);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, sortFragment, "inventorySortFragment").commit();
        } else {
            sortFragment = (SortFragment) getSupportFragmentManager().findFragmentByTag("inventorySortFragment");
        }
    }
}
