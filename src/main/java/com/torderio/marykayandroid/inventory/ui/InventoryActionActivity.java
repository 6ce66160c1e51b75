/*
 * Opens one inventory action screen in a single-pane activity. A caller builds the Intent with
 * createIntent, and onCreate reads the same three extras back and adds the matching fragment to
 * the content frame. The sort id and current filter list travel with the intent, so the chosen
 * fragment starts from the list screen's state.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

import app.inventory.model.InventoryAlert;
import app.inventory.model.InventorySortOrder;

import java.util.ArrayList;

/**
 * Inventory Action Activity.
 * Hosts the search, sort or filter fragment chosen by the "action" extra
 * (1 = search, 3 = filter, 4 = sort).
 */
public class InventoryActionActivity extends BaseActivity {

    private int mode;

    /**
     * The extra keys written here must match the ones onCreate reads back.
     */
    public static Intent createIntent(final Context context, int action, int sortId, ArrayList<InventoryAlert> inventoryAlertList) {
        final Intent creator = new Intent(context.getApplicationContext(), InventoryActionActivity.class);
        creator.putExtra("action", action);
        creator.putExtra("argsCurrentSort", sortId);
        creator.putExtra("extraCurrentFilterList", inventoryAlertList);
        return creator;
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing action falls back to 1, the search screen, and a missing sort falls back to
        // name ascending.
        mode = getIntent().getIntExtra("action", 1);
        int currentSort = getIntent().getIntExtra("argsCurrentSort", InventorySortOrder.NAME_ASCENDING.getId());
        ArrayList<InventoryAlert> currentFilterList = getIntent().getParcelableArrayListExtra("extraCurrentFilterList");
        // Fragments are added only on first creation, because after a restore the fragment manager
        // brings back the one already added and adding again would stack a duplicate. An action
        // code other than 1, 3 or 4 adds nothing and leaves the frame empty.
        if (savedInstanceState == null) {
            if (mode == 1) {
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, InventorySearchFragment.newInstance(currentSort), "inventorySearchFragment").commit();
            } else if (mode == 4) {
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SortFragment.newInstance(currentSort, currentFilterList), "inventorySortFragment").commit();
            } else if (mode == 3) {
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, InventoryFilterFragment.newInstance(currentSort, currentFilterList), "inventorySortFragment").commit();
            }
        }
    }
}
