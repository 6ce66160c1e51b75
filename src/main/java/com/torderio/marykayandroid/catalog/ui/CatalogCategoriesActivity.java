/*
 * Hosts the subcategory list for one catalog category and sends toolbar actions to home, search or
 * back. createIntent packs the category id, name, order mode and order GUID as extras. onCreate
 * reads the id, mode and GUID back, storing mode and GUID in the inherited orderMode and orderGuid
 * fields, and adds CatalogSubCategoriesFragment once. onCreateOptionsMenu reads the name again for
 * the title, and both menu callbacks branch on the fields onCreate has set.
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

public class CatalogCategoriesActivity extends CatalogActivity {

    /**
     * Starts HomeActivity with a fade and then finishes this screen, so pressing back from home
     * does not come back here.
     */
    private void navigateToHome() {
        Intent homeintent = new Intent(this, HomeActivity.class);
        startActivity(homeintent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * These keys must match the ones onCreate and onCreateOptionsMenu read. The name is used only
     * for the toolbar title and is never passed to the fragment.
     */
    public static Intent createIntent(Context context, String categoryId, String categoryName, int mode, String orderGuid) {
        Intent intent = new Intent(context, CatalogCategoriesActivity.class);
        intent.putExtra("EXTRA_CATEGORY_ID", categoryId);
        intent.putExtra("EXTRA_CATEGORY_NAME", categoryName);
        intent.putExtra("EXTRA_ORDER_MODE", mode);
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
        String categoryId = getIntent().getStringExtra("EXTRA_CATEGORY_ID");
        // A missing mode extra falls back to 1, and mode 1 later hides the shop bag item.
        orderMode = getIntent().getIntExtra("EXTRA_ORDER_MODE", 1);
        orderGuid = getIntent().getStringExtra("EXTRA_ORDER_GUID");

        // Only the first creation adds the fragment. On recreation the fragment manager restores
        // it, and adding it again would stack a second copy under the same tag.
        if(savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction()
                    .add(R.id.content_frame, CatalogSubCategoriesFragment.newInstance(categoryId,orderMode,orderGuid), "FRAG_CATALOG_CATEGORY_LIST");
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.product_catalog_search_menu, menu);
        String categoryName = getIntent().getStringExtra("EXTRA_CATEGORY_NAME");

        Toolbar toolBar = findViewById(R.id.tool_bar);
        // The title is changed only when the layout has a toolbar and an action bar exists;
        // otherwise the menu is still inflated with the default title.
        if (toolBar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            TextView titleText = toolBar.findViewById(R.id.tool_bar_title);
            titleText.setText(categoryName);
            titleText.setVisibility(View.VISIBLE);
            toolBar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolBar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }
        // In mode 1 the shop bag is hidden. findItem assumes the inflated menu defines this id; if
        // it did not, setVisible would be called on null.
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
                // Both branches open the same search screen. A non-null, non-empty order GUID also
                // adds FLAG_ACTIVITY_NO_HISTORY, so that search screen leaves the back stack once
                // the user navigates away. A null or empty GUID keeps it in history.
                if(orderGuid != null && !orderGuid.isEmpty()) {
                    Intent intent = CatalogSearchActivity.createIntent(this,orderMode,orderGuid);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                else {
                    Intent intent = CatalogSearchActivity.createIntent(this,orderMode,orderGuid);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                return true;
            // The up arrow acts as a system back press rather than opening a parent screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
