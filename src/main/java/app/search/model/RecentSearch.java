/*
 * Maps one recent_search row to and from an object: fromCursor reads the term, type and
 * lastSearchTime columns, and getValues writes the same three for an insert or update. The _id
 * column is neither read nor written, so an insert lets the database assign it.
 */
package app.search.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.torderio.marykayandroid.db.ContentValuesProvider;

/**
 * One row of recent_search. The type tells which screen saved the term.
 */
public class RecentSearch implements ContentValuesProvider {
    private String term;
    private int type;
    private long lastSearchTime;

    /**
     * Throws IllegalArgumentException when a column is missing.
     */
    public static RecentSearch fromCursor(Cursor cursor) {
        RecentSearch search = new RecentSearch();
        // The column names must match RecentSearchTable's createTable exactly, and the cursor must
        // already be positioned on a row.
        search.setTerm(cursor.getString(cursor.getColumnIndexOrThrow("recentSearchTerm")));
        search.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        search.setLastSearchTime(cursor.getLong(cursor.getColumnIndexOrThrow("lastSearchTime")));
        return search;
    }

    @Override
    public ContentValues getValues() {
        // Builds a new ContentValues on each call, so callers can change the result without
        // affecting this object.
        ContentValues values = new ContentValues();
        values.put("recentSearchTerm", term);
        values.put("type", type);
        values.put("lastSearchTime", lastSearchTime);
        return values;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLastSearchTime(long lastSearchTime) {
        this.lastSearchTime = lastSearchTime;
    }
}
