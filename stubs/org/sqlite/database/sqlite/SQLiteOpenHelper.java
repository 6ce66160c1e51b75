package org.sqlite.database.sqlite;

import android.content.Context;

import org.sqlite.database.DatabaseErrorHandler;

/**
 * Stand-in for sqlite.org's Android bindings: SQLiteOpenHelper. Opens the database through Android's
 * own android.database.sqlite.SQLiteOpenHelper and passes its callbacks on with the wrapped database.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
            DatabaseErrorHandler errorHandler) {
        // The cursor factory argument is dropped and null passed on, unlike the real helper, which
        // uses the given factory.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version,
                errorHandler == null ? null : db -> errorHandler.onCorruption(wrap(db))) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onConfigure(wrap(db));
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    public SQLiteDatabase getWritableDatabase() {
        return wrap(helper.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase() {
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
