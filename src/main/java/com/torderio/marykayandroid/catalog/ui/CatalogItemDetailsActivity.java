/*
 * Shows one product's detail screen with a fixed title and a reduced toolbar menu. createIntent
 * packs the item id, order mode, order GUID and a from-search flag. onCreate unpacks them,
 * normalizes the mode, and adds ProductDetailFragment once with the same values.
 * onCreateOptionsMenu hides search and camera, and the shop bag depending on the mode;
 * onOptionsItemSelected handles only the home-screen item and up.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.home.ui.HomeActivity;
import com.torderio.marykayandroid.home.ui.SearchActivity;

public class CatalogItemDetailsActivity extends CatalogActivity {
    /**
     * Read from the intent in onCreate and only forwarded to the fragment. It is false when the
     * extra is absent.
     */
    private boolean fromSearch;

    /**
     * Opens HomeActivity with a fade and finishes this screen, so pressing back from home does not
     * return to the detail view.
     */
    private void navigateToHome() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void goBack() {
        onBackPressed();
    }

    /**
     * The item id is stored under the "EXTRA_CATEGORY_NAME" key, and onCreate reads it from that
     * same key, so both sides must change together.
     */
    public static Intent createIntent(Context context, String itemId, int mode, String orderGuid, boolean fromSearch) {
        Intent intent = new Intent(context, CatalogItemDetailsActivity.class);
        intent.putExtra("EXTRA_CATEGORY_NAME", itemId);
        intent.putExtra("EXTRA_ORDER_MODE", mode);
        intent.putExtra("EXTRA_ORDER_GUID", orderGuid);
        intent.putExtra("EXTRA_FROM_SEARCH", fromSearch);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String itemId = getIntent().getStringExtra("EXTRA_CATEGORY_NAME");
        orderMode = getIntent().getIntExtra("EXTRA_ORDER_MODE", 1);
        // A mode equal to SearchActivity.searchMode is replaced by 1 before the fragment sees it.
        // For example, a launch from search with searchMode ends with orderMode 1 and a hidden
        // shop bag.
        if (orderMode == SearchActivity.searchMode) {
            orderMode = 1;
        }
        orderGuid = getIntent().getStringExtra("EXTRA_ORDER_GUID");
        fromSearch = getIntent().getBooleanExtra("EXTRA_FROM_SEARCH", false);
        // Only the first creation adds the fragment, because the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The cast assumes newInstance returns a ProductDetailFragment; any other type would
            // throw ClassCastException here.
            ProductDetailFragment contentFragment = (ProductDetailFragment) ProductDetailFragment.newInstance(itemId, orderMode, orderGuid, fromSearch);

            FragmentTransaction ft = fragmentManager.beginTransaction()
                    .add(R.id.content_frame, contentFragment, "FRAG_CATALOG_ITEM_DETAIL");
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.product_catalog_search_menu, menu);

        Toolbar toolBar = findViewById(R.id.tool_bar);
        if (toolBar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            TextView titleText = toolBar.findViewById(R.id.tool_bar_title);
            titleText.setText(getString(R.string.product_catalog_item_detail_title));
            titleText.setVisibility(View.VISIBLE);
            toolBar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolBar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }
        // The shop bag is hidden for mode 1 or searchMode. Search and camera are hidden in every
        // mode, which is why onOptionsItemSelected has no case for them.
        if (orderMode == 1 || orderMode == SearchActivity.searchMode) {
            MenuItem shopbag = menu.findItem(R.id.product_catalog_shop_bag);
            shopbag.setVisible(false);
        }
        MenuItem actionSearch = menu.findItem(R.id.action_search);
        actionSearch.setVisible(false);
        MenuItem camera = menu.findItem(R.id.action_camera);
        camera.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.product_detail_home_screen:
                navigateToHome();
                return true;
            // Up goes through goBack, which simply calls onBackPressed.
            case android.R.id.home:
                goBack();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
