/*
 * Adds what writing and schema upkeep need: create, recreate or upgrade, an insert null-column
 * hack, item-URI support and dependent tables to notify.
 */
package com.torderio.marykayandroid.db;

import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public interface TableSchema extends DbTable {
	String getNullColumnHack();

	boolean supportsItemUri();

	void createTable(SQLiteDatabase db);

	// Dependent tables for data changed notification
	List<DbTable> getDependentTables();

	boolean shouldRecreateOnUpgrade();

	void recreateTable(SQLiteDatabase db);

	void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion);
}
