/*
 * Holds one note and moves it between three forms: a database row, ContentValues for writing that
 * row, and the fields set by the JSON parser. fromCursor reads only the columns the cursor
 * actually has. getValues writes every column except _ID. getNoteDateText and getYear each compute
 * a value from noteDate on first call and keep it in a field.
 */
package app.data.note.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.note.db.NoteTable.NoteColumns;
import app.sync.clock.Clock;

import com.torderio.marykayandroid.db.ContentValuesProvider;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Note implements Serializable, ContentValuesProvider, Clock
{
	/**
	 * Month without a leading zero, two-digit day and four-digit year, formatted with US locale
	 * rules whatever the device language.
	 */
	public static final SimpleDateFormat	DATE_FORMAT		= new SimpleDateFormat("M/dd/yyyy", Locale.US);
	private static final String				TAG				= Note.class.getSimpleName();
	private String authorGuid;
	private String customerGuid;
	private String content;
	private long noteDate;
	private long lastModified;
	private String noteGuid;
	private int pushStatus;
	/**
	 * -1 means not yet computed; 0 means the note has no positive noteDate.
	 */
	private int year = -1;
	/**
	 * null means not yet computed; an empty string means no positive noteDate.
	 */
	private String noteDateText;

	public Note()
	{
	}

	/**
	 * Each column is read in its own try block, because getColumnIndexOrThrow throws
	 * IllegalArgumentException when the cursor's projection lacks that column. A missing column
	 * then leaves only that field at its default (null or 0) and the others are still read.
	 */
	public static Note fromCursor(Cursor cursor)
	{
		Note model = new Note();

		try
		{
			long _id = cursor.getLong(cursor.getColumnIndexOrThrow(NoteColumns._ID));
			model.setId(_id);
		}
		catch (IllegalArgumentException e)
		{
		}

		try
		{
			String customerGuid = cursor.getString(cursor.getColumnIndexOrThrow(NoteColumns.CUSTOMER_GUID));
			model.setCustomerGuid(customerGuid);
		}
		catch (IllegalArgumentException e)
		{
		}

		try
		{
			String noteGuid = cursor.getString(cursor.getColumnIndexOrThrow(NoteColumns.NOTE_GUID));
			model.setNoteGuid(noteGuid);
		}
		catch (IllegalArgumentException e)
		{
		}

		try
		{
			long noteDate = cursor.getLong(cursor.getColumnIndexOrThrow(NoteColumns.NOTE_DATE));
			model.setNoteDate2(noteDate);
		}
		catch (IllegalArgumentException e)
		{
		}

		try
		{
			String content = cursor.getString(cursor.getColumnIndexOrThrow(NoteColumns.CONTENT));
			model.setContent(content);
		}
		catch (IllegalArgumentException e)
		{
		}

		try
		{
			String authorGuid = cursor.getString(cursor.getColumnIndexOrThrow(NoteColumns.AUTHOR_GUID));
			model.setAuthorGuid(authorGuid);
		}
		catch (IllegalArgumentException e)
		{
		}

		try
		{
			long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow(NoteColumns.LAST_MODIFIED));
			model.setLastModified(lastModified);
		}
		catch (IllegalArgumentException e)
		{
		}

		try
		{
			int pushStatus = cursor.getInt(cursor.getColumnIndexOrThrow(NoteColumns.PUSH_STATUS));
			model.setPushStatus(pushStatus);
		}
		catch (IllegalArgumentException e)
		{
		}

		return model;
	}
	
	/**
	 * _ID is not put, so the database assigns the row id. LAST_MODIFIED comes from getTimestamp,
	 * which returns lastModified.
	 */
	@Override
	public ContentValues getValues()
	{
		ContentValues values = new ContentValues();

		values.put(NoteColumns.CUSTOMER_GUID, getCustomerGuid());
		values.put(NoteColumns.NOTE_GUID, getNoteGuid());
		values.put(NoteColumns.NOTE_DATE, getNoteDate());
		values.put(NoteColumns.CONTENT, getContent());
		values.put(NoteColumns.AUTHOR_GUID, getAuthorGuid());
		values.put(NoteColumns.LAST_MODIFIED, getTimestamp());
		values.put(NoteColumns.PUSH_STATUS, getPushStatus());

		return values;
	}

	public String getAuthorGuid()
	{
		return authorGuid;
	}

	public String getContent()
	{
		return content;
	}

	public String getCustomerGuid()
	{
		return this.customerGuid;
	}

	/**
	 * Formats once and then returns the stored text, even if noteDate is set again later. A
	 * noteDate of 0 or less gives "", so callers get an empty string, not a placeholder date.
	 */
	public String getNoteDateText()
	{
		if (this.noteDateText == null)
		{
			if (getNoteDate() > 0)
			{
				Date date = new Date(getNoteDate());
				this.noteDateText = DATE_FORMAT.format(date);
			}
			else
			{
				this.noteDateText = "";
			}
		}
		return this.noteDateText;
	}

	public long getNoteDate()
	{
		return this.noteDate;
	}

	@Override
	public long getTimestamp()
	{
		return this.lastModified;
	}

	public String getNoteGuid()
	{
		return this.noteGuid;
	}

	/**
	 * Like getNoteDateText, the year is stored on first call and not recomputed. A noteDate of 0
	 * or less stores 0, which also ends the -1 "not computed" state.
	 */
	public int getYear()
	{
		if (this.year > -1)
		{
			return this.year;
		}

		if (getNoteDate() > 0)
		{
			Date date = new Date(getNoteDate());

			// Calendar.getInstance uses the device's default time zone, so a note close to
			// midnight on New Year's can give different years on devices in different zones.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			this.year = cal.get(Calendar.YEAR);
		}
		else
		{
			this.year = 0;
		}

		return this.year;
	}

	public int getPushStatus()
	{
		return this.pushStatus;
	}

	public void setAuthorGuid(String authorGuid)
	{
		this.authorGuid = authorGuid;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	public void setNoteDate2(long noteDate)
	{
		// message is built but not written anywhere
		String message = "setNoteDate() " + new Date(noteDate);
		this.noteDate = noteDate;
	}

	public void setNoteGuid(String noteGuid)
	{
		this.noteGuid = noteGuid;
	}

	public void setPushStatus(int pushStatus)
	{
		this.pushStatus = pushStatus;
	}

	public void setCustomerGuid(String customerGuid)
	{
		this.customerGuid = customerGuid;
	}

	public void setId(long _id)
	{
		
	}
}
