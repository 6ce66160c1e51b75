/*
 * Shows every row of one table as a grid of selectable text cells. newInstance stores the table
 * name in the fragment arguments, onCreate reads it back, and onCreateView puts it in the heading.
 * Each onResume rebuilds the grid from DatabaseQuery.queryTable, so returning to this screen
 * re-reads the table.
 */
package com.torderio.marykayandroid.db.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.db.query.DatabaseQuery;

import java.util.List;

/**
 * TableDataFragment is a class that queries the database and show the data results in a table
 *
 */
public class TableDataFragment extends BaseFragment {

    private DatabaseQuery database;
    private String tableName;
    private TableLayout dataTable;

    public TableDataFragment() {
        // Required empty public constructor
    }

    /**
     * The name travels in the arguments bundle rather than in a field, so it survives the fragment
     * being recreated through the empty constructor; onCreate reads it back under the same
     * "argTableName" key.
     */
    public static Fragment newInstance(String tableName) {
        Fragment fragment = new TableDataFragment();
        Bundle args = new Bundle();
        args.putString("argTableName", tableName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new DatabaseQuery(getContext().getApplicationContext());
        Bundle args = getArguments();
        // The fragment must be created through newInstance, because the arguments bundle is read
        // here without a null check.
        tableName = args.getString("argTableName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.table_data_fragment, container, false);
        ((TextView)view.findViewById(R.id.table_name)).setText("Table: " + tableName);
        dataTable = view.findViewById(R.id.table_data_layout);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        populateTable();
    }

    /***
     * Populate the table view with the rows of the table from the database
     */
    private void populateTable() {
        // Cleared first so a repeated onResume rebuilds the grid instead of appending a second
        // copy.
        dataTable.removeAllViews();
        int row = 0;
        // The first list from queryTable is the column names, so row 0 becomes the bold header;
        // when the query returns no cursor there are no lists and the grid stays empty.
        for (List<String> tableRowData : database.queryTable(tableName)) {
            TableRow tableRow = new TableRow(getActivity());
            for (String columnData : tableRowData) {
                TextView dataCell = new TextView(getActivity());
                TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                cellParams.setMargins(10, 20, 10, 20);
                dataCell.setLayoutParams(cellParams);
                dataCell.setText(columnData);
                // Cells are selectable so their values can be copied from the screen.
                dataCell.setTextIsSelectable(true);
                if (row == 0) {
                    dataCell.setTypeface(null, Typeface.BOLD);
                }
                tableRow.addView(dataCell);
                View divider = new View(getActivity());
                divider.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                divider.setBackgroundColor(Color.rgb(51,51,51));
                tableRow.addView(divider);
            }
            row++;
            View divider = new View(getActivity());
            divider.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(Color.rgb(51,51,51));
            dataTable.addView(tableRow);
            dataTable.addView(divider);
        }
    }
}
