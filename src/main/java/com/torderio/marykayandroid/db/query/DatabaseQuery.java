/*
 * Reads the app database through a raw-query content URI and turns cursors into plain string lists
 * for the viewer screens. Each method sends SQL through queryOrNull with
 * TordeRioDbProvider.RAW_QUERY_URI, walks the cursor, and closes it before returning. queryTable
 * and runQuery share one result shape: the first inner list holds the column names, and each later
 * list holds one row's values in column order, with BLOB cells shown as the text "BLOB". Only
 * runQuery catches query failures, and it reports them in that same shape.
 */
package com.torderio.marykayandroid.db.query;

import android.content.Context;
import android.database.Cursor;

import app.base.ContentResolverBase;
import com.torderio.marykayandroid.db.TordeRioDbProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DatabaseQuery is a class that queries the database
 *
 */
public class DatabaseQuery extends ContentResolverBase {

    public DatabaseQuery(Context context) {
        super(context);
    }

    /**
     * Get the names of all tables in the database.
     */
    public List<String> getTableNames() {
        // Names come from the sqlite_master catalog, one per row in column 0, already sorted by
        // the ORDER BY; a null cursor yields an empty list.
        List<String> tableNames = new ArrayList<>();
        Cursor cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null,
                "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name ASC", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                tableNames.add(cursor.getString(0));
            }
            cursor.close();
        }
        return tableNames;
    }

    /**
     * Query a table and get results as list.
     */
    public List<List<String>> queryTable(String table) {
        // On a null cursor this list stays empty, with no header row.
        List<List<String>> tableData = new ArrayList<>();
        // Quotes in the table name are doubled so the name stays a single quoted identifier
        Cursor cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null,
                "SELECT * FROM '" + String.valueOf(table).replace("'", "''") + "'", null, null);
        List<String> columnList = new ArrayList<>();
        if (cursor != null) {
            String[] columnNames = cursor.getColumnNames();
            if (columnNames != null) {
                Collections.addAll(columnList, columnNames);
            }
            // The header row is added even when the table has no rows, so an empty table still
            // yields exactly one list.
            tableData.add(columnList);
            while (cursor.moveToNext()) {
                List<String> data = new ArrayList<>();
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    int type = cursor.getType(idx);
                    // Blob bytes are not converted to text; the cell gets the placeholder "BLOB"
                    // instead, which keeps each value under its matching header.
                    if (type == Cursor.FIELD_TYPE_BLOB) {
                        data.add("BLOB");
                    } else {
                        data.add(cursor.getString(idx));
                    }
                }
                tableData.add(data);
            }
            cursor.close();
        }
        return tableData;
    }

    /**
     * Run query on our database and get the results in list format
     */
    public List<List<String>> runQuery(String query) {
        List<List<String>> tableData = new ArrayList<>();
        Cursor cursor;
        String queryErrorMessage;
        // Any exception from the query is kept as its message so the caller gets it back as data
        // instead of a thrown error; a null cursor with no exception leaves the message "N/A".
        try {
            cursor = queryOrNull(TordeRioDbProvider.RAW_QUERY_URI, null,
                    query, null, null);
            queryErrorMessage = "N/A";
        } catch (Exception e) {
            cursor = null;
            queryErrorMessage = e.getMessage();
        }
        if (cursor != null) {
            List<String> columnList = new ArrayList<>();
            String[] columnNames = cursor.getColumnNames();
            if (columnNames != null) {
                Collections.addAll(columnList, columnNames);
            }
            tableData.add(columnList);
            while (cursor.moveToNext()) {
                List<String> data = new ArrayList<>();
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    int type = cursor.getType(idx);
                    if (type == Cursor.FIELD_TYPE_BLOB) {
                        data.add("BLOB");
                    } else {
                        data.add(cursor.getString(idx));
                    }
                }
                tableData.add(data);
            }
            cursor.close();
        } else {
            // Errors use the table shape too: a one-cell header "Error" followed by a one-cell row
            // holding the message, so a failed statement returns [["Error"], [message]].
            List<String> errorList = new ArrayList<>();
            errorList.add("Error");
            tableData.add(errorList);
            List<String> errorData = new ArrayList<>();
            errorData.add(queryErrorMessage);
            tableData.add(errorData);
        }
        return tableData;
    }
}
