package org.sqlite.database.sqlite;

/** Stand-in for sqlite.org's Android bindings: SQLiteException. */
public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }
}
