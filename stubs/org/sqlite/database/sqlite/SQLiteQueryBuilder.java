package org.sqlite.database.sqlite;

import android.database.Cursor;

import java.util.Map;

/** Stand-in for sqlite.org's Android bindings: SQLiteQueryBuilder, built on Android's own. */
public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        builder.setProjectionMap(columnMap);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        // The query runs on the platform database inside the wrapper, so it also uses the device's
        // SQLite.
        return builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
