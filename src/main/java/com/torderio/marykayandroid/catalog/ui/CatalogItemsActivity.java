/*
 * Shows the product list for one category and lets the user search within it. createIntent packs
 * the category id, name, order mode and GUID. onCreate copies the id into the inherited
 * pendingText field, sets orderMode and orderGuid, and adds CatalogProductListFragment once.
 * onCreateOptionsMenu titles the toolbar with the category name. The search action later passes
 * pendingText to CatalogSearchActivity.createIntentWithCategory, so the id read in onCreate
 * reaches the search screen.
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

public class CatalogItemsActivity extends CatalogActivity {

    /**
     * Starts HomeActivity with a fade and finishes this list, so pressing back from home does not
     * reopen it.
     */
    private void navigateToHome() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * These keys must match the reads in onCreate and onCreateOptionsMenu. The category name is
     * used only for the title.
     */
    public static Intent createIntent(Context context, String categoryId, String categoryName,int orderMode, String orderGuid) {
        Intent intent = new Intent(context, CatalogItemsActivity.class);
        intent.putExtra("EXTRA_CATEGORY_ID", categoryId);
        intent.putExtra("EXTRA_CATEGORY_NAME", categoryName);
        intent.putExtra("EXTRA_ORDER_MODE", orderMode);
        intent.putExtra("EXTRA_ORDER_GUID", orderGuid);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pendingText is set from the intent on every creation, recreation included. The search
        // action therefore has the category id even when the fragment is restored instead of
        // added.
        pendingText = getIntent().getStringExtra("EXTRA_CATEGORY_ID");
        String categoryId = pendingText;
        orderGuid = getIntent().getStringExtra("EXTRA_ORDER_GUID");
        // A missing mode falls back to 1, which hides the shop bag in the menu.
        orderMode = getIntent().getIntExtra("EXTRA_ORDER_MODE", 1);

        // The fragment is added only on first creation, since the fragment manager restores it
        // later. Adding it again would leave two lists under the same tag.
        if(savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction()
                    .add(R.id.content_frame, CatalogProductListFragment.newInstance(categoryId,orderMode, orderGuid), "FRAG_CATALOG_ITEMS");
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.product_catalog_search_menu, menu);
        String categoryName = getIntent().getStringExtra("EXTRA_CATEGORY_NAME");

        Toolbar toolBar = findViewById(R.id.tool_bar);
        // The toolbar is restyled only when both the toolbar view and an action bar exist. The
        // title is read from the intent each time the menu is built.
        if (toolBar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            TextView titleText = toolBar.findViewById(R.id.tool_bar_title);
            titleText.setText(categoryName);
            titleText.setVisibility(View.VISIBLE);
            toolBar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolBar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }
        // Mode 1 hides the shop bag. This assumes product_catalog_search_menu defines the item,
        // because findItem would otherwise return null.
        if (orderMode == 1) {
            MenuItem shopbag = menu.findItem(R.id.product_catalog_shop_bag);
            shopbag.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.product_detail_home_screen:
                navigateToHome();
                return true;
            case R.id.action_search:
                // Both branches open the category search. Only a non-null, non-empty order GUID
                // adds FLAG_ACTIVITY_NO_HISTORY, which drops that search screen from the back
                // stack after the user leaves it.
                if(orderGuid != null && !orderGuid.isEmpty()) {
                    Intent intent = CatalogSearchActivity.createIntentWithCategory(this,orderMode,orderGuid,pendingText);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                else {
                    Intent intent = CatalogSearchActivity.createIntentWithCategory(this,orderMode,orderGuid,pendingText);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                return true;
            // Up is handled as a back press, returning to whatever screen launched this list.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
