/*
 * Carries the result of a note list download: the notes, the GUIDs of deleted notes, and the
 * server time in milliseconds, which stays 0 when none was parsed.
 */
package app.data.note.model;

import java.util.List;

public class NoteListResponse
{
	private long serverExecutionTime = 0;
	private List<Note> notes;
	private List<String> deletions;

	public List<String> getDeletions()
	{
		return deletions;
	}

	public List<Note> getNotes()
	{
		return notes;
	}

	public long getServerExecutionTime()
	{
		return serverExecutionTime;
	}

	public void setDeletions(List<String> deletions)
	{
		this.deletions = deletions;
	}

	public void setNotes(List<Note> notes)
	{
		this.notes = notes;
	}

	public void setServerExecutionTime(long serverExecutionTime)
	{
		this.serverExecutionTime = serverExecutionTime;
	}
}
