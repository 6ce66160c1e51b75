/*
 * Lets the user type SQL, runs it through DatabaseQuery.runQuery, and draws the result into a
 * TableLayout. It reuses the table data layout, hiding the table name and revealing the query box
 * and its two buttons. One button renders every returned list as a row of cells separated by thin
 * dark dividers, with the first row (column names, or "Error") in bold. The other runs the same
 * query but shows only a row count and the elapsed milliseconds. Both run the query on the calling
 * thread when tapped, and both clear the previous output first.
 */
package com.torderio.marykayandroid.db.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.db.query.DatabaseQuery;

import java.util.List;

/**
 * QueryFragment is a class that shows the query screen.
 *
 */
public class QueryFragment extends BaseFragment {

    /**
     * Built in onCreate from the application context; the click handlers set up in onCreateView
     * rely on it being set before any tap.
     */
    private DatabaseQuery database;
    private TableLayout resultTable;
    private EditText queryInput;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This is the same layout as the table data screen; the view changes below switch it from
        // showing a table name to taking query input.
        View view = inflater.inflate(R.layout.table_data_fragment, container, false);
        view.findViewById(R.id.table_name).setVisibility(View.GONE);
        resultTable = view.findViewById(R.id.table_data_layout);
        queryInput = view.findViewById(R.id.query);
        queryInput.setVisibility(View.VISIBLE);
        view.findViewById(R.id.button_container).setVisibility(View.VISIBLE);
        view.findViewById(R.id.execute_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runQuery();
            }
        });
        view.findViewById(R.id.execute_perf_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQueryTiming();
            }
        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new DatabaseQuery(getContext().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /***
     * Show the time it takes to run through the query
     */
    private void showQueryTiming() {
        // Clearing first means each press replaces the previous output instead of appending to it.
        resultTable.removeAllViews();
        long startTime = System.currentTimeMillis();
        // The timing wraps the whole runQuery call, so it covers both running the statement and
        // copying every row into strings.
        List<List<String>> data = database.runQuery(queryInput.getText().toString().trim());
        long timeElapsed = (System.currentTimeMillis() - startTime);
        TableRow tableRow = new TableRow(getActivity());
        TextView dataCell = new TextView(getActivity());
        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(10, 20, 10, 20);
        dataCell.setLayoutParams(cellParams);
        // The count includes the header list, so a query returning three rows shows Rows:4, and a
        // failed query shows Rows:2 (the "Error" header and its message).
        dataCell.setText("Rows:" + data.size());
        tableRow.addView(dataCell);
        dataCell = new TextView(getActivity());
        dataCell.setLayoutParams(cellParams);
        dataCell.setText("Time:" + timeElapsed + " ms");
        tableRow.addView(dataCell);
        View divider = new View(getActivity());
        // A one-pixel-wide vertical line after the last cell, matching the divider runQuery draws
        // after each cell.
        divider.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(Color.rgb(51,51,51));
        tableRow.addView(divider);
        View divider2 = new View(getActivity());
        // A one-pixel-high line under the row, separating it from anything added later.
        divider2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
        divider2.setBackgroundColor(Color.rgb(51,51,51));
        resultTable.addView(tableRow);
        resultTable.addView(divider2);
    }


    /***
     * Run through the query and show the results in a table format
     */
    private void runQuery() {
        resultTable.removeAllViews();
        int row = 0;
        // The input is trimmed before running, so leading or trailing spaces and newlines never
        // reach the query.
        for (List<String> tableRowData : database.runQuery(queryInput.getText().toString().trim())) {
            TableRow tableRow = new TableRow(getActivity());
            for (String columnData : tableRowData) {
                TextView dataCell = new TextView(getActivity());
                TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                cellParams.setMargins(10, 20, 10, 20);
                dataCell.setLayoutParams(cellParams);
                dataCell.setText(columnData);
                // row counts rendered lists, so only the first list, which holds the column names
                // or "Error", is bold.
                if (row == 0) {
                    dataCell.setTypeface(null, Typeface.BOLD);
                }
                tableRow.addView(dataCell);
                // Each cell is followed by its own one-pixel vertical divider, so a row with n
                // values holds 2n child views.
                View divider = new View(getActivity());
                divider.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                divider.setBackgroundColor(Color.rgb(51,51,51));
                tableRow.addView(divider);
            }
            row++;
            View divider = new View(getActivity());
            divider.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(Color.rgb(51,51,51));
            resultTable.addView(tableRow);
            resultTable.addView(divider);
        }
    }
}
