/*
 * Hosts the database viewer: it sets up the toolbar with an up arrow and a fixed title, shows the
 * table list first, and stacks detail screens on top when the list calls back. TableListFragment
 * drives navigation through the TableSelectionListener methods openTable and openQuery. Each of
 * these adds a fragment into the same content frame and records it on the back stack. The
 * toolbar's home button and the system back button both pop that stack, returning to the list.
 */
package com.torderio.marykayandroid.db.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

/**
 * DatabaseViewerActivity is a class that shows the high level view of the database viewer screen.
 *
 */
public class DatabaseViewerActivity extends BaseActivity
        implements TableListFragment.TableSelectionListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        // Toolbar setup is skipped when the layout has no tool_bar view; when it exists, the
        // title, logo and greeting views inside it are assumed present.
        if (toolbar != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            TextView title = toolbar.findViewById(R.id.tool_bar_title);
            title.setText("Database Viewer");
            title.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolbar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }
        // Only on first creation; after recreation the fragment manager restores the list fragment
        // itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame,
                            TableListFragment.newInstance(),
                            "fragTableList")
                    .commit();
        }
    }

    @Override
    public void openTable(String tableName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // add rather than replace keeps the list fragment in the frame beneath the new one, and
        // addToBackStack lets back remove just the data fragment.
        ft.add(R.id.content_frame, TableDataFragment.newInstance(tableName), "fragTableData");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void openQuery() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.content_frame, new QueryFragment(), "fragRunQuery");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled the same as back, so it pops one fragment off the stack, or finishes the
        // activity when the stack is empty.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
