/*
 * Lists the database's table names as tappable text and hands navigation to the host activity. The
 * host must implement TableSelectionListener, which is resolved in onAttach. Tapping a name calls
 * openTable with that name, and the options menu's run-query item calls openQuery. The list is
 * rebuilt from DatabaseQuery.getTableNames on every onResume.
 */
package com.torderio.marykayandroid.db.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.db.query.DatabaseQuery;

/**
 * TableListFragment is a class that shows the list of tables in the database
 *
 */
public class TableListFragment extends BaseFragment {

    private DatabaseQuery database;
    private TableSelectionListener listener;
    private LinearLayout tableContainer;

    /**
     * Implemented by the host activity; both methods are called only from this fragment's click
     * and menu handlers.
     */
    public interface TableSelectionListener {
        void openTable(String tableName);
        void openQuery();
    }

    public static Fragment newInstance() {
        Fragment fragment = new TableListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved against the activity through the base class helper; onAttach runs before
        // onCreate, so this is set before any click can use it.
        listener = toHost(getActivity(), TableSelectionListener.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new DatabaseQuery(getContext().getApplicationContext());
        // Without this, the fragment's onCreateOptionsMenu is not called and the run-query item
        // does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.table_list_fragment, container, false);
        tableContainer = view.findViewById(R.id.table_list_container);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.database_viewer_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_run_query) {
            listener.openQuery();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        populateTables();
    }

    /***
     * Populate tables from database
     */
    private void populateTables() {
        // Cleared first so each onResume replaces the list instead of appending duplicate names.
        tableContainer.removeAllViews();
        // Names arrive already sorted by the query in getTableNames; the final variable lets each
        // click listener capture its own name.
        for (final String tableName : database.getTableNames()) {
            TextView tableNameItem = new TextView(getActivity());
            tableNameItem.setTextSize(17);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 20, 0, 20);
            tableNameItem.setLayoutParams(params);
            tableNameItem.setText(tableName);
            tableNameItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click passes the name captured for this item, not the last one in the
                    // loop.
                    openTable(tableName);
                }
            });
            tableContainer.addView(tableNameItem);
        }
    }

    private void openTable(String tableName) {
        listener.openTable(tableName);
    }
}
