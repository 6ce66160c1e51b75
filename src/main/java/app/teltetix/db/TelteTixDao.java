/*
 * Reads and writes rows of the six_things table through TelteTixTable's content URI, mapping each
 * row to a Bubble. Deletes and updates return true only when at least one row was affected. So
 * deleting from an empty table, or updating an unknown bubbleId, returns false.
 */
package app.teltetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.base.ContentResolverBase;
import app.teltetix.provider.TelteTixTable;
import com.torderio.marykayandroid.teltetix.model.Bubble;

public class TelteTixDao extends ContentResolverBase {

	private static final String tag = "a";

	public TelteTixDao(Context context) {
		super(context);
	}

	public boolean deleteAll() {
		return deleteRows(TelteTixTable.contentUri, null, null) > 0;
	}

	public boolean deleteNonRecurring() {
		// Both flags are stored as 0/1 integers. This removes rows where recurring and keepOnce
		// are both 0 and keeps any row flagged by either one.
		String[] selectionArgs = new String[]{Integer.toString(0),Integer.toString(0)};
		return deleteRows(TelteTixTable.contentUri,"recurring = ? AND keepOnce = ?",selectionArgs) > 0;
	}

	public boolean deleteByBubbleId(int bubbleId) {
		String[] selectionArgs = new String[]{Integer.toString(bubbleId)};
		return deleteRows(TelteTixTable.contentUri,"bubbleId = ?",selectionArgs) > 0;
	}

	public List<Bubble> getAll() {
		List<Bubble> rows = new ArrayList<Bubble>();
		Cursor cursor = queryOrNull(TelteTixTable.contentUri, null, null, null, null);
		if (cursor != null) {
			// A row that Bubble.fromCursor rejects with IllegalArgumentException is logged and
			// skipped, so the list can be shorter than the cursor.
			while (cursor.moveToNext()) {
				try {
					rows.add(Bubble.fromCursor(cursor));
				} catch (IllegalArgumentException e) {
					Log.e(tag, "ERROR: ");
				}
			}
			cursor.close();
		}
		return rows;
	}

	public boolean insertItem(Context context, Bubble item)   {
		// This goes through the passed Context's resolver rather than the base-class helpers. True
		// means the provider returned a non-null URI.
		return context.getContentResolver().insert(TelteTixTable.contentUri, item.getValues()) !=  null;
	}

	public boolean updateItem(Bubble item) {
		ContentValues values = new ContentValues();
		values.put("bubbleId", item.bubbleId);
		values.put("bubbleText", item.text);
		values.put("recurring", item.recurring);
		values.put("hidden", item.hidden);
		// The Bubble's pinned field is stored in the keepOnce column.
		values.put("keepOnce", item.pinned);
		// Matches by bubbleId, not _id, so every row sharing that bubbleId gets the same values.
		return updateRows(TelteTixTable.contentUri,values,"bubbleId=?",new String[]{Integer.toString(item.bubbleId)}) > 0;
	}
}
