/*
 * Contract for objects that can turn themselves into a ContentValues row.
 */
package com.torderio.marykayandroid.db;

import android.content.ContentValues;

public interface ContentValuesProvider {
	ContentValues getValues();
}
