/*
 * Streams one JSON object through Gson's JsonReader into a NoteListResponse. "Deletions" gives
 * GUID strings, "NoteList" gives notes through NoteParser.parse, and "ServerExecutionTime" gives
 * an ISO 8601 time. All other keys are skipped. With a null reader nothing is read, yet both lists
 * are still set as empty lists, never null.
 */
package app.data.note.parser;

import app.net.json.JsonHelper;
import app.util.misc.DateUtils2;
import app.data.note.model.Note;
import app.data.note.model.NoteListResponse;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteListParser extends JsonHelper {

	public static NoteListResponse parse(JsonReader reader) throws IOException {
		NoteListResponse response = new NoteListResponse();

		List<String> deletions = new ArrayList<String>();
		List<Note> notes = new ArrayList<Note>();

		if (reader != null) {
			reader.beginObject();
			while (reader.hasNext()) {
				String token = reader.nextName();
				// When a known key fails isNotNull, the chain falls through to skipValue, so that
				// value is consumed and the reader moves on to the next name.
				if (token.equals("Deletions") && isNotNull(reader)) {
					reader.beginArray();
					while (reader.hasNext()) {
						deletions.add(reader.nextString());
					}
					reader.endArray();
				} else if (token.equals("NoteList") && isNotNull(reader)) {
					reader.beginArray();
					while (reader.hasNext()) {
						// NoteParser.parse returns null for an entry without a NoteGuid, and that
						// entry is left out.
						Note note = NoteParser.parse(reader);
						if (note != null) {
							notes.add(note);
						}
					}
					reader.endArray();
				} else if (token.equals("ServerExecutionTime") && isNotNull(reader)) {
					// If parseIso8601 returns null, the response keeps its initial server time of
					// 0.
					Date serverExecutionTime = DateUtils2.parseIso8601(reader.nextString());
					if (serverExecutionTime != null) {
						response.setServerExecutionTime(serverExecutionTime.getTime());
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		response.setDeletions(deletions);
		response.setNotes(notes);
		return response;
	}
}
