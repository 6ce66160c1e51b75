/*
 * Hosts the catalog search fragment and closes itself when a catalog close broadcast arrives. The
 * two factory methods build the same intent except for the category id: createIntent sets an empty
 * one, while createIntentWithCategory uses the caller's id. onCreate reads the mode, GUID and
 * category back and hands them to SearchFragment. The close receiver is registered in onCreate and
 * removed in onDestroy, so it lives exactly as long as the activity.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class CatalogSearchActivity extends BaseActivity {

    /**
     * Both fields are filled in onCreate only to build the fragment; nothing else in the class
     * reads them.
     */
    private String orderGuid;
    private String categoryId;

    /**
     * The mode travels under "extraMode", not the "EXTRA_ORDER_MODE" key the other catalog screens
     * use, and onCreate reads this same key.
     */
    public static Intent createIntent(Context context, int orderMode, String orderGuid) {
        Intent intent = new Intent(context, CatalogSearchActivity.class);
        intent.putExtra("extraMode", orderMode);
        intent.putExtra("EXTRA_ORDER_GUID", orderGuid);
        intent.putExtra("EXTRA_CATEGORY_ID","");
        return intent;
    }

    /**
     * Same as createIntent except that the caller's category id is stored, so SearchFragment
     * receives it in onCreate.
     */
    public static Intent createIntentWithCategory(Context context, int orderMode, String orderGuid,String categoryId){
        Intent intent = new Intent(context, CatalogSearchActivity.class);
        intent.putExtra("extraMode", orderMode);
        intent.putExtra("EXTRA_ORDER_GUID", orderGuid);
        intent.putExtra("EXTRA_CATEGORY_ID",categoryId);
        return intent;
    }

    /**
     * Any broadcast that matches the filter finishes the activity; the intent's contents are
     * ignored.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing mode defaults to 1. The mode is passed only to the fragment and is not kept in
        // a field.
        int orderMode = getIntent().getIntExtra("extraMode", 1);
        orderGuid = getIntent().getStringExtra("EXTRA_ORDER_GUID");
        categoryId = getIntent().getStringExtra("EXTRA_CATEGORY_ID");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE_ALL_BASE_CATALOG_ACTIVITY_ACTION");
        // This registration is what lets a "CLOSE_ALL_BASE_CATALOG_ACTIVITY_ACTION" broadcast
        // close the search screen. Paired with unregisterReceiver in onDestroy.
        registerReceiver(closeReceiver, intentFilter);
        // On recreation the fragment manager restores the search fragment itself.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction()
                .add(R.id.content_frame, SearchFragment.newInstance(orderMode, orderGuid,categoryId), "FRAG_CATALOG_SEARCH");
            ft.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate registers the receiver again on each creation, recreation included, so each
        // instance removes its own registration once here.
        unregisterReceiver(closeReceiver);
    }

    /**
     * No menu is inflated here, so the toolbar shows only the up arrow; the title, logo and
     * greeting are all hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Toolbar toolBar = findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();
        if (toolBar != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            TextView titleText = toolBar.findViewById(R.id.tool_bar_title);
            titleText.setVisibility(View.GONE);
            toolBar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolBar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is the only action handled; it behaves as a back press, and other items go to the
        // superclass.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
