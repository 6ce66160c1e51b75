package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import java.io.File;
import java.util.List;

/**
 * Stand-in for sqlite.org's Android bindings: SQLiteDatabase. Hands each call on to Android's own
 * android.database.sqlite.SQLiteDatabase; this build has no encryption codec.
 */
public class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /** Creates cursors; only null (the default cursor) is passed. */
    public interface CursorFactory {
    }

    /**
     * Every call runs on the device's built-in SQLite, whose version varies by Android release,
     * rather than on the SQLite library bundled with the real bindings.
     */
    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Fixed at false, so any caller's codec branch never runs; the real method asks the native
     * library.
     */
    public static boolean hasCodec() {
        return false;
    }

    public static boolean deleteDatabase(File file) {
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
            int conflictAlgorithm) {
        return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public String getPath() {
        return db.getPath();
    }

    public List<Pair<String, String>> getAttachedDbs() {
        return db.getAttachedDbs();
    }

    public void close() {
        db.close();
    }
}
