package app.data.note.parser;

import app.net.json.JsonHelper;
import app.util.misc.DateUtils2;
import app.data.note.model.Note;
import app.data.note.model.NoteListResponse;

import b.c.c.i.a_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteListParser extends JsonHelper {

	/**
	 * A null reader gives a response with empty lists, never null ones. Unknown keys, and known
	 * keys whose value is null, are skipped.
	 */
	public static NoteListResponse parse(a_2 reader) {
		NoteListResponse response = new NoteListResponse();

		List<String> deletions = new ArrayList<String>();
		List<Note> notes = new ArrayList<Note>();

		if (reader != null) {
			reader.d();
			while (reader.U()) {
				String token = reader.a0();
				if (token.equals("Deletions") && isNotNull(reader)) {
					reader.b();
					while (reader.U()) {
						deletions.add(reader.d0());
					}
					reader.B();
				} else if (token.equals("NoteList") && isNotNull(reader)) {
					reader.b();
					while (reader.U()) {
						// NoteParser.parse returns null for an entry without a NoteGuid, and that
						// null is added to the list as it is.
						notes.add(NoteParser.parse(reader));
					}
					reader.B();
				} else if (token.equals("ServerExecutionTime") && isNotNull(reader)) {
					// An unparseable time leaves serverExecutionTime at 0.
					Date serverExecutionTime = DateUtils2.parseIso8601(reader.d0());
					if (serverExecutionTime != null) {
						response.setServerExecutionTime(serverExecutionTime.getTime());
					}
				} else {
					reader.o0();
				}
			}
			reader.H();
		}
		response.setDeletions(deletions);
		response.setNotes(notes);
		return response;
	}
}
