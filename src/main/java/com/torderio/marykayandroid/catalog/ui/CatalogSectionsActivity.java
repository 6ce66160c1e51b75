/*
 * Top-level catalog screen: shows CatalogFragment for a given order mode and GUID and offers
 * search and up in the toolbar. createIntent packs the mode and GUID. onCreate reads them into the
 * inherited orderMode and orderGuid fields and adds the fragment once. The menu callbacks then
 * branch on those same fields to choose the title and which items are visible.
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

public class CatalogSectionsActivity extends CatalogActivity {

    /**
     * No category extras are set; onCreate reads only the mode, which defaults to 1, and the GUID.
     */
    public static Intent createIntent(Context context, int orderMode, String orderGuid) {
        Intent intent = new Intent(context, CatalogSectionsActivity.class);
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
        orderMode = getIntent().getIntExtra("EXTRA_ORDER_MODE", 1);
        orderGuid = getIntent().getStringExtra("EXTRA_ORDER_GUID");

        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation.
        if(savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction()
                    .add(R.id.content_frame, CatalogFragment.newInstance(orderMode,orderGuid), "FRAG_PRODUCT_CATALOG");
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
            // The title depends on the mode: 2 and 3 each have their own string, and any other
            // value, including the default 1, gets the generic catalog title.
            if( orderMode == 2) {
                titleText.setText(getResources().getString(R.string.catalog_screen_title_order_mode_cds));
            }
            else if( orderMode == 3) {
                titleText.setText(getResources().getString(R.string.catalog_screen_title_order_mode_inventory));
            }
            else {
                titleText.setText(getResources().getString(R.string.catalog_screen_title));
            }
            titleText.setVisibility(View.VISIBLE);
            toolBar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolBar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }
        // Mode 1 hides the shop bag. The home-screen item is hidden in every mode, which is why
        // onOptionsItemSelected has no case for it.
        if (orderMode == 1) {
            MenuItem shopbag = menu.findItem(R.id.product_catalog_shop_bag);
            shopbag.setVisible(false);
        }
        MenuItem defaultHome = menu.findItem(R.id.product_detail_home_screen);
        defaultHome.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.action_search:
                // Both branches open the same search screen. A non-null, non-empty GUID adds
                // FLAG_ACTIVITY_NO_HISTORY, so that search screen is dropped from the back stack
                // after the user leaves it.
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
            // The up arrow behaves as a back press, returning to the launching screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
