/*
 * Shows the detail screen for one inventory product and reports which product was viewed when the
 * user leaves. The product id and part number come from the launch intent, are handed to the
 * detail fragment on first creation, and are returned in the result from onBackPressed.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

/**
 * This activity wraps the {@link InventoryDetailFragment}
 *
 */
public class InventoryItemDetailActivity extends BaseActivity {
    private InventoryDetailFragment detailFragment;
    private String productId;

    private String partNumber;

    /**
     * onCreate reads these extras back under the same keys.
     */
    public static Intent createIntent(Context context, String productId, String partNumber) {
        Intent intent = new Intent(context, InventoryItemDetailActivity.class);
        intent.putExtra("extra_productId", productId);
        intent.putExtra("extra_part_number", partNumber);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();
        if (null != toolbar && null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            TextView title = (TextView) toolbar.findViewById(R.id.tool_bar_title);
            title.setText(getResources().getString(R.string.inventory_edit_title));
            title.setVisibility(View.VISIBLE);
            ImageView logo = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);
            TextView helloMessage = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
            helloMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_OK. It returns the product id, the part number and the
        // sync flag copied from the launch intent, which is false when the intent had none.
        Intent data = new Intent();
        data.putExtra("updated_item_product_id", productId);
        data.putExtra("updated_item_part_number", partNumber);
        data.putExtra("ARG_NEED_INV_SYNC", getIntent().getBooleanExtra("ARG_NEED_INV_SYNC", false));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productId = getIntent().getStringExtra("extra_productId");
        partNumber = getIntent().getStringExtra("extra_part_number");

        // The fragment is created only on first launch; after a restore the fragment manager keeps
        // it, so it is found by tag instead.
        if (savedInstanceState == null) {
            detailFragment = InventoryDetailFragment.newInstance(productId, partNumber);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, detailFragment, "inventoryDetailFragment").commit();
        } else {
            detailFragment = (InventoryDetailFragment) getSupportFragmentManager().findFragmentByTag("inventoryDetailFragment");
        }
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up takes the same path as back, so the result is set either way.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
