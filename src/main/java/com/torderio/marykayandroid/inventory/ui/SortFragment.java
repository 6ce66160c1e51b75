/*
 * Reads the current sort mode and filter from its arguments, shows every sort order in a
 * SortAdapter with the current one marked, and on phones restyles the activity toolbar with a
 * close icon and a sort title. It listens to the adapter itself, so a tap goes straight to
 * onSortSelected, while the toolbar's home action goes back without making a selection. Instances
 * must come from newInstance, since onCreate reads both values from the arguments bundle.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.inventory.model.InventoryAlert;
import app.inventory.model.InventorySortOrder;

import com.torderio.marykayandroid.R;

import java.util.ArrayList;

/**
 * Lists the sort orders. The chosen order goes back through callback on tablets, otherwise
 * as the activity result. The current filter is passed back unchanged in both paths.
 */
public class SortFragment extends InventoryCallbackFragment implements SortAdapter.SortSelectionListener {

    private RecyclerView recyclerView;
    private SortAdapter sortAdapter;
    private int sortMode;
    /**
     * Never changed here; it is handed back together with whichever sort order is chosen.
     */
    private ArrayList<InventoryAlert> currentFilter;


    /**
     * The keys "sort_mode" and "argCurrentFilter" are read back in onCreate.
     */
    public static SortFragment newInstance(int sortMode,ArrayList<InventoryAlert> currentFilter) {
        SortFragment sortFragment = new SortFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("sort_mode", sortMode);
        bundle.putParcelableArrayList("argCurrentFilter",currentFilter);
        sortFragment.setArguments(bundle);

        return sortFragment;
    }

    private void setupToolbar() {
        FragmentActivity activity = getActivity();
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.tool_bar);
        // On tablets the toolbar is left unchanged.
        if(toolbar!=null && !isTablet()) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // The up indicator is replaced with a close icon.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }
            TextView toolBarTitle = (TextView) toolbar.findViewById(R.id.tool_bar_title);
            toolBarTitle.setText(getResources().getString(R.string.inventory_sort_title));
            toolBarTitle.setVisibility(View.VISIBLE);
            ImageView logo = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);
            TextView helloMsg = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
            helloMsg.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onSortSelected(InventorySortOrder order) {
        // On tablets, report the selection through the fragment callback when one is set.
        if (isTablet() && callback != null) {
            callback.onListLoaded(1, order.getId(),currentFilter, false);
        } else {
            // Return the result to the activity.
            Intent result = new Intent();
            // The result uses the same "sort_mode" key as the arguments, but the filter goes under
            // "argFilter", not "argCurrentFilter".
            result.putExtra("sort_mode", order.getId());
            result.putParcelableArrayListExtra("argFilter",currentFilter);
            getActivity().setResult(Activity.RESULT_OK, result);
            // Finishing delivers RESULT_OK and this intent to the activity that started this one
            // for a result.
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home action.
        setHasOptionsMenu(true);
        // getArguments() is null unless the fragment came from newInstance, and this line would
        // then fail.
        sortMode = getArguments().getInt("sort_mode");
        currentFilter = getArguments().getParcelableArrayList("argCurrentFilter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inventory_sort_fragment, container, false);
        recyclerView = view.findViewById(R.id.inventory_sort_recyclerview);
        // Passing sortMode lets the adapter mark the current order.
        sortAdapter = new SortAdapter(getContext(), sortMode);
        sortAdapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(sortAdapter);
        // Runs after the list is set up and touches only the activity's toolbar.
        setupToolbar();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key the arguments use.
        outState.putInt("sort_mode", sortMode);
    }
}
