/*
 * Defines the SQLite table that stores notes and how a content provider should treat it, through
 * the TableSchema interface. The provider gets the table's content URI, MIME type, id column, path
 * and table name from the getters here. createTable builds the table with one column per
 * NoteColumns name. recreateTable only drops it, and shouldRecreateOnUpgrade returns false.
 */
package app.data.note.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.torderio.marykayandroid.db.DbTable;
import com.torderio.marykayandroid.db.TordeRioDbProvider;
import com.torderio.marykayandroid.db.TableSchema;

import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class NoteTable implements TableSchema
{
	/**
	 * 内容提供者
	 */
	public static final Uri CONTENT_URI = Uri.parse(TordeRioDbProvider.getBaseUri() + "/" + "note");
	/**
	 * MIME type for a set of rows: the provider's base content type with ".note" appended, under
	 * the "vnd.android.cursor.dir/" prefix.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TordeRioDbProvider.getBaseContentType() + "." + "note";

	/**
	 * Column names shared by the schema, Note.fromCursor and Note.getValues; _ID comes from
	 * BaseColumns, and the private constructor keeps the holder from being instantiated.
	 */
	public static class NoteColumns implements BaseColumns 
	{
		/**
		 * 笔记GUID
		 */
		public static final String NOTE_GUID = "noteGuid";  
		/**
		 * 客户GUID
		 */
		public static final String CUSTOMER_GUID = "customerGuid";
		/**
		 * 笔记日期
		 */
		public static final String NOTE_DATE = "noteDate";
		/**
		 * 笔记
		 */
		public static final String CONTENT = "content";
		/**
		 * 笔记作者
		 */
		public static final String AUTHOR_GUID = "authorGuid";
		/**
		 * 更新时间
		 */
		public static final String LAST_MODIFIED = "lastModified"; // ms since
																	// epoch
		/**
		 * 同步状态
		 */
		public static final String PUSH_STATUS = "pushStatus";

		private NoteColumns()
		{
		}
	}

	// never assigned, so getProjectionMap() returns null
	private static HashMap<String, String> columnMap;

	@Override
	public void createTable(SQLiteDatabase db)
	{
		// IF NOT EXISTS keeps rows when the table already exists. _ID as INTEGER PRIMARY KEY is
		// SQLite's rowid, and noteGuid is UNIQUE, so a second row with the same GUID fails. Both
		// dates are stored as INTEGER milliseconds.
		db.execSQL(
				  "CREATE TABLE IF NOT EXISTS " + "note"
				+ " ("
				+ NoteColumns._ID															+ " INTEGER PRIMARY KEY,"
				+ NoteColumns.NOTE_GUID				+ " TEXT UNIQUE, "
				+ NoteColumns.CUSTOMER_GUID			+ " TEXT,"
				+ NoteColumns.NOTE_DATE			+ " INTEGER,"
				+ NoteColumns.CONTENT					+ " TEXT,"
				+ NoteColumns.AUTHOR_GUID			+ " TEXT,"
				+ NoteColumns.LAST_MODIFIED			+ " INTEGER,"
				+ NoteColumns.PUSH_STATUS				+ " INTEGER"
				+ ");"
		);
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	@Override
	public void recreateTable(SQLiteDatabase db)
	{
		// Removes the table and all its rows; nothing in this method creates it again.
		db.execSQL("DROP TABLE IF EXISTS " + "note");
	}

	@Override
	public boolean shouldRecreateOnUpgrade()
	{
		return false;
	}

	@Override
	public String getIdColumn()
	{
		return NoteColumns._ID;
	}

	@Override
	public boolean supportsItemUri()
	{
		return true;
	}

	@Override
	public Uri getContentUri()
	{
		return CONTENT_URI;
	}

	@Override
	public String getContentType()
	{
		return CONTENT_TYPE;
	}

	@Override
	public HashMap<String, String> getProjectionMap()
	{
		return columnMap;
	}

	@Override
	public List<DbTable> getDependentTables()
	{
		return null;
	}

	@Override
	public String getGroupBy()
	{
		return null;
	}

	@Override
	public String getNullColumnHack()
	{
		// SQLite cannot insert a row with no columns, so an empty insert names _ID and sets it to
		// NULL; as an INTEGER PRIMARY KEY, the row then gets a new rowid.
		return NoteColumns._ID;
	}

	@Override
	public String getPath()
	{
		// Must match the "note" segment that CONTENT_URI is built from.
		return "note";
	}

	@Override
	public String getTableName()
	{
		return "note";
	}
}
