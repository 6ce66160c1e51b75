package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

/** Stand-in for sqlite.org's Android bindings: DatabaseErrorHandler, called when a database is corrupt. */
public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
