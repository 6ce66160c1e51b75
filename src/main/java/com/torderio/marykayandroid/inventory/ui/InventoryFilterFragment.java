/*
 * Lets the user pick inventory filters and hands the choice back to the list screen. The current
 * sort id and filter list arrive as arguments, and the checkboxes are set from that list when the
 * view is built. applyFilters rebuilds the list from the checkboxes. On tablets with a callback,
 * the result goes straight to the host activity, which returns to list mode; otherwise it becomes
 * an activity result and the host activity finishes. A confirmed delete-zero request sets a flag
 * and applies the filters at once.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;

import app.inventory.model.InventoryAlert;

import java.util.ArrayList;

/**
 * Inventory Filter Options.
 *
 */

public class InventoryFilterFragment extends InventoryCallbackFragment {
    private CheckBox lowQuantityCheck;
    private CheckBox noCdsCheck;
    private TextView deleteZeroButton;
    /**
     * Set only after the delete-zero dialog is confirmed, and sent along with the filters.
     */
    private boolean deleteZeroQuantity = false;
    /**
     * Filter list from the arguments, or a new empty list when none was passed; applyFilters
     * clears and refills it in place.
     */
    private ArrayList<InventoryAlert> filters;
    private int sortMode;

    /**
     * The list may be null; onCreateView replaces a null list with an empty one.
     */
    public static InventoryFilterFragment newInstance(int sortMode, ArrayList<InventoryAlert> list) {
        InventoryFilterFragment fragment = new InventoryFilterFragment();
        Bundle args = new Bundle();
        args.putInt("sort_mode", sortMode);
        args.putParcelableArrayList("argCurrentFilterList", list);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each checked box adds one alert, so the result holds zero, one or two entries, with low
     * quantity first.
     */
    private void applyFilters() {
        filters.clear();
        // filter type 1: low quantity, 2: no CDS
        if (lowQuantityCheck.isChecked()) {
            InventoryAlert alert = new InventoryAlert(1);
            filters.add(alert);
        }
        if (noCdsCheck.isChecked()) {
            InventoryAlert alert = new InventoryAlert(2);
            filters.add(alert);
        }

        // The tablet path asks the host to go back to list mode 1 with the kept sort. Otherwise
        // the sort id, delete flag and filters go out as the activity result, and the activity
        // closes with a fade.
        if (isTablet() && null != callback) {
            callback.onListLoaded(1, sortMode, filters, deleteZeroQuantity);
        } else {
            Intent result = new Intent();
            result.putExtra("sort_mode", sortMode);
            result.putExtra("delete_zero_quantity", deleteZeroQuantity);
            result.putParcelableArrayListExtra("argFilter", filters);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void setupFilterToolbar() {
        Toolbar toolBar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        // The toolbar is restyled only on phones. The action bar title is hidden and the custom
        // title view shows the filter title.
        if (null != toolBar && !isTablet()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }

            TextView title = (TextView) toolBar.findViewById(R.id.tool_bar_title);
            title.setText(getResources().getString(R.string.inventory_filter_title));
            title.setVisibility(View.VISIBLE);

            ImageView logo = (ImageView) toolBar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);

            TextView helloMessage = (TextView) toolBar.findViewById(R.id.tool_bar_hello_msg);
            helloMessage.setVisibility(View.GONE);
            toolBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_action_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inventory_filter_fragment, container, false);
        lowQuantityCheck = (CheckBox) view.findViewById(R.id.filter_check_low_quantity);
        noCdsCheck = (CheckBox) view.findViewById(R.id.filter_check_no_cds);
        deleteZeroButton = (TextView) view.findViewById(R.id.inventory_delete_with_zero);
        deleteZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog needs the activity for its strings and fragment manager, so a click
                // while detached does nothing.
                if (getActivity() != null) {

                    final MessageDialogFragment dialog = new MessageDialogFragment();

                    dialog.addBodyText(getActivity().getResources().getString(R.string.feedback_dialog_message));


                    dialog.setNeutralText(getActivity().getResources().getString(R.string.feedback_dialog_neutral_button_text));

                    dialog.setPositiveText(getActivity().getResources().getString(R.string.feedback_dialog_positive_button_text));

                    dialog.setTextSize(MessageDialogFragment.DialogTextSize.SMALL);

                    dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                        @Override
                        public void onDialogResult(MessageDialogFragment.DialogResult result) {
                            // Only the positive button sets the delete flag and applies the
                            // current checkbox state immediately; any other result just closes the
                            // dialog.
                            if (result == MessageDialogFragment.DialogResult.POSITIVE) {
                                deleteZeroQuantity = true;
                                applyFilters();
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), "TAG_DIALOG");
                }
            }
        });

        // Read after the views exist because the checkboxes are restored from this list. Unknown
        // filter types are ignored, and a repeated type only checks the same box again.
        sortMode = getArguments().getInt("sort_mode");
        filters = getArguments().getParcelableArrayList("argCurrentFilterList");
        if (null == filters) {
            filters = new ArrayList<>();
        }
        for (InventoryAlert alert : filters) {
            if (alert.getFilterType() == 1) {
                lowQuantityCheck.setChecked(true);
            } else if (alert.getFilterType() == 2) {
                noCdsCheck.setChecked(true);
            }

        }
        setupFilterToolbar();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through the activity's back handling, so no result is set here; done
                // applies the filters.
                getActivity().onBackPressed();
                return true;
            case R.id.action_done:
                applyFilters();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the sort id in the saved state under the same key the arguments use.
        outState.putInt("sort_mode", sortMode);
    }
}
