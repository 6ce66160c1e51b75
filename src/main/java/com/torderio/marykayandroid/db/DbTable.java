/*
 * Describes a readable table or view for the provider: URI path, SQL name, MIME type, id column,
 * grouping and projection.
 */
package com.torderio.marykayandroid.db;

import android.net.Uri;

import java.util.HashMap;

public interface DbTable {
    String getPath();

    String getTableName();

    Uri getContentUri();

    String getContentType();

    String getIdColumn();

    String getGroupBy();

    HashMap<String, String> getProjectionMap();
}
