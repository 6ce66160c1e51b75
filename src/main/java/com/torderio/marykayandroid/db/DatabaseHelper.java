/*
 * Opens, creates and upgrades the app's SQLite database file through a native SQLite binding, and
 * encrypts it when that binding has a codec. The table list given by the provider drives the
 * schema: onCreate creates each table, and onUpgrade runs a few fixed migrations before recreating
 * or upgrading each table. The encryption key is generated once at random, kept in SessionStore
 * and applied in onConfigure before a connection does anything else. Foreign keys are switched on
 * in onOpen for writable connections.
 */
package com.torderio.marykayandroid.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.session.SessionStore;
import db.error.CorruptionHandler;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "d";
	
    private final Context appContext;

	/**
	 * Writable tables in the provider's code order, which is also the order in which they are
	 * created and upgraded.
	 */
	private final List<TableSchema> tables;

	/**
	 * 16 random bytes give a 32-character hex key, which fits the aes128 key used in onConfigure.
	 */
	private String createRandomKey() {
		final SecureRandom random = new SecureRandom();
		final byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return toHexString(bytes);
	}

	static {
		try {
			System.loadLibrary("sqliteX");
		} catch (UnsatisfiedLinkError e) {
			// No native bindings on this host: org.sqlite.database hands on to android.database.sqlite
		}
	}

	private static SQLiteDatabase.CursorFactory getCursorFactory() {
		return null;
	}

	private static String getDatabaseFilePath(Context context) {
		File dbFile = context.getDatabasePath("TordeRio.db");
		if (!dbFile.getParentFile().exists()) {
			if (!dbFile.getParentFile().mkdirs()) {
				Log.e(TAG,
						"Failed to create path for database"
								+ dbFile.getAbsolutePath());
			}
		}
		return dbFile.getAbsolutePath();
	}

	/**
	 * Returns a hex String representation of the provided bytes.
	 * 
	 * @param bytes
	 *            For conversion to Hex String.
	 * @return Hex String representation of the provided bytes.
	 */
	private String toHexString(final byte[] bytes) {
		// Signum 1 reads the bytes as an unsigned magnitude, and toString(16) drops leading zeros,
		// so the loop pads them back: bytes {0x00, 0x0f} give "f", which becomes "000f".
		final BigInteger bi = new BigInteger(1, bytes);
		final StringBuilder sb = new StringBuilder(bi.toString(16));
		while (sb.length() < bytes.length * 2) {
			sb.insert(0, "0");
		}
		return sb.toString();
	}

	/**
	 * Retrieve current encryption key or generate it randomly one if not
	 * available
	 */
	private String getEncryptionKey() {
		final SessionStore store = new SessionStore(getAppContext());
		String key = store.getDbKey();
		// An empty or missing key means this is the first open, so a key is made and stored. Later
		// opens reuse it, which an encrypted file needs in order to be read again.
		if (TextUtils.isEmpty(key)) {
			/* Create random key for the first time */
			key = createRandomKey();
			store.storeDbKey(key);
		}
		return key;
	}

	public DatabaseHelper(Context context, List<TableSchema> tables) {
		// Schema version 17: opening a file stored at a lower version runs onUpgrade with that
		// version as oldVersion.
		super(context, getDatabaseFilePath(context), getCursorFactory(), 17,
				new CorruptionHandler(false));
		this.appContext = context.getApplicationContext();
		this.tables = tables;
	}

	private void createTables(SQLiteDatabase db, boolean isUpgrade) {
		String msg = "Creating database isUpgrade:" + isUpgrade;
		
		for (TableSchema table : tables) {
			// On first creation every table is created; on upgrade only tables flagged for
			// recreation are.
			if ((isUpgrade && table.shouldRecreateOnUpgrade()) || !isUpgrade) {
				table.createTable(db);
			}
		}
	}

	protected Context getAppContext() {
		return this.appContext;
	}

	public void resetDatabase() {
		// Closing first releases open connections before the file is removed, and the next open
		// builds a new file through onCreate.
		this.close();
		File file = new File(getDatabaseFilePath(getAppContext()));
		if (file.exists()) {
			file.delete();
		}
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// onConfigure runs before onCreate, onUpgrade and onOpen, so the key is set before any
		// table is touched. Without a codec the file is left unencrypted.
		if (SQLiteDatabase.hasCodec()) {
			db.execSQL("PRAGMA hexkey='aes128:" + getEncryptionKey() + "'");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db, false);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Foreign key enforcement is set per connection, so it is applied on every open;
			// read-only connections skip it.
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String msg = "Upgrading database from " + oldVersion + " to "
				+ newVersion;
		
		// Files older than version 9 lose all product_version rows, and only when that table is
		// registered.
		if (oldVersion < 9) {
			for (TableSchema table : tables) {
				if (table.getTableName().equals("product_version")) {
					db.execSQL("DELETE FROM product_version");
					break;
				}
			}
		}
		
		if (oldVersion <= 11) {
			// Files at version 11 or below rebuild recent_search through a temporary table,
			// copying the four listed columns and dropping any others.
			db.execSQL("ALTER TABLE recent_search RENAME TO tmp;");
			db.execSQL(
			"CREATE TABLE IF NOT EXISTS recent_search ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "recentSearchTerm TEXT," + "type INTEGER,"
						+ "lastSearchTime INTEGER" + ");");
			db.execSQL(
			"INSERT INTO recent_search(_id, recentSearchTerm, type, lastSearchTime)\n"
						+ "   SELECT _id, recentSearchTerm, type, lastSearchTime   FROM tmp;");
			db.execSQL("DROP TABLE tmp;");
		}
		// Each table is then recreated or upgraded in place, and afterwards createTables calls
		// createTable again for the tables flagged for recreation.
		for (TableSchema table : tables) {
			if (table.shouldRecreateOnUpgrade()) {
				table.recreateTable(db);
			} else {
				table.upgradeTable(db, oldVersion, newVersion);
			}
		}
		createTables(db, true);
	}

}
